/*
 * Holds named Dataverse environment settings plus token-cache and HTTP client settings, with
 * Lombok generating accessors for each field. By default the token cache is on with a 3600-second
 * lifetime, the connect timeout is 30000 ms, the read timeout is 60000 ms, and up to 3 retries are
 * allowed.
 */
package com.github.caldevo.query.dataverse.config;

import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * Dataverse 配置类
 */
@Data
public class DataverseConfig {

    /**
     * 环境配置
     */
    private Map<String, DataverseEnvironment> environments = new HashMap<>();

    /**
     * Token 缓存配置
     */
    private TokenCacheConfig tokenCache = new TokenCacheConfig();

    /**
     * HTTP 客户端配置
     */
    private HttpConfig http = new HttpConfig();

    /**
     * 获取环境配置
     */
    public DataverseEnvironment getEnvironment(String environmentName) {
        // A plain map lookup, so an unregistered name yields null rather than an exception.
        return environments.get(environmentName);
    }

    /**
     * 添加环境配置
     */
    public void addEnvironment(String name, DataverseEnvironment environment) {
        // Re-adding a name replaces its earlier environment, and the backing HashMap is not
        // synchronized.
        this.environments.put(name, environment);
    }

    /**
     * Token 缓存配置
     */
    @Data
    public static class TokenCacheConfig {
        /**
         * 是否启用 Token 缓存
         */
        private boolean enabled = true;

        /**
         * Token 缓存时间 (秒)
         */
        private long ttl = 3600L;
    }

    /**
     * HTTP 客户端配置
     */
    @Data
    public static class HttpConfig {
        /**
         * 连接超时时间 (毫秒)
         */
        private int connectTimeout = 30000;

        /**
         * 读取超时时间 (毫秒)
         */
        private int readTimeout = 60000;

        /**
         * 最大重试次数
         */
        private int maxRetries = 3;
    }
}
