package com.github.caldevo.query.core.config;

import com.github.caldevo.query.core.base.BaseDao;

/**
 * Dao 工厂, 构造时按 dao 类注册到 JkQueryConfig
 */
public abstract class DaoFactory {

    protected DaoFactory(Class daoCls) {
        JkQueryConfig.registerDaoFactory(daoCls, this);
    }

    /**
     * 创建实体的 dao
     */
    public abstract <T> BaseDao<T, ?> createDao(Class<T> entityCls);

    /**
     * 为 dao 接口创建 dao, 工厂可读取接口上的注解; 默认只看实体类
     */
    public <T> BaseDao<T, ?> createDao(Class<T> entityCls, Class<?> daoInterface) {
        return createDao(entityCls);
    }
}
