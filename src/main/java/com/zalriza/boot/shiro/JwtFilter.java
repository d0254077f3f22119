/*
 * Tries a Shiro login with the token from the request header and never blocks the request itself.
 * It only records whether the token has expired and leaves any rejection to later handlers.
 */
package com.zalriza.boot.shiro;

import com.zalriza.boot.constant.HttpConstants;
import com.zalriza.boot.exception.TokenExpiredException;

import io.jsonwebtoken.ExpiredJwtException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.web.filter.PathMatchingFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * 请求头带 token 时以它登录; 没有 token 或登录失败都放行, 未登录的请求由后续处理.
 * token 过期时在请求上标记 tokenExpired, 供 TenantInterceptor 回复 TOKEN_EXPIRED
 */
public class JwtFilter extends PathMatchingFilter {

    @Override
    protected boolean onPreHandle(ServletRequest request, ServletResponse response, Object mappedValue) {
        String token = WebUtils.toHttp(request).getHeader(HttpConstants.TOKEN_HEADER);
        if (StringUtils.isNotBlank(token)) {
            try {
                // The login goes through the configured realm; with session storage off, a
                // successful login lasts only for this request.
                SecurityUtils.getSubject().login(new JwtAuthenticationToken(token));
            } catch (AuthenticationException ex) {
                // Shiro wraps realm errors in an AuthenticationException, so expiry is detected
                // from the cause; any other failure is ignored and the request continues
                // unauthenticated.
                if (ex.getCause() instanceof ExpiredJwtException || ex.getCause() instanceof TokenExpiredException) {
                    request.setAttribute("tokenExpired", true);
                }
            }
        }
        // Returning true lets the request continue down the chain whether or not the login
        // succeeded.
        return true;
    }
}
