package com.github.caldevo.query.core.interceptor;

import com.github.caldevo.query.core.base.BaseNestedWhereQuery;

/**
 * 查询拦截器
 */
public interface LambdaQueryInterceptor {
    /**
     * 查询参数拦截器
     * 可以对查询参数进行修改，如加入默认的过滤字段，默认查询字段等处理
     *
     * @param query lambda where 查询参数
     */
    default void selectInterceptor(BaseNestedWhereQuery query) {
    }
}
