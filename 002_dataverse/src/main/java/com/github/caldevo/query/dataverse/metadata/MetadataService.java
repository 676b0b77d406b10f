/*
 * Reads entity and attribute definitions from the EntityDefinitions endpoint through
 * DataverseClient and turns the JSON into EntityMetadata and FieldMetadata objects.
 * getEntityMetadata checks a per-entity cache and calls fetchEntityMetadata only on a miss. That
 * method builds the entity and hands each attribute to parseFieldMetadata, while
 * extractDisplayName resolves labels for both. Cached entries stay until clearCache drops one or
 * all of them, and listAllEntities queries the server on every call.
 */
package com.github.caldevo.query.dataverse.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.caldevo.query.dataverse.client.DataverseClient;
import com.github.caldevo.query.dataverse.client.ODataResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dataverse 元数据服务
 * 提供实体和字段元数据的查询与缓存功能
 */
public class MetadataService {

    private static final Logger log = LoggerFactory.getLogger(MetadataService.class);

    private final DataverseClient client;
    /**
     * Keyed by the logical name exactly as the caller passes it, so names that differ only in case
     * get separate entries; the concurrent map lets threads share one service.
     */
    private final Map<String, EntityMetadata> metadataCache;

    public MetadataService(DataverseClient client) {
        this.client = client;
        this.metadataCache = new ConcurrentHashMap<>();
    }

    /**
     * 获取实体元数据 (带缓存)
     * 如果缓存中不存在,则从 Dataverse API 获取
     *
     * @param entityLogicalName 实体逻辑名称
     * @return 实体元数据,如果不存在则返回 null
     */
    public EntityMetadata getEntityMetadata(String entityLogicalName) {
        // On a miss the HTTP fetch runs inside computeIfAbsent, so concurrent callers asking for
        // the same name wait for one request instead of fetching twice. A null result is not
        // stored, so an unknown entity is queried again on every call. An exception from the
        // client propagates and nothing is cached.
        return metadataCache.computeIfAbsent(entityLogicalName, this::fetchEntityMetadata);
    }

    /**
     * 列出所有可用实体
     * 从 EntityDefinitions 端点获取所有实体定义
     *
     * @return 实体逻辑名称列表
     */
    public List<String> listAllEntities() {
        log.debug("Fetching list of all entities");

        // 查询 EntityDefinitions 端点
        String url = "EntityDefinitions?$select=LogicalName,DisplayName";

        // Nothing is cached here, so each call sends a fresh request.
        ODataResponse response = client.get(url);

        List<String> entities = new ArrayList<>();

        // A response without a value array yields an empty list, not null.
        JSONArray value = response.getValue();
        if (value != null) {
            for (int i = 0; i < value.size(); i++) {
                JSONObject item = value.getJSONObject(i);
                String logicalName = item.getString("LogicalName");
                // Definitions without a LogicalName are skipped rather than added as null.
                if (logicalName != null) {
                    entities.add(logicalName);
                }
            }
        }

        log.debug("Found {} entities", entities.size());
        return entities;
    }

    /**
     * 清除所有缓存的元数据
     */
    public void clearCache() {
        // After clearing, the next getEntityMetadata call for any entity goes back to the server.
        metadataCache.clear();
        log.debug("Metadata cache cleared");
    }

    /**
     * 清除特定实体的缓存
     *
     * @param entityLogicalName 实体逻辑名称
     */
    public void clearCache(String entityLogicalName) {
        // Removing a name that is not cached does nothing, and only this one entity is fetched
        // again later.
        metadataCache.remove(entityLogicalName);
        log.debug("Cleared metadata cache for entity: {}", entityLogicalName);
    }

    /**
     * 从 Dataverse API 获取实体元数据
     *
     * @param entityLogicalName 实体逻辑名称
     * @return 实体元数据,如果不存在则返回 null
     */
    private EntityMetadata fetchEntityMetadata(String entityLogicalName) {
        log.debug("Fetching metadata for entity: {}", entityLogicalName);

        // 构建查询 URL
        // 使用 $expand=Attributes 获取所有字段信息; 单引号按 OData 规则转义
        String url = String.format(
                "EntityDefinitions(LogicalName='%s')?$expand=Attributes",
                entityLogicalName.replace("'", "''")
        );

        ODataResponse response = client.get(url);

        // 解析响应
        JSONArray value = response.getValue();

        // Returning null makes getEntityMetadata return null and leaves the cache without an entry
        // for this name.
        if (value == null || value.isEmpty()) {
            log.warn("No metadata found for entity: {}", entityLogicalName);
            return null;
        }

        // 获取第一个元素 (应该只有一个)
        JSONObject json = value.getJSONObject(0);

        // 解析实体基本信息
        EntityMetadata metadata = new EntityMetadata();
        metadata.setLogicalName(json.getString("LogicalName"));

        // 从 DisplayName 对象中提取标签
        metadata.setDisplayName(extractDisplayName(json.getJSONObject("DisplayName")));

        metadata.setPrimaryIdAttribute(json.getString("PrimaryIdAttribute"));
        metadata.setPrimaryNameAttribute(json.getString("PrimaryNameAttribute"));

        // 解析字段列表
        JSONArray attributes = json.getJSONArray("Attributes");
        // Without an Attributes array the entity keeps its default empty field list, so getField
        // on it returns null.
        if (attributes != null) {
            List<FieldMetadata> fields = new ArrayList<>();

            for (int i = 0; i < attributes.size(); i++) {
                fields.add(parseFieldMetadata(attributes.getJSONObject(i)));
            }

            metadata.setFields(fields);
            log.debug("Parsed {} fields for entity {}", fields.size(), entityLogicalName);
        }

        return metadata;
    }

    /**
     * 从 DisplayName 对象中提取显示名称
     *
     * @param displayNameObj DisplayName 对象
     * @return 显示名称,如果不存在则返回 null
     */
    private String extractDisplayName(JSONObject displayNameObj) {
        // A missing DisplayName object gives a null label instead of failing.
        if (displayNameObj == null) {
            return null;
        }

        // 尝试从 UserLocalizedLabel 获取
        JSONObject userLabel = displayNameObj.getJSONObject("UserLocalizedLabel");
        // The user-localized label is preferred; a label object that lacks Label falls through to
        // the localized list.
        if (userLabel != null) {
            String label = userLabel.getString("Label");
            if (label != null) {
                return label;
            }
        }

        // 回退到 LocalizedLabels 数组的第一个元素
        JSONArray labels = displayNameObj.getJSONArray("LocalizedLabels");
        if (labels != null && !labels.isEmpty()) {
            // Takes the first localized label, e.g.
            // {"UserLocalizedLabel":null,"LocalizedLabels":[{"Label":"Account"}]} gives "Account".
            return labels.getJSONObject(0).getString("Label");
        }

        return null;
    }

    /**
     * 解析字段元数据
     * 根据不同的属性类型提取相应的约束信息
     *
     * @param attr 属性 JSON 对象
     * @return 字段元数据
     */
    private FieldMetadata parseFieldMetadata(JSONObject attr) {
        FieldMetadata field = new FieldMetadata();

        // 基本信息
        field.setLogicalName(attr.getString("LogicalName"));

        // 从 DisplayName 对象中提取标签
        field.setDisplayName(extractDisplayName(attr.getJSONObject("DisplayName")));

        String attributeType = attr.getString("AttributeType");
        field.setAttributeType(attributeType);

        // RequiredLevel 可能是对象 (取其 Value 属性) 或字符串
        Object requiredLevel = attr.get("RequiredLevel");
        // Starts as false, so a missing RequiredLevel, or one of another JSON type, counts as
        // optional.
        boolean isRequired = false;
        if (requiredLevel != null) {
            if (requiredLevel instanceof JSONObject) {
                String value = ((JSONObject) requiredLevel).getString("Value");
                // Only ApplicationRequired and SystemRequired mark the field required, so
                // {"Value":"None"} leaves it false; the bare string form below is matched against
                // the same two values.
                isRequired = "ApplicationRequired".equals(value) || "SystemRequired".equals(value);
            } else if (requiredLevel instanceof String) {
                isRequired = "ApplicationRequired".equals(requiredLevel) || "SystemRequired".equals(requiredLevel);
            }
        }
        field.setRequired(isRequired);

        Boolean isPrimaryId = attr.getBoolean("IsPrimaryId");
        // A missing IsPrimaryId flag is read as false.
        field.setPrimaryKey(isPrimaryId != null && isPrimaryId);

        // 根据不同的属性类型提取相应字段
        if ("String".equals(attributeType) || "Memo".equals(attributeType)) {
            // Only String and Memo attributes carry a maximum length; every other type leaves it
            // null.
            field.setMaxLength(attr.getInteger("MaxLength"));
        } else if ("Decimal".equals(attributeType) || "Money".equals(attributeType)) {
            Integer precision = attr.getInteger("Precision");
            field.setPrecision(precision);
            // When Precision is absent the PrecisionSource value is stored instead, and that value
            // may be null as well.
            if (precision == null) {
                field.setPrecision(attr.getInteger("PrecisionSource"));
            }

            field.setMinValue(attr.getDouble("MinValue"));
            field.setMaxValue(attr.getDouble("MaxValue"));
        } else if ("Integer".equals(attributeType)) {
            // Integer attributes get bounds only, so their precision stays null; this parser never
            // sets scale for any type.
            field.setMinValue(attr.getDouble("MinValue"));
            field.setMaxValue(attr.getDouble("MaxValue"));
        } else if ("Double".equals(attributeType)) {
            // Double attributes read Precision without the PrecisionSource fallback that Decimal
            // and Money use.
            field.setPrecision(attr.getInteger("Precision"));

            field.setMinValue(attr.getDouble("MinValue"));
            field.setMaxValue(attr.getDouble("MaxValue"));
        } else if ("Lookup".equals(attributeType) || "Customer".equals(attributeType) || "Owner".equals(attributeType)) {
            JSONArray targets = attr.getJSONArray("Targets");
            // Missing or empty Targets keep the default empty target list, and null entries inside
            // the array are skipped.
            if (targets != null && !targets.isEmpty()) {
                List<String> lookupTargets = new ArrayList<>();
                for (int i = 0; i < targets.size(); i++) {
                    String target = targets.getString(i);
                    if (target != null) {
                        lookupTargets.add(target);
                    }
                }
                field.setLookupTargets(lookupTargets);
            }
        }

        // Types not matched above, such as DateTime, return with only the common properties set.
        return field;
    }
}
