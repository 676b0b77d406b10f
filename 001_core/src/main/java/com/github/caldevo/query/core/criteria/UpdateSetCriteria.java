package com.github.caldevo.query.core.criteria;

/**
 * 更新数据接口
 *
 * @param <R> 返回继承类的子类泛型
 * @param <F> 字段定义
 * @param <V> 对应字段可接受类型
 */
public interface UpdateSetCriteria<R,F,V> {

    /**
     * 设置更新字段
     * @param field 字段属性Function
     * @param value 字段值
     * @return this
     */
    R setUpdate(F field,V value);

}
