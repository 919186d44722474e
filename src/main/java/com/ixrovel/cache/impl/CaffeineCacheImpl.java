package com.ixrovel.cache.impl;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.ixrovel.cache.config.RocksCacheProperties;
import com.ixrovel.cache.core.RocksCache;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于 Caffeine 的本地缓存实现（无外部依赖，单级缓存）。
 * <p>
 * 配置项（通过 application.yml 注入）：
 * <pre>
 * rocks:
 *   cache:
 *     caffeine:
 *       maximum-size: 10000      # 最大条目数
 *       expire-after-write: 300  # 写入后多少秒过期
 * </pre>
 *
 */
public class CaffeineCacheImpl implements RocksCache {

    private static final Logger log = LoggerFactory.getLogger(CaffeineCacheImpl.class);

    private final Cache<String, Object> cache;

    public CaffeineCacheImpl(RocksCacheProperties properties) {
        RocksCacheProperties.CaffeineConfig cfg = properties.getCaffeine();
        // Size and expiry apply to all entries alike. recordStats is what makes stats() report
        // real counts.
        this.cache = Caffeine.newBuilder()
                .maximumSize(cfg.getMaximumSize())
                .expireAfterWrite(cfg.getExpireAfterWrite(), TimeUnit.SECONDS)
                .recordStats()
                .build();
        log.info("Caffeine 本地缓存初始化：maxSize={}, expireAfterWrite={}s",
                cfg.getMaximumSize(), cfg.getExpireAfterWrite());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        // A stored value of another type is treated as a miss, so callers cannot tell a mismatch
        // from an absent key.
        Object value = cache.getIfPresent(key);
        if (value == null) return null;
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        log.warn("缓存类型不匹配：key={}, expected={}, actual={}", key, type, value.getClass());
        return null;
    }

    @Override
    public void put(String key, Object value) {
        // Caffeine rejects a null key or value with NullPointerException.
        cache.put(key, value);
    }

    /**
     * Caffeine 不支持逐条 TTL，使用创建 Cache 时设置的全局过期时间。
     * 本方法忽略 ttlSeconds 参数，等价于 {@link #put(String, Object)}。
     */
    @Override
    public void put(String key, Object value, long ttlSeconds) {
        // The entry still expires after the global expire-after-write; ttlSeconds only shows up in
        // the trace log.
        cache.put(key, value);
        if (ttlSeconds > 0) {
            log.trace("Caffeine 本地缓存不支持逐条 TTL，忽略 ttlSeconds={}", ttlSeconds);
        }
    }

    @Override
    public Boolean delete(String key) {
        // Reading first is what lets the result report whether the key was present. Like hasKey
        // and getExpire, this read counts toward hit and miss stats.
        Object old = cache.getIfPresent(key);
        cache.invalidate(key);
        return old != null;
    }

    @Override
    public void clear() {
        cache.invalidateAll();
        // Runs pending maintenance right away so the removed entries are processed now.
        cache.cleanUp();
        log.debug("Caffeine 本地缓存已全部清空");
    }

    @Override
    public boolean hasKey(String key) {
        return cache.getIfPresent(key) != null;
    }

    /**
     * Caffeine 只在写入时统一管理 TTL，无法查询单条剩余时间：
     * key 存在时返回 -1，不存在时返回 -2。
     */
    @Override
    public Long getExpire(String key) {
        // Caffeine 只有全局写后过期，无法查询单条剩余时间
        // These follow the Redis TTL codes: -1 for a key with no readable expiry, -2 for a missing
        // key.
        return cache.getIfPresent(key) != null ? -1L : -2L;
    }

    /**
     * 获取 Caffeine 内部统计（命中率、驱逐数等）
     */
    public CacheStats stats() {
        return cache.stats();
    }
}
