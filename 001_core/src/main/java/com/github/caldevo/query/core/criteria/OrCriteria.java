package com.github.caldevo.query.core.criteria;

import java.util.function.Consumer;

/**
 * or语法定义
 *
 * @param <R> 返回继承类的子类泛型
 * @param <P> 需要创建LambdaWhereQuery实体类
 * @param <F> 字段定义
 */
public interface OrCriteria<R, P, F> {
    /**
     * 拼接or语法
     *
     * @param whereQuery lambda 语句
     * @return 返回原类型
     */
    R or(Consumer<P> whereQuery);

    /**
     * or语法,通过链式返回WhereCriteria,
     *
     * @return whereCriteria
     */
    WhereCriteria or();

}
