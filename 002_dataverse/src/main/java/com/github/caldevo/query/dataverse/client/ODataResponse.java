package com.github.caldevo.query.dataverse.client;

import com.alibaba.fastjson.JSONArray;
import lombok.Data;

/**
 * OData 响应结果
 */
@Data
public class ODataResponse {
    /**
     * 记录; 单个实体的响应也放在这里
     */
    private JSONArray value;
    /**
     * 下一页的绝对链接, 最后一页为 null
     */
    private String nextLink;
    /**
     * $count=true 时的总数
     */
    private Long count;
}
