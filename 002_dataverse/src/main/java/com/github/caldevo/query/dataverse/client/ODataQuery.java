/*
 * Holds the parts of one OData collection query; DataverseClient.buildUrl turns each non-blank
 * string, a positive top and count=true into URL query options.
 */
package com.github.caldevo.query.dataverse.client;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OData 查询构建结果
 */
@Data
@NoArgsConstructor

public class ODataQuery {
    private String entityName;
    private String filter;
    private String select;
    private String orderBy;
    private String expand;
    private int top;

    @Deprecated
    private int skip;
    private boolean count;

    public ODataQuery(String entityName) {
        this.entityName = entityName;
    }
}
