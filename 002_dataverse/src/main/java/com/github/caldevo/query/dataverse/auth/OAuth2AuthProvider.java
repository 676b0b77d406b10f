/*
 * Supplies bearer tokens for Dataverse requests through the client-credentials grant, using an
 * MSAL confidential client built once in the constructor. getAccessToken returns the cached token
 * while the TokenCache reports it valid and otherwise requests a new one, while refreshToken
 * always requests a new one without consulting the cache. Each acquired token is written back to
 * the cache with its expiry, so later getAccessToken calls can reuse it. With a null cache every
 * getAccessToken call goes to the identity service, and isTokenExpired always reports true.
 */
package com.github.caldevo.query.dataverse.auth;

import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth2 客户端凭据认证提供者
 * 使用 MSAL4J 获取访问令牌
 */
public class OAuth2AuthProvider implements DataverseAuthProvider {

    private static final Logger log = LoggerFactory.getLogger(OAuth2AuthProvider.class);

    private final String clientId;
    private final String clientSecret;
    private final String tenantId;
    private final String scope;
    private final TokenCache tokenCache;
    /**
     * Not final because initializeApp assigns it after the other fields are set; the constructor
     * fails if that assignment fails.
     */
    private ConfidentialClientApplication app;

    public OAuth2AuthProvider(String clientId, String clientSecret, String tenantId, String scope, TokenCache tokenCache) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tenantId = tenantId;
        this.scope = scope;
        this.tokenCache = tokenCache;
        initializeApp();
    }

    /**
     * Builds the authority from the tenant id; any builder failure is rethrown as a
     * RuntimeException, so no provider exists without a usable client.
     */
    private void initializeApp() {
        try {
            String authority = "https://login.microsoftonline.com/" + tenantId;
            app = ConfidentialClientApplication.builder(
                    clientId,
                    ClientCredentialFactory.createFromSecret(clientSecret)
            )
            .authority(authority)
            .build();
        } catch (Exception e) {
            log.error("Failed to initialize MSAL application", e);
            throw new RuntimeException("Failed to initialize OAuth2 authentication", e);
        }
    }

    @Override
    public String getAccessToken() {
        if (tokenCache != null && tokenCache.hasValidToken()) {
            return tokenCache.getAccessToken();
        }
        return acquireToken();
    }

    @Override
    public String refreshToken() {
        return acquireToken();
    }

    @Override
    public boolean isTokenExpired() {
        if (tokenCache == null) {
            return true;
        }
        return !tokenCache.hasValidToken();
    }

    /**
     * Asks for a token covering only the configured scope and blocks on the future until MSAL
     * answers. Any failure, including interruption or an identity-service error, becomes a
     * RuntimeException.
     */
    private String acquireToken() {
        try {
            ClientCredentialParameters parameters =
                ClientCredentialParameters.builder(
                    Collections.singleton(scope)
                ).build();

            CompletableFuture<IAuthenticationResult> future =
                app.acquireToken(parameters);

            IAuthenticationResult result = future.get();
            String accessToken = result.accessToken();
            Date expiresOn = result.expiresOnDate();

            // 缓存令牌
            if (tokenCache != null) {
                tokenCache.setAccessToken(accessToken, expiresOn);
            }

            log.debug("Successfully acquired access token, expires on: {}", expiresOn);
            return accessToken;

        } catch (Exception e) {
            log.error("Failed to acquire access token", e);
            throw new RuntimeException("Failed to acquire access token", e);
        }
    }
}
