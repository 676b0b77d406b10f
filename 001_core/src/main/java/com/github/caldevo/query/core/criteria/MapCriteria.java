package com.github.caldevo.query.core.criteria;

/**
 * Map处理criteria
 * map用于返回非当前实体类的数据结构
 */
public interface MapCriteria {

    /**
     * 设置返回数据结构
     *
     * @param cls 返回类型
     * @param <M> 返回泛型
     * @return 返回类型的查询对象
     */
    <M> SelectDaoCriteria<M> map(Class<M> cls);

}
