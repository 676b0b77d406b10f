package com.github.caldevo.query.core.po;

import com.github.caldevo.query.core.enums.OrderType;
import lombok.Data;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基础查询参数
 */
@Data
public class BaseConditionsVo {
    /**
     * 查询where条件
     */
    protected QueryInfo where = new QueryInfo();
    /**
     * 需要查询的字段
     */
    protected List<FieldInfo> selectList = new LinkedList<>();
    /**
     * 排除字段列表
     */
    protected List<FieldInfo> excludeList = new LinkedList<>();
    /**
     * 排序字段列表, 按加入的先后排序
     */
    protected Map<FieldInfo, OrderType> orderMap = new LinkedHashMap<>();

    /**
     * 需要加载的外间类类型
     * key:关联字段
     * value:加载信息
     */
    protected Map<FieldInfo, LoadRefInfo<?>> refClassMap = new ConcurrentHashMap<>();
}
