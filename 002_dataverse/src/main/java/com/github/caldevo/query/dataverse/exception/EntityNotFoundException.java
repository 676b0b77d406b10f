/*
 * Keeps the entity name and URL for the Lombok getters and also writes both into the message, so
 * the message alone shows them.
 */
package com.github.caldevo.query.dataverse.exception;

import com.github.caldevo.query.core.exception.LambdaQueryException;
import lombok.Getter;

/**
 * Dataverse 实体不存在 (404)
 */
@Getter
public class EntityNotFoundException extends LambdaQueryException {

    private final String entityName;
    private final String url;

    public EntityNotFoundException(String entityName, String url) {
        super("Dataverse entity not found: {} (URL: {})", entityName, url);
        this.entityName = entityName;
        this.url = url;
    }
}
