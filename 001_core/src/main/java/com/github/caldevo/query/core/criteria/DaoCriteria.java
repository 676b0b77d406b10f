package com.github.caldevo.query.core.criteria;

import com.github.caldevo.query.core.base.BaseNestedWhereQuery;

import java.util.List;

/**
 * Dao 操作定义, dao 接口的方法按名称转到这里
 *
 * @param <T> 实体类
 */
public interface DaoCriteria<T> {

    /**
     * @return 全部匹配的记录
     */
    List<T> query(BaseNestedWhereQuery<T, ?> query);

    /**
     * @return 第一条匹配的记录, 没有则为 null
     */
    T queryOne(BaseNestedWhereQuery<T, ?> query);

    /**
     * @return 匹配的记录数
     */
    Long count(BaseNestedWhereQuery<T, ?> query);

    /**
     * 把实体的非空字段更新到每条匹配的记录
     *
     * @return 更新的记录数
     */
    int update(T entity, BaseNestedWhereQuery<T, ?> query);

    /**
     * @return 插入的记录数
     */
    int insert(T entity);

    /**
     * 有主键时按主键更新, 否则插入
     *
     * @return 写入的记录数
     */
    int save(T entity);

    /**
     * @return 删除的记录数
     */
    int deleteByQuery(BaseNestedWhereQuery<T, ?> query);
}
