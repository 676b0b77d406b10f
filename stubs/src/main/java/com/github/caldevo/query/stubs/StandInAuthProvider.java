/*
 * Ignores expires_in; isTokenExpired is true only until the first token arrives.
 */
package com.github.caldevo.query.stubs;

import cn.hutool.http.HttpRequest;
import com.alibaba.fastjson.JSON;
import com.github.caldevo.query.dataverse.auth.DataverseAuthProvider;

/**
 * Stand-in for Microsoft's sign-in service (not OAuth2AuthProvider): takes its tokens from the
 * Dataverse stand-in's token endpoint.
 */
public class StandInAuthProvider implements DataverseAuthProvider {

    private final String tokenUrl;
    private volatile String token;

    public StandInAuthProvider(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    @Override
    public String getAccessToken() {
        return token != null ? token : refreshToken();
    }

    @Override
    public synchronized String refreshToken() {
        String body = HttpRequest.post(tokenUrl).form("grant_type", "client_credentials").execute().body();
        token = JSON.parseObject(body).getString("access_token");
        return token;
    }

    @Override
    public boolean isTokenExpired() {
        return token == null;
    }
}
