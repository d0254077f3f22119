/*
 * Issues and checks JWT login tokens on top of JwtComponent, and can keep server-side state in
 * Redis. With stateful on, each issued token gets a Redis key built from prefix, user type, user
 * id and the token's jti, and the key holds the user id. Parsing then requires that key to exist
 * with a matching value, so deleteToken and kickUser revoke tokens by deleting keys. The renew and
 * kick flags act only in stateful mode.
 */
package com.zalriza.boot.component;

import com.zalriza.boot.bean.CurrentUser;
import com.zalriza.boot.bean.JwtCreateResult;
import com.zalriza.boot.bean.JwtParseResult;
import com.zalriza.boot.bean.JwtUser;
import com.zalriza.boot.constant.ErrorEnum;
import com.zalriza.boot.constant.HttpConstants;
import com.zalriza.boot.exception.TokenExpiredException;
import com.zalriza.boot.util.JsonUtil;

import io.jsonwebtoken.Claims;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class TokenComponent {

    private static final Logger log = LoggerFactory.getLogger(TokenComponent.class);

    @Autowired
    private JwtComponent jwtComponent;

    /**
     * Optional bean, but the stateful paths use it without a null check, so stateful mode needs
     * Redis configured.
     */
    @Autowired(required = false)
    private StringRedisTemplate redisTemplate;

    @Value("${stack.token.stateful:false}")
    private boolean stateful;

    @Value("${stack.token.prefix:Token_}")
    private String prefix;

    @Value("${stack.token.renew:false}")
    private boolean renew; // 开启有状态token才有意义

    @Value("${stack.token.kick:false}")
    private boolean kick; // 开启有状态token才有意义

    public String generateJwtToken(JwtUser jwtUser) {
        JwtCreateResult jwtCreateResult = generateJwtResult(jwtUser);
        return jwtCreateResult.getToken();
    }

    public JwtCreateResult generateJwtResult(JwtUser jwtUser) {
        // With stateful and renew both on, create is called with an extra 0L argument. Otherwise
        // the one-argument form is used.
        JwtCreateResult jwtCreateResult = this.stateful && this.renew ? jwtComponent.create(jwtUser, 0L)
                : jwtComponent.create(jwtUser);

        if (stateful) {
            // The kick runs before the new key is stored, so the user's earlier tokens are deleted
            // while the one being issued survives.
            if (kick) {
                kickUser(jwtUser);
            }

            // With prefix Token_, type 1, id 42 and jti abc, the key is Token_1_42_abc. It is
            // stored with value 42 for getTtlDays days.
            redisTemplate.opsForValue().set(buildRedisKey(jwtUser, jwtCreateResult.getJti()), jwtUser.getId().toString(),
                    jwtComponent.getTtlDays(), TimeUnit.DAYS);
        }

        return jwtCreateResult;
    }

    public JwtParseResult parseJwtToken(String token) {
        String tokenPrefix = HttpConstants.TOKEN_PREFIX;
        // Strips HttpConstants.TOKEN_PREFIX when present, so both raw and prefixed header values
        // are accepted.
        String actualToken = token.startsWith(tokenPrefix) ? token.substring(tokenPrefix.length())
                : token;
        Claims claims = jwtComponent.parse(actualToken);
        // The JWT subject carries the JwtUser serialized as JSON.
        JwtUser jwtUser = JsonUtil.readValue(claims.getSubject(), JwtUser.class);

        JwtParseResult jwtParseResult = new JwtParseResult(claims.getId(), jwtUser);

        if (stateful) {
            String redisKey = buildRedisKey(jwtUser, claims.getId());
            String jwtUserId = redisTemplate.opsForValue().get(redisKey);
            // A missing key (null) or a different id both fail here. An expired or revoked
            // stateful token is reported as an AuthenticationException wrapping
            // TokenExpiredException.
            if (!Objects.equals(jwtUser.getId().toString(), jwtUserId)) {
                throw new AuthenticationException(ErrorEnum.TOKEN_EXPIRED.getErrMsg(), new TokenExpiredException());
            }

            if (renew) {
                // Gives a sliding expiry: each successful parse resets the key's TTL to the full
                // number of days.
                redisTemplate.expire(redisKey, jwtComponent.getTtlDays(), TimeUnit.DAYS);
            }
        }

        return jwtParseResult;
    }

    public void kickUser(JwtUser jwtUser) {
        if (stateful) {
            // Matches every token key of this user with the pattern prefix type_id_*, for example
            // Token_1_42_*.
            Set<String> keys = redisTemplate.keys(buildRedisKey(jwtUser) + "_*");
            if (CollectionUtils.isNotEmpty(keys)) {
                redisTemplate.delete(keys);
            }
        }
    }

    public void deleteToken(CurrentUser currentUser) {
        if (stateful) {
            // Rebuilds a JwtUser from the CurrentUser so that buildRedisKey yields the same key as
            // at issuance.
            JwtUser jwtUser = new JwtUser(currentUser.getId(), currentUser.getType(), currentUser.getName());
            String redisKey = buildRedisKey(jwtUser, currentUser.getJti());
            redisTemplate.delete(redisKey);
        }
    }

    private String buildRedisKey(JwtUser jwtUser, String jti) {
        return buildRedisKey(jwtUser) + "_" + jti;
    }

    private String buildRedisKey(JwtUser jwtUser) {
        return prefix + jwtUser.getType().toString() + "_" + jwtUser.getId().toString();
    }

    /**
     * Produces the same string as buildRedisKey(jwtUser, jti), but built from a CurrentUser.
     */
    public String getRedisKey(CurrentUser currentUser) {
        return prefix + currentUser.getType().toString() + "_" + currentUser.getId().toString()
                + "_" + currentUser.getJti();
    }

    public String getPrefix() {
        return prefix;
    }

}
