package com.github.caldevo.query.core.enums;

/**
 * 字段类型
 *
 */
public enum FieldType {
    /**
     * 单个对象
     */
    OBJECT,
    /**
     * 多个list 对象
     */
    LIST,
}
