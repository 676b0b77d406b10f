package com.github.caldevo.query.core.base;

import com.github.caldevo.query.core.po.QueryInfo;

/**
 * 只有 where 条件的查询, 用于 or 语法
 *
 * @param <T> 实体类
 */
public class LambdaWhereQuery<T> extends BaseWhereQuery<T, LambdaWhereQuery<T>> {

    private final QueryInfo queryInfo;

    public LambdaWhereQuery(QueryInfo queryInfo) {
        this.queryInfo = queryInfo;
    }

    @Override
    protected QueryInfo getQueryInfo() {
        return queryInfo;
    }
}
