package com.github.caldevo.query.core.enums;

/**
 * 排序类型
 *
 */
public enum OrderType {
    /**
     * 反序
     */
    desc,
    /**
     * 正序
     */
    asc
}
