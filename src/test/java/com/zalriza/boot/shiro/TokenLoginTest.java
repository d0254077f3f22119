/*
 * Tests JWT issue and parsing, Redis-backed stateful tokens, and login through a request header.
 * The first test drives JwtComponent directly. Its default tokens hold the user as JSON in the
 * subject, a fixed issuer and a seven-day life. Tokens signed with another secret, given a tiny
 * life, or malformed are refused. The second test drives TokenComponent, whose tokens have no exp
 * and live as Redis keys per user type, id and token id; it checks renewal, replacement on a new
 * login, deletion and kicking. The third sends requests through the inherited me helper and reads
 * back the user and tenant each endpoint reports.
 */
package com.zalriza.boot.shiro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.zalriza.boot.TokenTenantTestBase;
import com.zalriza.boot.bean.CurrentUser;
import com.zalriza.boot.bean.JwtParseResult;
import com.zalriza.boot.bean.JwtUser;
import com.zalriza.boot.component.JwtComponent;
import com.zalriza.boot.component.TokenComponent;
import com.zalriza.boot.constant.ErrorEnum;
import com.zalriza.boot.exception.TokenExpiredException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.shiro.authc.AuthenticationException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

class TokenLoginTest extends TokenTenantTestBase {

    @Autowired
    private JwtComponent jwtComponent;
    @Autowired
    private TokenComponent tokenComponent;
    @Autowired
    private StringRedisTemplate redis;

    @Test
    void jwtIssuedParsedAndRefused() throws Exception {
        String token = jwtComponent.create(new JwtUser(1L, 1, "alice")).getToken();
        Claims claims = jwtComponent.parse(token);
        assertThat(claims.getSubject()).isEqualTo("{\"id\":1,\"type\":1,\"name\":\"alice\"}");
        assertThat(claims.getIssuer()).isEqualTo("issuer.example");
        // Seconds from issue to expiry: 7 * 86400 = 604800, a seven-day default life.
        assertThat(claims.getExpiration().getTime() / 1000 - claims.getIssuedAt().getTime() / 1000).isEqualTo(7 * 86400);
        // own claims and secret: the standard claims are kept beside them; another secret does not verify it
        Map<String, Object> role = new HashMap<>();
        role.put("role", "admin");
        // The token is signed with a secret of its own; the last argument is a life in the same
        // unit as the 1L used below.
        String foreign = jwtComponent.create("s", "another-secret", role, 60000L).getToken();
        Claims foreignClaims = jwtComponent.parse(foreign, "another-secret");
        assertThat(foreignClaims.get("role")).isEqualTo("admin");
        assertThat(foreignClaims.getId()).isNotBlank();
        assertThat(foreignClaims.getSubject()).isEqualTo("s");
        assertThatThrownBy(() -> jwtComponent.parse(foreign)).isInstanceOf(SignatureException.class);
        String expired = jwtComponent.create(new JwtUser(1L, 1, "alice"), 1L).getToken();
        // The short sleep outlasts the token's one-unit life, so parse sees it expired.
        Thread.sleep(5);
        assertThatThrownBy(() -> jwtComponent.parse(expired)).isInstanceOf(ExpiredJwtException.class);
        assertThatThrownBy(() -> jwtComponent.parse("not.a.jwt")).isInstanceOf(MalformedJwtException.class);
    }

    @Test
    void statefulTokensLiveInRedis() {
        // Both users share type 9 but differ in id, so a kick of one can be seen not to touch the
        // other.
        JwtUser bob = new JwtUser(4L, 9, "bob"), carol = new JwtUser(42L, 9, "carol");
        String first = tokenComponent.generateJwtToken(bob);
        String carolToken = tokenComponent.generateJwtToken(carol);
        JwtParseResult parsed = tokenComponent.parseJwtToken(first);
        assertThat(parsed.getJwtUser()).isEqualTo(bob);
        // Only the token id, id, type and name are filled; getRedisKey builds its key from type,
        // id and token id, so type 9 and id 4 give TestToken_9_4_ followed by the jti.
        CurrentUser current = new CurrentUser(parsed.getJti(), 4L, 9, "bob", null, null, null);
        String key = tokenComponent.getRedisKey(current);
        assertThat(key).isEqualTo("TestToken_9_4_" + parsed.getJti());
        // The Redis value is the user id as a string.
        assertThat(redis.opsForValue().get(key)).isEqualTo("4");
        // renew: the token carries no exp, and each parse sets the key's life back to ttlDays
        assertThat(jwtComponent.parse(first).getExpiration()).isNull();
        // The key's life is cut to 60 seconds, so that a value above 24 * 6 = 144 hours afterwards
        // can only come from the parse below.
        redis.expire(key, 60, TimeUnit.SECONDS);
        tokenComponent.parseJwtToken(first);
        assertThat(redis.getExpire(key, TimeUnit.HOURS)).isGreaterThan(24 * 6);
        // kick: a new login of bob ends his older token, not carol's (user 42)
        String second = tokenComponent.generateJwtToken(bob);
        assertEnded(first);
        // Parsing carol's token after bob's second login shows that it still lives.
        tokenComponent.parseJwtToken(carolToken);
        // The same CurrentUser is pointed at the second token's jti, so deleteToken removes that
        // token's key.
        current.setJti(tokenComponent.parseJwtToken(second).getJti());
        tokenComponent.deleteToken(current);
        assertEnded(second);
        // kickUser ends carol's remaining token.
        tokenComponent.kickUser(carol);
        assertEnded(carolToken);
    }

    /**
     * An ended token comes out of parseJwtToken as a Shiro AuthenticationException whose cause is
     * TokenExpiredException.
     */
    private void assertEnded(String token) {
        assertThatThrownBy(() -> tokenComponent.parseJwtToken(token)).isInstanceOf(AuthenticationException.class)
                .hasCauseInstanceOf(TokenExpiredException.class);
    }

    @Test
    void headerTokenLogsIn() throws Exception {
        String alice = tokenComponent.generateJwtToken(new JwtUser(7L, 1, "alice"));
        // Bodies read id:name@tenant, or anonymous@tenant without a login; /open/me is sent with
        // no tenant header.
        me("/open/me", alice, null).andExpect(content().string("7:alice@null"));
        // the login lives on the token alone: no session keeps it past a kick
        assertThat(me("/me", alice, "7").andExpect(content().string("7:alice@7")).andReturn().getRequest().getSession(false)).isNull();
        me("/open/me", null, null).andExpect(content().string("anonymous@null"));
        // the application's TokenChecker refuses it: the request goes on unauthenticated
        String blocked = tokenComponent.generateJwtToken(new JwtUser(8L, 1, "blocked"));
        // User 8's token is well formed and stored, yet the request is treated as anonymous.
        me("/open/me", blocked, null).andExpect(content().string("anonymous@null"));
        // A malformed token raises no error on /me; the request goes on as anonymous with tenant
        // 7.
        me("/me", "not.a.jwt", "7").andExpect(content().string("anonymous@7"));
        // expired: the JWT's exp has passed, or (stateful) its Redis key is gone
        String expired = jwtComponent.create(new JwtUser(7L, 1, "alice"), 1L).getToken();
        Thread.sleep(5);
        // On /me an expired token answers with the TOKEN_EXPIRED error code in the JSON body,
        // while on /open/me it only leaves the request anonymous.
        me("/me", expired, "7").andExpect(jsonPath("$.code").value(ErrorEnum.TOKEN_EXPIRED.getErrCode()));
        me("/open/me", expired, null).andExpect(content().string("anonymous@null"));
        // After the kick, alice's still-unexpired JWT is refused the same way as an expired one.
        tokenComponent.kickUser(new JwtUser(7L, 1, "alice"));
        me("/me", alice, "7").andExpect(jsonPath("$.code").value(ErrorEnum.TOKEN_EXPIRED.getErrCode()));
        // Ends the blocked user's token so its Redis key does not stay behind.
        tokenComponent.kickUser(new JwtUser(8L, 1, "blocked"));
    }
}
