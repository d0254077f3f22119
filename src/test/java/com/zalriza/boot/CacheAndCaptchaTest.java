/*
 * Checks that the named caches come from Redis in the shared web context and from Caffeine in a
 * bare context without a Redis host, each with its configured expiry, and that the captcha
 * component yields an id, a code from the chosen alphabet and an image of the requested width.
 */
package com.zalriza.boot;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalriza.boot.bean.Captcha;
import com.zalriza.boot.component.CaptchaComponent;
import com.zalriza.boot.configure.CacheConfiguration;
import com.zalriza.boot.constant.CacheConstants;
import com.zalriza.boot.util.SpringContextUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.cache.RedisCache;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The named caches (Redis, as the test settings name a Redis host; Caffeine without one) and the captcha.
 */
@StackTestBeans.WebContext
class CacheAndCaptchaTest {

    /**
     * Expected expiry per cache name; ONE_MINUTE is absent and only takes part in the put and get
     * round trip.
     */
    private static final Map<String, Duration> LIFETIMES = Map.of(CacheConstants.THIRTY_SECONDS, Duration.ofSeconds(30),
            CacheConstants.ONE_HOUR, Duration.ofHours(1), CacheConstants.THREE_MONTHS, Duration.ofDays(90),
            CacheConstants.ONE_YEAR, Duration.ofDays(365));

    @Autowired
    private ApplicationContext context;

    @Autowired
    private CaptchaComponent captchaComponent;

    @Test
    void namedCachesComeFromRedisWithTheirLifetimes() {
        assertThat(context.getBean(CacheManager.class)).isInstanceOf(RedisCacheManager.class);
        // Each cache is a bean under its own name, so the lookup also checks the bean type.
        LIFETIMES.forEach((name, lifetime) ->
                assertThat(context.getBean(name, RedisCache.class).getCacheConfiguration().getTtl()).isEqualTo(lifetime));
        Cache cache = context.getBean(CacheConstants.ONE_MINUTE, Cache.class);
        cache.put("key", "value");
        assertThat(cache.get("key", String.class)).isEqualTo("value");
        // Evicted so the key does not stay in Redis after the test.
        cache.evict("key");
    }

    @Test
    void namedCachesComeFromCaffeineWithoutRedisHost() {
        // The runner's context registers SpringContextUtil, which replaces the static context the
        // shared web context set; it is saved here and put back in finally.
        Object shared = ReflectionTestUtils.getField(SpringContextUtil.class, "applicationContext");
        try {
            new ApplicationContextRunner().withUserConfiguration(SpringContextUtil.class, CacheConfiguration.class).run(caffeine -> {
                assertThat(caffeine).doesNotHaveBean("redisCacheManager");
                // expireAfterWrite() returns an Optional, so get() also fails the test when a
                // cache has no write expiry.
                LIFETIMES.forEach((name, lifetime) -> assertThat(caffeine.getBean(name, CaffeineCache.class).getNativeCache()
                        .policy().expireAfterWrite().get().getExpiresAfter()).isEqualTo(lifetime));
            });
        } finally {
            ReflectionTestUtils.setField(SpringContextUtil.class, "applicationContext", shared);
        }
    }

    @Test
    void captchaGivesIdCodeOfTheAlphabetAndPng() throws Exception {
        Captcha captcha = captchaComponent.createRandomLineCaptcha(120, 40, CaptchaComponent.LETTER_GENERATOR);
        // The id is 32 lowercase hex digits, and the letter generator gives a four-letter
        // lowercase code.
        assertThat(captcha.getCaptchaId()).matches("[0-9a-f]{32}");
        assertThat(captcha.getCaptchaCode()).matches("[a-z]{4}");
        assertThat(captcha.getImageBase64()).startsWith("data:image/png;base64,");
        // The image is the base64 after the data URL's comma; decoding and reading it proves a
        // real image 120 pixels wide.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                Base64.getDecoder().decode(StringUtils.substringAfter(captcha.getImageBase64(), ","))));
        assertThat(image.getWidth()).isEqualTo(120);
        // Leaving the generator out or passing null both give four digits.
        assertThat(captchaComponent.createRandomLineCaptcha(120, 40).getCaptchaCode()).matches("[0-9]{4}");
        assertThat(captchaComponent.createRandomLineCaptcha(120, 40, null).getCaptchaCode()).matches("[0-9]{4}");
    }
}
