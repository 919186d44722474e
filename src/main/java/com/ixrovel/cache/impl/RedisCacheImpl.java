package com.ixrovel.cache.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrovel.cache.core.RocksCache;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 基于 Redis 的远程缓存实现（值以 JSON 字符串存储）。
 * <p>
 * 默认 TTL 为 1 小时，与 CacheConfig 中 Redis 缓存管理器的默认值一致。
 */
public class RedisCacheImpl implements RocksCache {

    private static final Logger log = LoggerFactory.getLogger(RedisCacheImpl.class);

    private static final long DEFAULT_TTL_SECONDS = Duration.ofHours(1).getSeconds();

    private final StringRedisTemplate redisTemplate;

    private final ObjectMapper objectMapper = new ObjectMapper();

    public RedisCacheImpl(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
        log.info("Redis 远程缓存初始化：defaultTtl={}s", DEFAULT_TTL_SECONDS);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        String json = redisTemplate.opsForValue().get(key);
        if (json == null) return null;
        try {
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            // A value that cannot be read as the asked type is a miss, as in CaffeineCacheImpl.
            log.warn("缓存类型不匹配：key={}, expected={}", key, type);
            return null;
        }
    }

    @Override
    public void put(String key, Object value) {
        put(key, value, DEFAULT_TTL_SECONDS);
    }

    @Override
    public void put(String key, Object value, long ttlSeconds) {
        String json;
        try {
            json = objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("缓存值无法序列化为 JSON：key=" + key, e);
        }
        redisTemplate.opsForValue().set(key, json, Duration.ofSeconds(ttlSeconds));
    }

    @Override
    public Boolean delete(String key) {
        return redisTemplate.delete(key);
    }

    @Override
    public void clear() {
        // Empties the database the template is connected to, which is the current cache area.
        redisTemplate.execute((RedisCallback<Void>) connection -> {
            connection.serverCommands().flushDb();
            return null;
        });
        log.debug("Redis 当前库已全部清空");
    }

    @Override
    public boolean hasKey(String key) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    @Override
    public Long getExpire(String key) {
        // Redis TTL codes: remaining seconds, -1 for a key without expiry, -2 for a missing key.
        return redisTemplate.getExpire(key);
    }
}
