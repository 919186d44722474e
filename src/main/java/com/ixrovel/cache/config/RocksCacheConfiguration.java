/*
 * Picks the single RocksCache implementation at startup from the rocks.cache properties.
 * Everything here is active only when rocks.cache.enabled is true or unset. The nested
 * CaffeineConfig applies when rocks.cache.type is caffeine or unset. RedisConfig applies only when
 * the type is redis and StringRedisTemplate is on the classpath, so any other type value registers
 * no RocksCache from this class. Both bean methods back off when a RocksCache bean is already
 * defined.
 */
package com.ixrovel.cache.config;

import com.ixrovel.cache.core.RocksCache;
import com.ixrovel.cache.impl.CaffeineCacheImpl;
import com.ixrovel.cache.impl.RedisCacheImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * rocks-cache 自动装配配置。
 * <p>
 * 注册条件：{@code rocks.cache.enabled=true}（默认开启）。
 * <p>
 * 默认创建 CaffeineCacheImpl（type=caffeine，无需额外依赖）。
 * 若业务接入方引入了 spring-boot-starter-data-redis 并配置 type=redis，
 * 则切换为 RedisCacheImpl。
 * <p>
 * 注意：@ConditionalOnMissingBean(RocksCache) 保证业务接入方自定义的 RocksCache bean 优先。
 *
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "rocks.cache", name = "enabled",
        havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(RocksCacheProperties.class)
public class RocksCacheConfiguration {

    /**
     * Static nested config classes can reach this private static logger, so both cache branches
     * log through it.
     */
    private static final Logger log = LoggerFactory.getLogger(RocksCacheConfiguration.class);

    // ================================================================
    // Caffeine 本地缓存（type=caffeine，默认，无需额外依赖）
    // ================================================================

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "rocks.cache", name = "type",
            havingValue = "caffeine", matchIfMissing = true)
    static class CaffeineConfig {

        /**
         * Builds the local cache from the same bound properties that the log line reports, so the
         * logged values are the effective size and expiry.
         */
        @Bean
        @ConditionalOnMissingBean(RocksCache.class)
        public RocksCache caffeineCache(RocksCacheProperties properties) {
            // With the defaults shown in CaffeineCacheImpl's docs, this logs maxSize=10000 and
            // expireAfterWrite=300s.
            log.info("缓存类型：Caffeine 本地缓存（maxSize={}, expireAfterWrite={}s）",
                    properties.getCaffeine().getMaximumSize(),
                    properties.getCaffeine().getExpireAfterWrite());
            return new CaffeineCacheImpl(properties);
        }
    }

    // ================================================================
    // Redis 远程缓存（type=redis，需引入 spring-boot-starter-data-redis）
    // ================================================================

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "rocks.cache", name = "type", havingValue = "redis")
    @ConditionalOnClass(StringRedisTemplate.class)
    static class RedisConfig {

        /**
         * Only the template is passed in, so the rocks.cache.caffeine size and expiry settings
         * have no effect on the Redis implementation.
         */
        @Bean
        @ConditionalOnMissingBean(RocksCache.class)
        public RocksCache redisCache(StringRedisTemplate stringRedisTemplate) {
            log.info("缓存类型：Redis 远程缓存");
            return new RedisCacheImpl(stringRedisTemplate);
        }
    }
}
