/*
 * Runs BaseNestedWhereQuery conditions against a Dataverse table through DataverseClient. The
 * constructor reflects over the entity fields once and builds a map from property names to OData
 * column names and read keys; every read and write then goes through that map. Reads turn the
 * conditions into an ODataQuery ($filter, $select and $orderby), follow next links to collect
 * records, and copy each JSON record into a new entity. Update and delete first read the primary
 * keys of the matching records, then make one patch or delete call per key.
 */
package com.github.caldevo.query.dataverse;

import cn.hutool.core.util.ReflectUtil;
import com.alibaba.fastjson.JSONObject;
import com.github.caldevo.query.core.base.BaseDao;
import com.github.caldevo.query.core.base.BaseNestedWhereQuery;
import com.github.caldevo.query.core.enums.StringMatchMode;
import com.github.caldevo.query.core.exception.LambdaQueryException;
import com.github.caldevo.query.core.po.BaseConditionsVo;
import com.github.caldevo.query.core.po.FieldInfo;
import com.github.caldevo.query.core.po.QueryInfo;
import com.github.caldevo.query.core.po.QueryItem;
import com.github.caldevo.query.dataverse.annotation.DataverseDaoSelect;
import com.github.caldevo.query.dataverse.annotation.DataverseField;
import com.github.caldevo.query.dataverse.annotation.FormattedValue;
import com.github.caldevo.query.dataverse.client.DataverseClient;
import com.github.caldevo.query.dataverse.client.ODataQuery;
import com.github.caldevo.query.dataverse.client.ODataResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Dataverse dao: 把查询条件转成 OData 查询, 经 DataverseClient 执行
 *
 * @param <T> 实体类
 */
public class DataverseDao<T> extends BaseDao<T, ODataQuery> {

    /**
     * Suffix appended to a column name to form the key of its formatted value. A FormattedValue
     * field reads the column name plus this suffix.
     */
    private static final String FORMATTED_VALUE = "@OData.Community.Display.V1.FormattedValue";

    private final String entityName;
    private final DataverseClient client;
    /**
     * Java 属性名 → 列, 不含 ignored 字段
     */
    private final Map<String, Column> columns = new LinkedHashMap<>();
    /**
     * Property names of fields marked ignored. They are dropped from select and are never read or
     * written.
     */
    private final Set<String> ignored = new HashSet<>();
    /**
     * Column name of the primary key. It is empty when neither the select annotation nor any field
     * names one, and keys() then refuses update and delete.
     */
    private final String primaryKey;

    /**
     * 实体字段与 Dataverse 列
     */
    private static class Column {
        private Field field;
        /**
         * 查询、过滤、排序与写入用的列名; lookup 为 _name_value
         */
        private String name;
        /**
         * 从记录读取的键
         */
        private String readKey;
        /**
         * lookup 与格式化值不写入
         */
        private boolean writable;
    }

    public DataverseDao(Class<T> entityCls, DataverseDaoSelect select, DataverseClient client) {
        super(entityCls);
        this.entityName = select.entityName();
        this.client = client;
        String key = select.primaryKey();
        for (Field field : ReflectUtil.getFields(entityCls)) {
            DataverseField dataverseField = field.getAnnotation(DataverseField.class);
            FormattedValue formattedValue = field.getAnnotation(FormattedValue.class);
            // Static fields are skipped and get no column.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (dataverseField != null && dataverseField.ignored()) {
                ignored.add(field.getName());
                continue;
            }
            Column column = new Column();
            column.field = field;
            // A field with sourceField "status" reads the key "status" plus the suffix. writable
            // stays false, so the field is never written.
            if (formattedValue != null) {
                column.name = formattedValue.sourceField().isEmpty() ? field.getName() : formattedValue.sourceField();
                column.readKey = column.name + FORMATTED_VALUE;
            } else {
                String name = dataverseField != null && !dataverseField.value().isEmpty() ? dataverseField.value() : field.getName();
                boolean lookup = dataverseField != null && dataverseField.lookup();
                // A lookup named owner becomes column _owner_value. Filters and selects use that
                // name, but the column is not written.
                column.name = lookup ? "_" + name + "_value" : name;
                column.readKey = column.name;
                column.writable = !lookup;
            }
            // A primaryKey given on the select annotation takes precedence. Otherwise the first
            // field marked primaryKey, in reflection order, supplies its column name.
            if (key.isEmpty() && dataverseField != null && dataverseField.primaryKey()) {
                key = column.name;
            }
            columns.put(field.getName(), column);
        }
        this.primaryKey = key;
    }

    @Override
    public List<T> query(BaseNestedWhereQuery<T, ?> query) {
        // Interceptors run before the conditions are converted, so any changes they make reach the
        // filter.
        intercept(query);
        return read(toODataQuery(query.getConditions())).stream().map(this::toEntity).collect(Collectors.toList());
    }

    @Override
    public T queryOne(BaseNestedWhereQuery<T, ?> query) {
        intercept(query);
        ODataQuery odata = toODataQuery(query.getConditions());
        // With top set, read stops after the first response.
        odata.setTop(1);
        List<JSONObject> records = read(odata);
        return records.isEmpty() ? null : toEntity(records.get(0));
    }

    @Override
    public Long count(BaseNestedWhereQuery<T, ?> query) {
        intercept(query);
        ODataQuery odata = toODataQuery(query.getConditions());
        // Executes once with no next link and returns the count from that response.
        odata.setCount(true);
        return client.execute(odata, null).getCount();
    }

    @Override
    public int update(T entity, BaseNestedWhereQuery<T, ?> query) {
        // The body is built once and sent for each matching key. The result is the number of keys
        // found, which may be zero.
        String body = body(entity);
        List<String> keys = keys(query);
        keys.forEach(key -> client.patch(keyPath(key), body));
        return keys.size();
    }

    @Override
    public int insert(T entity) {
        client.post(entityName, body(entity));
        return 1;
    }

    @Override
    public int save(T entity) {
        // The key column is found by its Dataverse name, not by its property name. Having no key
        // column, or a null key value, means insert.
        Column keyColumn = columns.values().stream().filter(c -> c.name.equals(primaryKey)).findFirst().orElse(null);
        Object key = keyColumn == null ? null : ReflectUtil.getFieldValue(entity, keyColumn.field);
        if (key == null) {
            return insert(entity);
        }
        // With a key present, the record at entityName(key) is patched with the writable fields.
        client.patch(keyPath(key), body(entity));
        return 1;
    }

    @Override
    public int deleteByQuery(BaseNestedWhereQuery<T, ?> query) {
        List<String> keys = keys(query);
        keys.forEach(key -> client.delete(keyPath(key)));
        return keys.size();
    }

    /**
     * 读取全部页
     */
    private List<JSONObject> read(ODataQuery odata) {
        List<JSONObject> records = new ArrayList<>();
        String nextLink = null;
        do {
            ODataResponse response = client.execute(odata, nextLink);
            records.addAll(response.getValue().toJavaList(JSONObject.class));
            nextLink = response.getNextLink();
        } while (nextLink != null && odata.getTop() == 0);
        return records;
    }

    /**
     * 匹配记录的主键
     */
    private List<String> keys(BaseNestedWhereQuery<T, ?> query) {
        if (primaryKey.isEmpty()) {
            throw new LambdaQueryException("No primary key for {}: set DataverseDaoSelect.primaryKey or @DataverseField(primaryKey = true)", entityName);
        }
        ODataQuery odata = toODataQuery(query.getConditions());
        // Only the key column is selected, and each key value is read as a string.
        odata.setSelect(primaryKey);
        return read(odata).stream().map(record -> record.getString(primaryKey)).collect(Collectors.toList());
    }

    private String keyPath(Object key) {
        // For example, key 42 gives entityName(42). The key is inserted as is, without quoting.
        return entityName + "(" + key + ")";
    }

    private T toEntity(JSONObject record) {
        T entity = ReflectUtil.newInstance(entityCls);
        for (Column column : columns.values()) {
            // fastjson converts the value to the field's generic type. A missing or null key
            // leaves the field at the value the no-argument constructor gave it.
            Object value = record.getObject(column.readKey, column.field.getGenericType());
            if (value != null) {
                ReflectUtil.setFieldValue(entity, column.field, value);
            }
        }
        return entity;
    }

    /**
     * 实体非空的可写字段, 主键除外
     */
    private String body(T entity) {
        // An ordered fastjson object, so properties follow the order of the column map.
        JSONObject json = new JSONObject(true);
        for (Column column : columns.values()) {
            Object value = ReflectUtil.getFieldValue(entity, column.field);
            // Lookups, formatted values, null values and the primary key are left out, so this
            // body never sets a column to null.
            if (column.writable && value != null && !column.name.equals(primaryKey)) {
                json.put(column.name, value);
            }
        }
        return json.toJSONString();
    }

    /**
     * OData 查询构建
     */
    ODataQuery toODataQuery(BaseConditionsVo conditions) {
        ODataQuery odata = new ODataQuery(entityName);
        odata.setFilter(filter(conditions.getWhere()));
        List<FieldInfo> fields = conditions.getSelectList();
        // Exclusion applies only when nothing was selected; then every mapped property not
        // excluded is selected. When both lists are empty, the select string is empty.
        if (fields.isEmpty() && !conditions.getExcludeList().isEmpty()) {
            fields = columns.keySet().stream().map(FieldInfo::new).filter(f -> !conditions.getExcludeList().contains(f))
                    .collect(Collectors.toList());
        }
        // Ignored properties are removed, names are mapped to columns, and duplicates are dropped.
        // For example, selecting a lookup owner twice yields _owner_value once.
        odata.setSelect(fields.stream().filter(f -> !ignored.contains(f.getName())).map(this::name).distinct()
                .collect(Collectors.joining(",")));
        // $orderby 不做 URL 编码, 空格写成 %20
        odata.setOrderBy(conditions.getOrderMap().entrySet().stream().map(e -> name(e.getKey()) + "%20" + e.getValue())
                .collect(Collectors.joining(",")));
        return odata;
    }

    /**
     * and 条件全部成立, 或任一 or 分组成立
     */
    private String filter(QueryInfo info) {
        // Conditions at one level are joined with and, e.g. "title eq 'a' and priority ge 2".
        String and = info.getAnd() == null ? "" : info.getAnd().stream().map(this::condition).collect(Collectors.joining(" and "));
        if (info.getOr() == null) {
            return and;
        }
        List<String> parts = new ArrayList<>();
        // With and conditions a and groups g1 and g2, the result is "(a) or (g1) or (g2)". With no
        // and conditions it is "(g1) or (g2)".
        if (!and.isEmpty()) {
            parts.add("(" + and + ")");
        }
        // Each group is rendered by this same method, so a group's own and list is joined and
        // wrapped in parentheses.
        info.getOr().forEach(group -> parts.add("(" + filter(group) + ")"));
        return String.join(" or ", parts);
    }

    private String condition(QueryItem item) {
        String name = name(item.getField());
        // The single value is rendered up front. Multi-value operators ignore it and render each
        // element instead.
        String value = literal(item.getValue());
        List<Object> values = item.getValues();
        switch (item.getOperation()) {
            case eq:
            case ne:
            case gt:
            case lt:
                // The operation's string form is printed as the operator, e.g. eq on priority with
                // 3 gives "priority eq 3".
                return name + " " + item.getOperation() + " " + value;
            case gte:
                return name + " ge " + value;
            case lte:
                return name + " le " + value;
            case isNull:
                return name + " eq null";
            case notNull:
                return name + " ne null";
            case between:
                // between(priority, 1, 5) gives "priority ge 1 and priority le 5", with both ends
                // inclusive.
                return name + " ge " + literal(values.get(0)) + " and " + name + " le " + literal(values.get(1));
            case in:
                // in(priority, 1, 2) gives "(priority eq 1 or priority eq 2)".
                return values.stream().map(v -> name + " eq " + literal(v)).collect(Collectors.joining(" or ", "(", ")"));
            case notIn:
                // notIn(priority, 3) gives "(priority ne 3)". Several values are joined with and.
                return values.stream().map(v -> name + " ne " + literal(v)).collect(Collectors.joining(" and ", "(", ")"));
            case like:
                // A missing match mode falls back to EXACT, the same default the builder uses.
                return like(name, value, item.getMatchMode() == null ? StringMatchMode.EXACT : item.getMatchMode());
            default:
                throw new LambdaQueryException("Unsupported where operation for OData: {}", item.getOperation());
        }
    }

    private static String like(String name, String value, StringMatchMode mode) {
        switch (mode) {
            case EXACT:
                // An EXACT like is plain equality. The other modes use OData string functions,
                // e.g. START on owner with 'x' gives "startswith(owner,'x')".
                return name + " eq " + value;
            case START:
                return "startswith(" + name + "," + value + ")";
            case END:
                return "endswith(" + name + "," + value + ")";
            case ANYWHERE:
                return "contains(" + name + "," + value + ")";
            default:
                // Any other mode has no OData form here and fails.
                throw new LambdaQueryException("OData has no regular expressions: {} on {}", value, name);
        }
    }

    private static String literal(Object value) {
        // Null, numbers, booleans and UUIDs are written bare, e.g. 2 stays 2 and null becomes
        // null.
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof UUID) {
            return String.valueOf(value);
        }
        // Everything else is quoted, with each single quote doubled, e.g. it's becomes 'it''s'.
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * Java 属性名对应的 Dataverse 列名; 未映射的按原样
     */
    private String name(FieldInfo field) {
        Column column = columns.get(field.getName());
        // Property names without a column, including ignored ones, pass through unchanged.
        return column == null ? field.getName() : column.name;
    }
}
