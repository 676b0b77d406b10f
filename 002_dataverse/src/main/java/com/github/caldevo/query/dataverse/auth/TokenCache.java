/*
 * Holds one access token with its expiry, both always set and read under the object's lock, and
 * treats the token as expired bufferMs early: with a 300000 ms buffer, a token due in 4 minutes
 * already fails hasValidToken.
 */
package com.github.caldevo.query.dataverse.auth;

import java.util.Date;

/**
 * 访问令牌缓存, 在过期前 bufferMs 毫秒即视为过期; 线程安全
 */
public class TokenCache {

    private final long bufferMs;
    private String accessToken;
    private Date expiresOn;

    public TokenCache(long bufferMs) {
        this.bufferMs = bufferMs;
    }

    public synchronized void setAccessToken(String accessToken, Date expiresOn) {
        this.accessToken = accessToken;
        this.expiresOn = expiresOn;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    /**
     * @return 持有令牌且当前时间早于 expiresOn 减去 bufferMs
     */
    public synchronized boolean hasValidToken() {
        return accessToken != null && expiresOn != null
                && System.currentTimeMillis() < expiresOn.getTime() - bufferMs;
    }
}
