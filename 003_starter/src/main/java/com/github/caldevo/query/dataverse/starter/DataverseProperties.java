package com.github.caldevo.query.dataverse.starter;

import com.github.caldevo.query.dataverse.config.DataverseConfig;
import com.github.caldevo.query.dataverse.config.DataverseEnvironment;
import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Dataverse 配置属性 (lambda-query.dataverse.*)
 * token-cache 与 http 未配置时为 null, 保留 DataverseConfig 的默认值
 */
@Data
@ConfigurationProperties("lambda-query.dataverse")
public class DataverseProperties {

    /**
     * 环境名称 → url 与 auth
     */
    private Map<String, DataverseEnvironment> environments = new HashMap<>();

    private DataverseConfig.TokenCacheConfig tokenCache;

    private DataverseConfig.HttpConfig http;
}
