/*
 * Defines two loading modes for referenced objects: one skips the cache, one uses it.
 */
package com.github.caldevo.query.core.enums;

public enum LoadRefMode {
    /**
     * 不使用缓冲
     */
    noCache,
    /**
     * 使用缓冲
     */
    useCache
}
