/*
 * Registers Spring cache managers for annotation-driven caching. The Caffeine manager has no
 * condition of its own and is marked primary, so any unqualified CacheManager injection receives
 * it. The Redis manager is added only when Redis classes are present and spring.cache.type is
 * redis or composite. The composite manager is added only for type composite, and it wraps the
 * Caffeine and Redis managers, so both conditions hold whenever it is built.
 */
package com.ixrovel.cache.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.cache.support.CompositeCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * 缓存统一配置类
 * <p>
 * 提供两种缓存 CacheManager 实现：
 * <ul>
 *   <li>CaffeineCacheManager：本地高性能缓存，适用于热点数据、低延迟场景</li>
 *   <li>RedisCacheManager：分布式缓存，适用于多实例共享场景</li>
 * </ul>
 * 优先启用 Caffeine（@Primary），手动使用 Redis 时通过 @Qualifier("redisCacheManager") 注入。
 * 也可通过 CompositeCacheManager 组合使用。
 *
 */
@Configuration
@EnableCaching
@EnableConfigurationProperties(RocksCacheProperties.class)
public class CacheConfig {

    private static final Logger log = LoggerFactory.getLogger(CacheConfig.class);

    /**
     * 本地 Caffeine 缓存管理器（主要缓存）
     * <p>
     * 读取配置：
     * <pre>
     * # 最大容量
     * rocks.cache.caffeine.maximum-size=500000
     * # 写入后多少秒过期
     * rocks.cache.caffeine.expire-after-write=600
     * </pre>
     */
    @Bean
    @Primary
    public CacheManager caffeineCacheManager(RocksCacheProperties properties) {
        // Each cache name asked of this manager gets its own Caffeine cache built from the spec
        // below, so the size limit and expiry apply per named cache.
        CaffeineCacheManager manager = new CaffeineCacheManager();
        // Expiry counts from the last write, not the last read: with expire-after-write=600, an
        // entry written at t=0 is gone at t=600s even if it was read at t=599s.
        manager.setCaffeine(Caffeine.newBuilder()
                .maximumSize(properties.getCaffeine().getMaximumSize())
                .expireAfterWrite(Duration.ofSeconds(properties.getCaffeine().getExpireAfterWrite())));
        // Matches the Redis defaults below, which also refuse null values, so both tiers treat
        // null the same way.
        manager.setAllowNullValues(false);
        log.info("Caffeine CacheManager 初始化完成");
        return manager;
    }

    /**
     * Redis 远程缓存管理器
     * <p>
     * 默认 TTL 为 1 小时，不缓存 null 值。
     * 单独使用：@Qualifier("redisCacheManager")。
     * <p>
     * 使用条件：spring.cache.type=redis 或 composite
     */
    @Bean
    @ConditionalOnClass(RedisConnectionFactory.class)
    @ConditionalOnExpression("'${spring.cache.type:}' matches 'redis|composite'")
    public CacheManager redisCacheManager(RedisConnectionFactory connectionFactory) {
        // Keys are stored as plain strings. Values are stored as JSON that carries type
        // information, so they can be read back as their original class. The one-hour TTL applies
        // to every Redis cache that is built from these defaults.
        RedisCacheConfiguration config = RedisCacheConfiguration.defaultCacheConfig()
                .entryTtl(Duration.ofHours(1))
                .serializeKeysWith(RedisSerializationContext.SerializationPair
                        .fromSerializer(new StringRedisSerializer()))
                .serializeValuesWith(RedisSerializationContext.SerializationPair
                        .fromSerializer(new GenericJackson2JsonRedisSerializer()))
                .disableCachingNullValues();
        // Only defaults are supplied, so Redis caches are created on demand for each requested
        // name.
        RedisCacheManager manager = RedisCacheManager.builder(connectionFactory)
                .cacheDefaults(config)
                .build();
        log.info("Redis CacheManager 初始化完成");
        return manager;
    }

    /**
     * 组合缓存管理器：Caffeine → Redis
     * <p>
     * 按 Caffeine、Redis 的顺序，返回首个能提供该名称缓存的管理器中的缓存。
     * <p>
     * 使用条件：spring.cache.type=composite
     */
    @Bean
    @ConditionalOnClass(RedisConnectionFactory.class)
    @ConditionalOnProperty(prefix = "spring.cache", name = "type", havingValue = "composite")
    public CacheManager compositeCacheManager(
            CacheManager caffeineCacheManager,
            @Qualifier("redisCacheManager") CacheManager redisCacheManager) {
        // The argument order sets the lookup order: a cache name is asked of the Caffeine manager
        // first, then of Redis.
        CompositeCacheManager composite = new CompositeCacheManager(
                caffeineCacheManager, redisCacheManager);
        // With fallback off, a name that neither delegate provides yields null instead of a no-op
        // cache that would silently skip caching.
        composite.setFallbackToNoOpCache(false);
        log.info("CompositeCacheManager 初始化完成（Caffeine → Redis）");
        return composite;
    }
}
