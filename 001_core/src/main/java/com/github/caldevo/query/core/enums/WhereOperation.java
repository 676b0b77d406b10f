package com.github.caldevo.query.core.enums;

/**
 * 查询操作符
 */
public enum WhereOperation {
    /**
     * or拼接
     */
    or,
    /**
     * 不等于
     */
    ne,
    /**
     * 等于
     */
    eq,
    /**
     * 大于
     */
    gt,
    /**
     * 大于等于
     */
    gte,
    /**
     * 小于
     */
    lt,
    /**
     * 小于等于
     */
    lte,
    /**
     * like
     */
    like,
    /**
     * in
     */
    in,
    /**
     * not in
     */
    notIn,

    /**
     * is null
     */
    isNull,
    /**
     * not null
     */
    notNull,

    /**
     * between
     */
    between
}
