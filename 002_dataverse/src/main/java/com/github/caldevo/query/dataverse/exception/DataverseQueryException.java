/*
 * Adds the request URL to the message as 'message (URL: url)' and keeps it for getUrl, which
 * Lombok generates.
 */
package com.github.caldevo.query.dataverse.exception;

import com.github.caldevo.query.core.exception.LambdaQueryException;
import lombok.Getter;

/**
 * Dataverse 查询异常 (4xx)
 */
@Getter
public class DataverseQueryException extends LambdaQueryException {

    private final String url;

    public DataverseQueryException(String message, String url) {
        super("{} (URL: {})", message, url);
        this.url = url;
    }
}
