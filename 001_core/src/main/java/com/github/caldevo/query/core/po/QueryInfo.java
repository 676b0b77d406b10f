/*
 * A where-condition tree: QueryItem entries under and, nested QueryInfo groups under or; both
 * lists start null.
 */
package com.github.caldevo.query.core.po;

import lombok.Data;

import java.util.List;

/**
 * 查询参数
 */

@Data
public class QueryInfo {

    private List<QueryItem> and;
    private List<QueryInfo> or;

}
