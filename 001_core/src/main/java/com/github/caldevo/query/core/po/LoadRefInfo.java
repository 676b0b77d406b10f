/*
 * Describes how one referenced class is loaded: its type, load mode, target field, and which of
 * its fields get selected.
 */
package com.github.caldevo.query.core.po;

import com.github.caldevo.query.core.enums.LoadRefMode;
import lombok.Data;

import java.util.List;

@Data
public class LoadRefInfo<T> {
    private Class<T> refClass;
    private LoadRefMode mode;
    private FieldInfo targetField;

    /**
     * 需要查询的外间类字段
     */
    private List<FieldInfo> selectedFieldList;
}
