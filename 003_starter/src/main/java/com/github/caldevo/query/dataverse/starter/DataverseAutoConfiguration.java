/*
 * Spring Boot auto-configuration that copies the bound DataverseProperties into a DataverseConfig,
 * then builds a DataverseClient for the "default" environment and a DataverseDaoFactory holding
 * one client per configured environment. Both client-producing beans take the DataverseConfig
 * bean, so Spring creates it first, and each bean is skipped when the application already defines
 * one of that type. Every client comes from createClientForEnvironment, so the standalone default
 * client and the factory's "default" client are separate instances with separate token caches.
 */
package com.github.caldevo.query.dataverse.starter;

import com.github.caldevo.query.dataverse.DataverseDaoFactory;
import com.github.caldevo.query.dataverse.auth.OAuth2AuthProvider;
import com.github.caldevo.query.dataverse.auth.TokenCache;
import com.github.caldevo.query.dataverse.client.DataverseClient;
import com.github.caldevo.query.dataverse.config.DataverseConfig;
import com.github.caldevo.query.dataverse.config.DataverseEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Dataverse自动配置类
 */
@Configuration
@ConditionalOnClass({DataverseDaoFactory.class})
@EnableConfigurationProperties(DataverseProperties.class)
public class DataverseAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DataverseAutoConfiguration.class);

    /**
     * 创建DataverseConfig Bean
     */
    @Bean
    @ConditionalOnMissingBean
    public DataverseConfig dataverseConfig(DataverseProperties properties) {
        // Each entry of the properties map becomes an environment registered under the same key,
        // with its auth fields copied one by one.
        DataverseConfig config = new DataverseConfig();

        // 添加所有环境
        properties.getEnvironments().forEach((name, envProps) -> {
            DataverseEnvironment env = new DataverseEnvironment();
            env.setUrl(envProps.getUrl());

            DataverseEnvironment.AuthConfig authConfig = new DataverseEnvironment.AuthConfig();
            authConfig.setType(envProps.getAuth().getType());
            authConfig.setClientId(envProps.getAuth().getClientId());
            authConfig.setClientSecret(envProps.getAuth().getClientSecret());
            authConfig.setTenantId(envProps.getAuth().getTenantId());
            authConfig.setScope(envProps.getAuth().getScope());

            env.setAuth(authConfig);
            config.addEnvironment(name, env);
        });

        // 设置Token缓存配置
        if (properties.getTokenCache() != null) {
            config.getTokenCache().setEnabled(properties.getTokenCache().isEnabled());
            config.getTokenCache().setTtl(properties.getTokenCache().getTtl());
        }

        // 设置HTTP配置
        if (properties.getHttp() != null) {
            config.getHttp().setConnectTimeout(properties.getHttp().getConnectTimeout());
            config.getHttp().setReadTimeout(properties.getHttp().getReadTimeout());
            config.getHttp().setMaxRetries(properties.getHttp().getMaxRetries());
        }

        log.info("Dataverse configuration initialized with {} environment(s)",
                config.getEnvironments().size());

        return config;
    }

    /**
     * 创建DataverseClient Bean（默认环境）
     */
    @Bean
    @ConditionalOnMissingBean
    public DataverseClient dataverseClient(DataverseConfig config) {
        // The lookup uses the literal key "default", so startup fails with IllegalStateException
        // unless one environment carries exactly that name, even when other environments exist.
        DataverseEnvironment defaultEnv = config.getEnvironment("default");
        if (defaultEnv == null) {
            throw new IllegalStateException(
                    "No default Dataverse environment configured. " +
                            "Please configure lambda-query.dataverse.environments.default in application properties."
            );
        }

        DataverseClient client = createClientForEnvironment(defaultEnv, config);
        log.info("Dataverse client initialized for default environment: {}", defaultEnv.getUrl());
        return client;
    }

    /**
     * 创建DataverseDaoFactory Bean（支持多环境）
     * 注意：DataverseDaoFactory在构造时会自动注册到JkQueryConfig
     */
    @Bean
    @ConditionalOnMissingBean
    public DataverseDaoFactory dataverseDaoFactory(DataverseConfig config) {
        // Map keys come from the configured environment names, which are unique, so each
        // environment gets exactly one client here.
        Map<String, DataverseClient> clients = new HashMap<>();

        // 为每个环境创建DataverseClient
        config.getEnvironments().forEach((name, env) -> {
            clients.put(name, createClientForEnvironment(env, config));
            log.info("Created DataverseClient for environment '{}': {}", name, env.getUrl());
        });

        // Checked after the loop: an empty environments map leaves this map empty and aborts bean
        // creation rather than building a factory with no clients.
        if (clients.isEmpty()) {
            throw new IllegalStateException(
                    "No Dataverse environments configured. " +
                            "Please configure at least lambda-query.dataverse.environments.default in application properties."
            );
        }

        // The factory receives the map itself, keyed by environment name, so callers select a
        // client by that name.
        DataverseDaoFactory factory = new DataverseDaoFactory(clients);
        log.info("DataverseDaoFactory initialized with {} environment(s). Factory automatically registered with JkQueryConfig.", clients.size());
        return factory;
    }

    /**
     * 为特定环境创建DataverseClient
     */
    private DataverseClient createClientForEnvironment(DataverseEnvironment env, DataverseConfig config) {
        TokenCache tokenCache = null;
        // When caching is disabled, tokenCache stays null and is passed to the auth provider as
        // is; a fresh cache is built on every call, so caches are never shared between clients.
        if (config.getTokenCache().isEnabled()) {
            // 提前5分钟视为过期
            long bufferMs = 300000L;
            tokenCache = new TokenCache(bufferMs);
        }

        // The four auth values come from this environment only, so environments can use different
        // tenants and credentials.
        OAuth2AuthProvider authProvider = new OAuth2AuthProvider(
                env.getAuth().getClientId(),
                env.getAuth().getClientSecret(),
                env.getAuth().getTenantId(),
                env.getAuth().getScope(),
                tokenCache
        );

        // All clients receive the same HTTP settings object from the config, so timeouts and retry
        // counts are global rather than per environment.
        return new DataverseClient(env.getUrl(), authProvider, config.getHttp());
    }
}
