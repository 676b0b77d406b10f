/*
 * One environment's base address plus its sign-in settings; the starter binds one of these per
 * name under lambda-query.dataverse.environments, from url and auth keys.
 */
package com.github.caldevo.query.dataverse.config;

import lombok.Data;

/**
 * Dataverse 环境配置
 */
@Data
public class DataverseEnvironment {

    /**
     * 环境 URL, 如 https://org12345.crm.dynamics.com
     */
    private String url;

    private AuthConfig auth;

    /**
     * 认证配置
     */
    @Data
    public static class AuthConfig {
        private String type;
        private String clientId;
        private String clientSecret;
        private String tenantId;
        private String scope;
    }
}
