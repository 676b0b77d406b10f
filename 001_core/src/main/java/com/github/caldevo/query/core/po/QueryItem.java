/*
 * One where condition, filled by BaseWhereQuery. It holds a property, an operator, and either a
 * single value, a list of values, or a like match mode.
 */
package com.github.caldevo.query.core.po;

import com.github.caldevo.query.core.enums.StringMatchMode;
import com.github.caldevo.query.core.enums.WhereOperation;
import lombok.Data;

import java.util.List;

/**
 * 单个查询条件
 */
@Data
public class QueryItem {
    private FieldInfo field;
    private WhereOperation operation;
    /**
     * 单值条件的值
     */
    private Object value;
    /**
     * in / notIn 的值, between 的开始值与结束值
     */
    private List<Object> values;
    /**
     * like 的匹配模式
     */
    private StringMatchMode matchMode;
}
