/*
 * Boots a Spring context with EnableDataverseQuery and property-bound environments and checks what
 * the starter wires: DataverseConfig with bound and default values, the DataverseClient built from
 * the default environment, a DataverseDaoFactory, and a dao that JkQueryConfig can build. The
 * shared runner defines only a sandbox environment, which is enough for the failure test: with no
 * environment named default, startup fails.
 */
package com.github.caldevo.query.dataverse.starter;

import com.github.caldevo.query.core.config.JkQueryConfig;
import com.github.caldevo.query.dataverse.DataverseDaoFactory;
import com.github.caldevo.query.dataverse.annotation.DataverseDaoSelect;
import com.github.caldevo.query.dataverse.client.DataverseClient;
import com.github.caldevo.query.dataverse.config.DataverseConfig;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataverseAutoConfigurationTest {

    @Configuration
    @EnableDataverseQuery
    static class Application {
    }

    /**
     * Bound to sandbox, not default, so getDao below succeeds only if the factory got clients for
     * every configured environment.
     */
    @DataverseDaoSelect(entityName = "contacts", environment = "sandbox")
    interface ContactDao {
        Map<String, Object> queryOne(Object query);
    }

    /**
     * ApplicationContextRunner is immutable: each withPropertyValues in a test returns a new
     * runner on top of these sandbox properties, so tests cannot leak settings into each other.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(Application.class)
            .withPropertyValues(
                    "lambda-query.dataverse.environments.sandbox.url=https://sandbox.crm.dynamics.com",
                    "lambda-query.dataverse.environments.sandbox.auth.client-id=sandbox-client",
                    "lambda-query.dataverse.environments.sandbox.auth.client-secret=s",
                    "lambda-query.dataverse.environments.sandbox.auth.tenant-id=t");

    @Test
    void startsWithTwoEnvironments() {
        runner.withPropertyValues(
                "lambda-query.dataverse.environments.default.url=https://org.crm.dynamics.com",
                "lambda-query.dataverse.environments.default.auth.type=client_credentials",
                "lambda-query.dataverse.environments.default.auth.client-id=client",
                "lambda-query.dataverse.environments.default.auth.client-secret=secret",
                "lambda-query.dataverse.environments.default.auth.tenant-id=tenant",
                "lambda-query.dataverse.environments.default.auth.scope=https://org.crm.dynamics.com/.default",
                "lambda-query.dataverse.token-cache.enabled=false",
                "lambda-query.dataverse.http.connect-timeout=1500",
                "lambda-query.dataverse.http.read-timeout=2500").run(context -> {
            DataverseConfig config = context.getBean(DataverseConfig.class);
            assertEquals("sandbox-client", config.getEnvironment("sandbox").getAuth().getClientId());
            assertEquals("client_credentials", config.getEnvironment("default").getAuth().getType());
            assertFalse(config.getTokenCache().isEnabled());
            // Setting only token-cache.enabled leaves the ttl at 3600, and setting only the two
            // timeouts leaves maxRetries at 3, so a partly configured section keeps its other
            // defaults.
            assertEquals(3600L, config.getTokenCache().getTtl());
            assertEquals(3, config.getHttp().getMaxRetries());

            DataverseClient client = context.getBean(DataverseClient.class);
            // The client bean follows the default environment, not sandbox: its url plus
            // /api/data/v9.2/, with the timeouts from lambda-query.dataverse.http.
            assertEquals("https://org.crm.dynamics.com/api/data/v9.2/", client.getBaseUrl());
            assertEquals(1500, client.getHttp().getConnectTimeout());
            assertEquals(2500, client.getHttp().getReadTimeout());

            assertNotNull(context.getBean(DataverseDaoFactory.class));
            assertNotNull(JkQueryConfig.getDao(ContactDao.class));
        });
    }

    @Test
    void failsWithoutADefaultEnvironment() {
        runner.run(context -> assertTrue(context.getStartupFailure().getMessage()
                .contains("No default Dataverse environment configured")));
    }
}
