/*
 * Holds one entity's schema as MetadataService fills it: its names, the names of its primary id
 * and primary name attributes, and its field list.
 */
package com.github.caldevo.query.dataverse.metadata;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Dataverse 实体元数据
 * 存储实体的架构信息和字段定义
 */
@Data
public class EntityMetadata {

    /**
     * 实体逻辑名称
     */
    private String logicalName;

    /**
     * 实体显示名称
     */
    private String displayName;

    /**
     * 主键属性名称
     */
    private String primaryIdAttribute;

    /**
     * 主名称属性
     */
    private String primaryNameAttribute;

    /**
     * 字段列表
     */
    private List<FieldMetadata> fields = new ArrayList<>();

    /**
     * 根据逻辑名称获取字段元数据
     *
     * @param logicalName 字段逻辑名称
     * @return 字段元数据,如果不存在则返回 null
     */
    public FieldMetadata getField(String logicalName) {
        // Scans the list in order with an exact, case-sensitive match, so if two fields share a
        // name the earlier one wins, and no match returns null.
        return fields.stream()
                .filter(f -> f.getLogicalName().equals(logicalName))
                .findFirst()
                .orElse(null);
    }
}
