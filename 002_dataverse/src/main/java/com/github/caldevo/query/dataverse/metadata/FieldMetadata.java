package com.github.caldevo.query.dataverse.metadata;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Dataverse 字段元数据
 * 存储字段的类型信息、约束和关系定义
 */
@Data
public class FieldMetadata {

    /**
     * 字段逻辑名称
     */
    private String logicalName;

    /**
     * 字段显示名称
     */
    private String displayName;

    /**
     * 属性类型 (String, Integer, DateTime, Lookup, Customer, etc.)
     */
    private String attributeType;

    /**
     * 是否必填
     */
    private boolean isRequired;

    /**
     * 最大长度 (用于字符串字段)
     */
    private Integer maxLength;

    /**
     * 精度 (用于数字字段)
     */
    private Integer precision;

    /**
     * 小数位数 (用于数字字段)
     */
    private Integer scale;

    /**
     * 最小值 (用于数字字段)
     */
    private Double minValue;

    /**
     * 最大值 (用于数字字段)
     */
    private Double maxValue;

    /**
     * Lookup 字段的目标实体列表
     */
    private List<String> lookupTargets = new ArrayList<>();

    /**
     * 是否是主键
     */
    private boolean isPrimaryKey;
}
