package com.github.caldevo.query.core.criteria;

/**
 * 获取Dao的接口。
 * @param <T> 泛型类
 */
public interface GetDaoCriteria<T> {

    /**
     * 获取DAO
     * @return DAO
     */
    DaoCriteria<T> getDao();
}
