/*
 * Checks FadadaComponent's access token handling, its exec call wrapper and its callback parsing
 * against FadadaStub. The token is cached in Redis under FADADA_ followed by the app id, reused
 * until a refresh is forced, and replaced when the platform refuses it. Without Redis the
 * component still completes calls. Callbacks are verified through their signed headers before the
 * body is turned into a typed event object.
 */
package com.zalriza.boot.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasc.open.api.event.signtask.SignTaskFinishedCallbackDto;
import com.fasc.open.api.v5_1.req.user.GetUserReq;
import com.fasc.open.api.v5_1.res.user.UserRes;
import com.zalriza.boot.exception.FadadaException;
import com.zalriza.stubs.fadada.FadadaStub;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpHeaders;

class FadadaComponentTest extends VendorContext {

    @Autowired
    private FadadaComponent fadada;

    @Autowired
    private StringRedisTemplate redis;

    /**
     * exec hands the current access token to the request; the test relies on exec fetching a new
     * token and retrying when the cached one is refused.
     */
    private static UserRes getUser(FadadaComponent fadada, String clientUserId) {
        return fadada.exec(accessToken -> {
            GetUserReq request = new GetUserReq();
            request.setClientUserId(clientUserId);
            request.setAccessToken(accessToken);
            return fadada.getUserClient().get(request);
        });
    }

    @Test
    void cachesTokenAndRetriesOnceWithANewOne() throws Exception {
        String key = "FADADA_" + fadadaApp[0];
        String token = fadada.getAccessToken();
        assertThat(redis.opsForValue().get(key)).isEqualTo(token);
        // The key's time to live lies within 60 seconds below the stub's EXPIRES_IN.
        assertThat(redis.getExpire(key)).isBetween(FadadaStub.EXPIRES_IN - 60L, (long) FadadaStub.EXPIRES_IN);
        assertThat(fadada.getAccessToken()).isEqualTo(token);
        // Forcing a refresh returns a new token and overwrites the cached one.
        assertThat(fadada.getAccessToken(true)).isNotEqualTo(token).isEqualTo(redis.opsForValue().get(key));

        // the cached token is one the platform no longer accepts
        redis.opsForValue().set(key, "revoked");
        // The call still succeeds with the revoked token cached, and the cache then holds a new
        // token.
        assertThat(getUser(fadada, "u-1").getClientUserId()).isEqualTo("u-1");
        assertThat(redis.opsForValue().get(key)).isNotEqualTo("revoked");

        // A null client user id makes the stub refuse the request, which surfaces as
        // FadadaException carrying the stub's code.
        assertThatThrownBy(() -> getUser(fadada, null)).isInstanceOf(FadadaException.class).extracting("fddCode").isEqualTo("100001");
    }

    @Test
    void worksWithoutRedisAndReportsARefusedToken() {
        // A bare context holding only FadadaComponent and no Redis template; the shared runner is
        // then given a right and a wrong secret in turn.
        ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(FadadaComponent.class)
                .withPropertyValues("stack.fadada.appId=" + fadadaApp[0], "stack.fadada.openCorpId=o", "stack.fadada.clientCorpId=c");
        runner.withPropertyValues("stack.fadada.appSecret=" + fadadaApp[1])
                .run(context -> assertThat(getUser(context.getBean(FadadaComponent.class), "u-2").getClientUserId()).isEqualTo("u-2"));
        // With a wrong secret, the token request fails with FadadaException and code 100003.
        runner.withPropertyValues("stack.fadada.appSecret=wrong")
                .run(context -> assertThatThrownBy(() -> context.getBean(FadadaComponent.class).getAccessToken())
                        .isInstanceOf(FadadaException.class).extracting("fddCode").isEqualTo("100003"));
    }

    @Test
    void checksSignedCallbacks() throws Exception {
        String body = "{\"eventTime\":\"1700000000000\",\"signTaskId\":\"st-1\",\"signTaskStatus\":\"task_finished\"}";
        HttpHeaders headers = new HttpHeaders();
        FadadaStub.get().callback(fadadaApp[0], "sign-task-finished", body).forEach(headers::add);
        // checkSign returns the event type named in the signed headers.
        assertThat(fadada.checkSign(headers, body)).isEqualTo("sign-task-finished");
        assertThat(((SignTaskFinishedCallbackDto) fadada.parseEvent(headers, body)).getSignTaskId()).isEqualTo("st-1");
        // Altering the body after signing breaks the signature.
        assertThatThrownBy(() -> fadada.parseEvent(headers, body.replace("st-1", "st-2"))).hasMessageContaining("签名校验失败");

        HttpHeaders unknown = new HttpHeaders();
        FadadaStub.get().callback(fadadaApp[0], "no-such-event", body).forEach(unknown::add);
        // A validly signed event of an unknown type is refused.
        assertThatThrownBy(() -> fadada.parseEvent(unknown, body)).hasMessageContaining("不支持");
    }
}
