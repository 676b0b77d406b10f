package com.github.caldevo.query.core.criteria;

/**
 * 排序方式定义
 *
 * @param <F> 字段定义
 * @param <R> 返回继承类的子类泛型
 */
public interface OrderCriteria<F, R> {
    /**
     * 根据属性升序排序
     *
     * @param fields 升序字段
     * @return this
     */
    R orderAsc(F... fields);

    /**
     * 根据属性降序排序
     *
     * @param fields 降序字段
     * @return this
     */
    R orderDesc(F... fields);
}
