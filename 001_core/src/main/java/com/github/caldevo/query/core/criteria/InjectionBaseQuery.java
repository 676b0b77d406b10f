package com.github.caldevo.query.core.criteria;

import com.github.caldevo.query.core.base.BaseWhereQuery;

/**
 * 注入基础QueryWhere行为
 */
public interface InjectionBaseQuery {

    /**
     * 设置基础查询查询语句
     *
     * @param baseWhereQuery 基础查询where
     */
    void injectionBaseWhereQuery(BaseWhereQuery baseWhereQuery);
}
