/*
 * Checks the buffer edge with expiries one minute either side of the five-minute buffer, a margin
 * wide enough that test timing cannot flip the result. Also checks that a new OAuth2AuthProvider
 * counts as expired right after construction.
 */
package com.github.caldevo.query.dataverse.auth;

import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TokenCacheTest {

    private static final long FIVE_MINUTES = 300000L;

    @Test
    void treatsATokenAsExpiredItsBufferEarly() {
        TokenCache cache = new TokenCache(FIVE_MINUTES);
        assertFalse(cache.hasValidToken());
        cache.setAccessToken("a", new Date(System.currentTimeMillis() + FIVE_MINUTES + 60000));
        assertTrue(cache.hasValidToken());
        assertEquals("a", cache.getAccessToken());
        // Replacing the token also replaces its expiry: 4 minutes out is inside the buffer, so the
        // check gives false.
        cache.setAccessToken("b", new Date(System.currentTimeMillis() + FIVE_MINUTES - 60000));
        assertFalse(cache.hasValidToken());
    }

    @Test
    void oauth2ProviderIsBuiltOfflineAndStartsExpired() {
        OAuth2AuthProvider provider = new OAuth2AuthProvider("client", "secret", "tenant",
                "https://org.crm.dynamics.com/.default", new TokenCache(FIVE_MINUTES));
        assertTrue(provider.isTokenExpired());
    }
}
