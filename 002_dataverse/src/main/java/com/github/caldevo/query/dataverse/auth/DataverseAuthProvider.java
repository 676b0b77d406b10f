package com.github.caldevo.query.dataverse.auth;

/**
 * Dataverse 认证提供者接口
 */
public interface DataverseAuthProvider {

    /**
     * 获取访问令牌
     *
     * @return Bearer token
     */
    String getAccessToken();

    /**
     * 刷新令牌
     *
     * @return 新的访问令牌
     */
    String refreshToken();

    /**
     * 检查令牌是否过期
     *
     * @return true 如果令牌已过期
     */
    boolean isTokenExpired();
}
