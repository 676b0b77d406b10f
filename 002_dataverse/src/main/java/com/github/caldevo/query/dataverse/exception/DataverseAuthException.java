/*
 * Marks authentication failures against Dataverse; both constructors pass their arguments straight
 * to the parent exception and add no state.
 */
package com.github.caldevo.query.dataverse.exception;

import com.github.caldevo.query.core.exception.LambdaQueryException;

/**
 * Dataverse 认证异常
 */
public class DataverseAuthException extends LambdaQueryException {

    public DataverseAuthException(String message, Object... args) {
        super(message, args);
    }

    public DataverseAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
