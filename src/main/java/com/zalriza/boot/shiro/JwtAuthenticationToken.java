/*
 * Shiro token whose principal and credentials are both the raw token string, leaving all checking
 * to the realm that receives it.
 */
package com.zalriza.boot.shiro;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * 携带 JWT 字符串的 Shiro 认证令牌
 */
public class JwtAuthenticationToken implements AuthenticationToken {

    private final String token;

    public JwtAuthenticationToken(String token) {
        this.token = token;
    }

    @Override
    public Object getPrincipal() {
        return token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }
}
