/*
 * Shiro realm that authenticates requests carrying a JWT and supplies their permissions.
 * Authentication parses the token through the TokenComponent bean and maps each parse failure to
 * an AuthenticationException. An optional TokenChecker can then veto the token, and the token's
 * claims are wrapped in a CurrentUser principal. Authorization later reads that principal back and
 * grants its permission strings. Only JwtAuthenticationToken instances reach this realm.
 */
package com.zalriza.boot.shiro;

import com.zalriza.boot.bean.CurrentUser;
import com.zalriza.boot.bean.JwtParseResult;
import com.zalriza.boot.bean.JwtUser;
import com.zalriza.boot.component.TokenComponent;
import com.zalriza.boot.constant.ErrorEnum;
import com.zalriza.boot.util.SpringContextUtil;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtAuthorizingRealm extends AuthorizingRealm {

    private static final Logger log = LoggerFactory.getLogger(JwtAuthorizingRealm.class);
    /**
     * Optional extra check. It stays null with the no-arg constructor, and then every token that
     * parses passes this stage.
     */
    private TokenChecker tokenChecker;

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {
        final String token = (String) authenticationToken.getCredentials();
        log.debug("Authentication");
        // Fetched from the Spring context on every authentication call instead of being held in a
        // field.
        final TokenComponent tokenComponent = SpringContextUtil.getBean(TokenComponent.class);
        String jti;
        JwtUser jwtUser;
        try {
            JwtParseResult jwtParseResult = tokenComponent.parseJwtToken(token);
            jwtUser = jwtParseResult.getJwtUser();
            jti = jwtParseResult.getJti();
        } catch (ExpiredJwtException ex) {
            log.warn("JWT 解析失败, 原因: {}", ex.getMessage());
            throw new AuthenticationException(ErrorEnum.TOKEN_EXPIRED.getErrMsg(), ex);
        } catch (UnsupportedJwtException ex) {
            log.warn("JWT 解析失败, 原因: {}", ex.getMessage());
            throw new AuthenticationException(ErrorEnum.UNAUTHENTICATED.getErrMsg(), ex);
        } catch (MalformedJwtException ex) {
            log.warn("JWT 解析失败, 原因: {}", ex.getMessage());
            throw new AuthenticationException(ErrorEnum.UNAUTHENTICATED.getErrMsg(), ex);
        } catch (SignatureException ex) {
            log.warn("JWT 解析失败, 原因: {}", ex.getMessage());
            throw new AuthenticationException(ErrorEnum.UNAUTHENTICATED.getErrMsg(), ex);
        } catch (IllegalArgumentException ex) {
            log.warn("JWT 解析失败, 原因: {}", ex.getMessage());
            throw new AuthenticationException(ErrorEnum.UNAUTHENTICATED.getErrMsg(), ex);
        }
        // Runs only after a successful parse. A false result rejects the token even though it
        // parsed.
        if (null != tokenChecker && !tokenChecker.check(token, jwtUser)) {
            throw new AuthenticationException(ErrorEnum.UNAUTHENTICATED.getErrMsg());
        }
        // The jti becomes part of the principal. The last three constructor arguments are left
        // null here.
        CurrentUser currentUser = new CurrentUser(jti, jwtUser.getId(),
                jwtUser.getType(), jwtUser.getName(), null, null, null);
        // The raw token doubles as the stored credentials, and getName() tags the info with this
        // realm.
        return new SimpleAuthenticationInfo(currentUser, token, getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principalCollection) {
        CurrentUser currentUser = (CurrentUser) principalCollection.getPrimaryPrincipal();
        log.debug("Authorization {}", currentUser);
        SimpleAuthorizationInfo simpleAuthorizationInfo = new SimpleAuthorizationInfo();
        // Permissions come only from the principal built during authentication; no other source is
        // consulted here.
        simpleAuthorizationInfo.addStringPermissions(currentUser.getPermissions());
        return simpleAuthorizationInfo;
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        // Shiro asks this before authenticating, and this realm skips any other token type.
        return token instanceof JwtAuthenticationToken;
    }

    public JwtAuthorizingRealm() {
    }

    public JwtAuthorizingRealm(final TokenChecker tokenChecker) {
        this.tokenChecker = tokenChecker;
    }
}
