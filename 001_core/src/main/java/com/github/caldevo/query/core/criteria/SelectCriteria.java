package com.github.caldevo.query.core.criteria;

import java.util.List;

/**
 * 查询字段指定接口
 *
 * @param <R> 返回继承类的子类泛型
 * @param <F> 字段定义
 */
public interface SelectCriteria<R, F> {
    /**
     * 通过字段属性Function,查询指定字段
     *
     * @param fields 需要查询的字段
     * @return this
     */
    R select(F... fields);

    /**
     * 通过字段列表，查询指定字段
     *
     * @param fieldList 字段列表
     * @return this
     */
    R select(List<Object> fieldList);


    /**
     * 排除指定属性
     *
     * @param fields 字段
     * @return this
     */
    R exclude(F... fields);
}
