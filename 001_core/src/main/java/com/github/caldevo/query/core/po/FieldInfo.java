package com.github.caldevo.query.core.po;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 实体字段信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FieldInfo {
    /**
     * Java 属性名
     */
    private String name;
}
