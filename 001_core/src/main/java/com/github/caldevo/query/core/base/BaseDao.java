/*
 * Base for entity daos. It keeps the entity class and, before a read, passes the query to every
 * interceptor registered in JkQueryConfig, in registration order.
 */
package com.github.caldevo.query.core.base;

import com.github.caldevo.query.core.config.JkQueryConfig;
import com.github.caldevo.query.core.criteria.DaoCriteria;

/**
 * Dao 基类
 *
 * @param <T> 实体类
 * @param <Q> 原生查询类型
 */
public abstract class BaseDao<T, Q> implements DaoCriteria<T> {

    /**
     * Entity class that subclasses instantiate when turning records into objects.
     */
    protected final Class<T> entityCls;

    protected BaseDao(Class<T> entityCls) {
        this.entityCls = entityCls;
    }

    /**
     * 读取前交给 JkQueryConfig 中注册的每个拦截器
     */
    protected void intercept(BaseNestedWhereQuery<T, ?> query) {
        JkQueryConfig.getInterceptors().forEach(interceptor -> interceptor.selectInterceptor(query));
    }
}
