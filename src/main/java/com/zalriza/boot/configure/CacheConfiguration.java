/*
 * Sets up Spring caching with a fixed set of named caches, each with its own expiry, backed by
 * Redis when a `spring.redis.host` property is set and by in-process Caffeine caches otherwise.
 * Both cache managers are built from the same name list, and `buildDuration` maps each name to one
 * time-to-live. The same value feeds the Redis entry TTL and the Caffeine expire-after-write. Each
 * named cache is also published as its own `Cache` bean, resolved through `findCache`, so callers
 * can inject a cache directly rather than going through a manager. The cache name strings must
 * match across every list here and in `buildDuration`.
 */
package com.zalriza.boot.configure;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.zalriza.boot.constant.CacheConstants;
import com.zalriza.boot.util.SpringContextUtil;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;

@Configuration
@EnableCaching
public class CacheConfiguration extends CachingConfigurerSupport {

    /**
     * Only created when a Redis host is configured. It returns a template typed by the caller's
     * generic parameter, storing plain string keys and JSON values for both top-level values and
     * hash fields.
     */
    @Bean
    @ConditionalOnProperty(prefix = "spring.redis", name = "host")
    public <T> RedisTemplate<String, T> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<String, T> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);

        // String keys keep entries readable and addressable from other Redis clients. JSON values
        // avoid Java serialization, so stored classes need not implement `Serializable`.
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setValueSerializer(RedisSerializer.json());

        redisTemplate.setHashKeySerializer(RedisSerializer.string());
        redisTemplate.setHashValueSerializer(RedisSerializer.json());

        // Initializes the template after the serializers are set, so the settings above are in
        // force before the template is handed out.
        redisTemplate.afterPropertiesSet();

        return redisTemplate;
    }

    @Bean
    @Primary
    @DependsOn("springContextUtil")
    @ConditionalOnProperty(prefix = "spring.redis", name = "host")
    public CacheManager redisCacheManager(RedisConnectionFactory redisConnectionFactory) {
        // The non-locking writer issues commands directly without a cache-wide lock key, so
        // concurrent puts to the same key are not serialized against each other.
        RedisCacheWriter redisCacheWriter = RedisCacheWriter.nonLockingRedisCacheWriter(redisConnectionFactory);
        // Applies to any cache name not listed below, for example a name created on the fly by an
        // annotation, which gets `DEFAULT_MINUTES` as its TTL.
        RedisCacheConfiguration defaultCacheConfiguration = buildRedisCacheConfiguration(Duration.ofMinutes(CacheConstants.DEFAULT_MINUTES));
        Map<String, RedisCacheConfiguration> initialCacheConfigurations = new HashMap<>();

        // Each entry gets its own configuration whose TTL comes from the name. For example,
        // "cacheOneHour" maps to 1 hour, so Redis expires each key one hour after it is written.
        initialCacheConfigurations.put("cacheThirtySeconds", buildRedisCacheConfiguration(buildDuration("cacheThirtySeconds")));
        initialCacheConfigurations.put("cacheOneMinute", buildRedisCacheConfiguration(buildDuration("cacheOneMinute")));
        initialCacheConfigurations.put("cacheFiveMinutes", buildRedisCacheConfiguration(buildDuration("cacheFiveMinutes")));
        initialCacheConfigurations.put("cacheTenMinutes", buildRedisCacheConfiguration(buildDuration("cacheTenMinutes")));
        initialCacheConfigurations.put("cacheFifteenMinutes", buildRedisCacheConfiguration(buildDuration("cacheFifteenMinutes")));
        initialCacheConfigurations.put("cacheThirtyMinutes", buildRedisCacheConfiguration(buildDuration("cacheThirtyMinutes")));
        initialCacheConfigurations.put("cacheOneHour", buildRedisCacheConfiguration(buildDuration("cacheOneHour")));
        initialCacheConfigurations.put("cacheSixHours", buildRedisCacheConfiguration(buildDuration("cacheSixHours")));
        initialCacheConfigurations.put("cacheTwelveHours", buildRedisCacheConfiguration(buildDuration("cacheTwelveHours")));
        initialCacheConfigurations.put("cacheOneDay", buildRedisCacheConfiguration(buildDuration("cacheOneDay")));
        initialCacheConfigurations.put("cacheThreeDays", buildRedisCacheConfiguration(buildDuration("cacheThreeDays")));
        initialCacheConfigurations.put("cacheSevenDays", buildRedisCacheConfiguration(buildDuration("cacheSevenDays")));
        initialCacheConfigurations.put("cacheFourteenDays", buildRedisCacheConfiguration(buildDuration("cacheFourteenDays")));
        initialCacheConfigurations.put("cacheOneMonth", buildRedisCacheConfiguration(buildDuration("cacheOneMonth")));
        initialCacheConfigurations.put("cacheThreeMonths", buildRedisCacheConfiguration(buildDuration("cacheThreeMonths")));
        initialCacheConfigurations.put("cacheSixMonths", buildRedisCacheConfiguration(buildDuration("cacheSixMonths")));
        initialCacheConfigurations.put("cacheOneYear", buildRedisCacheConfiguration(buildDuration("cacheOneYear")));

        return new RedisCacheManager(redisCacheWriter, defaultCacheConfiguration, initialCacheConfigurations);
    }

    @Bean
    @DependsOn("springContextUtil")
    public CacheManager caffeineCacheManager() {
        CaffeineCacheManager caffeineCacheManager = new CaffeineCacheManager();
        // Each call registers a pre-built cache under a fixed name, with expiry taken from
        // `buildDuration`, mirroring the Redis list above.
        initCaffeineCache(caffeineCacheManager, "cacheThirtySeconds");
        initCaffeineCache(caffeineCacheManager, "cacheOneMinute");
        initCaffeineCache(caffeineCacheManager, "cacheFiveMinutes");
        initCaffeineCache(caffeineCacheManager, "cacheTenMinutes");
        initCaffeineCache(caffeineCacheManager, "cacheFifteenMinutes");
        initCaffeineCache(caffeineCacheManager, "cacheThirtyMinutes");
        initCaffeineCache(caffeineCacheManager, "cacheOneHour");
        initCaffeineCache(caffeineCacheManager, "cacheSixHours");
        initCaffeineCache(caffeineCacheManager, "cacheTwelveHours");
        initCaffeineCache(caffeineCacheManager, "cacheOneDay");
        initCaffeineCache(caffeineCacheManager, "cacheThreeDays");
        initCaffeineCache(caffeineCacheManager, "cacheSevenDays");
        initCaffeineCache(caffeineCacheManager, "cacheFourteenDays");
        initCaffeineCache(caffeineCacheManager, "cacheOneMonth");
        initCaffeineCache(caffeineCacheManager, "cacheThreeMonths");
        initCaffeineCache(caffeineCacheManager, "cacheSixMonths");
        initCaffeineCache(caffeineCacheManager, "cacheOneYear");

        // Sets the builder used only for names that were not registered above. Custom caches keep
        // their own builders, so calling this after the registrations does not reset their expiry.
        caffeineCacheManager.setCaffeine(buildCaffeine(Duration.ofMinutes(CacheConstants.DEFAULT_MINUTES)));
        return caffeineCacheManager;
    }

    /**
     * Exposes the named cache as an injectable bean. The same pattern repeats for every name
     * below, each delegating to `findCache`, so the instance comes from whichever manager is
     * active.
     */
    @Bean(name = "cacheThirtySeconds")
    public Cache cacheThirtySeconds() {
        return findCache("cacheThirtySeconds");
    }

    @Bean(name = "cacheOneMinute")
    public Cache cacheOneMinute() {
        return findCache("cacheOneMinute");
    }

    @Bean(name = "cacheFiveMinutes")
    public Cache cacheFiveMinutes() {
        return findCache("cacheFiveMinutes");
    }

    @Bean(name = "cacheTenMinutes")
    public Cache cacheTenMinutes() {
        return findCache("cacheTenMinutes");
    }

    @Bean(name = "cacheFifteenMinutes")
    public Cache cacheFifteenMinutes() {
        return findCache("cacheFifteenMinutes");
    }

    @Bean(name = "cacheThirtyMinutes")
    public Cache cacheThirtyMinutes() {
        return findCache("cacheThirtyMinutes");
    }

    @Bean(name = "cacheOneHour")
    public Cache cacheOneHour() {
        return findCache("cacheOneHour");
    }

    @Bean(name = "cacheSixHours")
    public Cache cacheSixHours() {
        return findCache("cacheSixHours");
    }

    @Bean(name = "cacheTwelveHours")
    public Cache cacheTwelveHours() {
        return findCache("cacheTwelveHours");
    }

    @Bean(name = "cacheOneDay")
    public Cache cacheOneDay() {
        return findCache("cacheOneDay");
    }

    @Bean(name = "cacheThreeDays")
    public Cache cacheThreeDays() {
        return findCache("cacheThreeDays");
    }

    @Bean(name = "cacheSevenDays")
    public Cache cacheSevenDays() {
        return findCache("cacheSevenDays");
    }

    @Bean(name = "cacheFourteenDays")
    public Cache cacheFourteenDays() {
        return findCache("cacheFourteenDays");
    }

    @Bean(name = "cacheOneMonth")
    public Cache cacheOneMonth() {
        return findCache("cacheOneMonth");
    }

    @Bean(name = "cacheThreeMonths")
    public Cache cacheThreeMonths() {
        return findCache("cacheThreeMonths");
    }

    @Bean(name = "cacheSixMonths")
    public Cache cacheSixMonths() {
        return findCache("cacheSixMonths");
    }

    @Bean(name = "cacheOneYear")
    public Cache cacheOneYear() {
        return findCache("cacheOneYear");
    }

    /**
     * Looks managers up by bean name through the static context helper instead of by type. This
     * lets it choose Redis explicitly even though both beans have the `CacheManager` type.
     */
    private Cache findCache(String cacheName) {
        CacheManager cacheManager = null;
        // The Redis manager bean exists only when the host property is present, so checking for it
        // decides the backend. If it is absent, control falls through to Caffeine.
        if (SpringContextUtil.containsBean("redisCacheManager")) {
            cacheManager = (CacheManager) SpringContextUtil.getBean("redisCacheManager");
        } else {
            cacheManager = (CacheManager) SpringContextUtil.getBean("caffeineCacheManager");
        }

        // The names passed here are all registered in both managers, so the lookup hits a
        // pre-configured cache rather than one created with default settings.
        return cacheManager.getCache(cacheName);
    }

    /**
     * `buildCaffeine` returns a builder, and `build()` turns it into the concrete cache that
     * `registerCustomCache` requires.
     */
    private void initCaffeineCache(CaffeineCacheManager caffeineCacheManager, String cacheName) {
        caffeineCacheManager.registerCustomCache(cacheName, buildCaffeine(buildDuration(cacheName)).build());
    }

    /**
     * A single mapping from cache name to time-to-live, shared by the Redis and Caffeine setups so
     * both backends expire entries identically. Any name not matched gets `DEFAULT_MINUTES`.
     */
    private Duration buildDuration(String cacheName) {
        Duration duration = null;

        if (cacheName.equals("cacheThirtySeconds")) {
            duration = Duration.ofSeconds(30);
        } else if (cacheName.equals("cacheOneMinute")) {
            duration = Duration.ofMinutes(1);
        } else if (cacheName.equals("cacheFiveMinutes")) {
            duration = Duration.ofMinutes(5);
        } else if (cacheName.equals("cacheTenMinutes")) {
            duration = Duration.ofMinutes(10);
        } else if (cacheName.equals("cacheFifteenMinutes")) {
            duration = Duration.ofMinutes(15);
        } else if (cacheName.equals("cacheThirtyMinutes")) {
            duration = Duration.ofMinutes(30);
        } else if (cacheName.equals("cacheOneHour")) {
            duration = Duration.ofHours(1);
        } else if (cacheName.equals("cacheSixHours")) {
            duration = Duration.ofHours(6);
        } else if (cacheName.equals("cacheTwelveHours")) {
            duration = Duration.ofHours(12);
        } else if (cacheName.equals("cacheOneDay")) {
            duration = Duration.ofDays(1);
        } else if (cacheName.equals("cacheThreeDays")) {
            duration = Duration.ofDays(3);
        } else if (cacheName.equals("cacheSevenDays")) {
            duration = Duration.ofDays(7);
        } else if (cacheName.equals("cacheFourteenDays")) {
            duration = Duration.ofDays(14);
        } else if (cacheName.equals("cacheOneMonth")) {
            // Months and years are fixed day counts: 30 days for a month, 90 for three months, 180
            // for six months and 365 for a year, with no calendar awareness.
            duration = Duration.ofDays(30);
        } else if (cacheName.equals("cacheThreeMonths")) {
            duration = Duration.ofDays(90);
        } else if (cacheName.equals("cacheSixMonths")) {
            duration = Duration.ofDays(180);
        } else if (cacheName.equals("cacheOneYear")) {
            duration = Duration.ofDays(365);
        } else {
            // Reached for names outside the list. Because the comparisons are exact and
            // case-sensitive, a misspelled name also falls through to this default.
            duration = Duration.ofMinutes(CacheConstants.DEFAULT_MINUTES);
        }

        return duration;
    }

    /**
     * Starts from Spring Data Redis defaults, which keep their key handling, including the
     * cache-name prefix on keys. Only the TTL and JSON value serialization are replaced, matching
     * the template's value format.
     */
    private RedisCacheConfiguration buildRedisCacheConfiguration(Duration ttl) {
        return RedisCacheConfiguration.defaultCacheConfig()
                .entryTtl(ttl)
                .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(RedisSerializer.json()));
    }

    /**
     * Returns an unbuilt builder so it can serve both as a per-name cache, via `build()`, and as
     * the manager's default spec, via `setCaffeine`.
     */
    private Caffeine buildCaffeine(Duration ttl) {
        // Starts with room for 100 entries and evicts once a cache holds more than 100,000,000.
        // Expiry counts from the last write, so reads do not extend an entry's life.
        return Caffeine.newBuilder()
                .initialCapacity(100)
                .maximumSize(100000000L)
                .expireAfterWrite(ttl);
    }

}
