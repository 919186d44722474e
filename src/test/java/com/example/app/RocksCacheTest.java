/*
 * Starts full Spring Boot contexts from App or OwnCacheApp with command-line properties, each
 * closed by try-with-resources, and checks which RocksCache and CacheManager beans appear and how
 * they behave. Service counts its calls, so two equal results prove that the second call was
 * served from a cache. The Redis tests write to, and finally flush, the current database of the
 * local server.
 */
package com.example.app;

import static org.junit.jupiter.api.Assertions.*;

import com.github.benmanes.caffeine.cache.Cache;
import com.ixrovel.cache.core.RocksCache;
import com.ixrovel.cache.impl.CaffeineCacheImpl;
import com.ixrovel.cache.impl.RedisCacheImpl;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Each use of the library, in an application of its own package that gets rocks-cache through
 * auto-configuration alone; the Redis tests run against the real server on localhost.
 */
class RocksCacheTest {

    record Point(int x, int y) {
    }

    static class Service {
        /**
         * Shared by both methods, so every uncached call of either one returns a value not seen
         * before.
         */
        private int calls;

        @Cacheable("local")
        public String local(String key) {
            return key + ++calls;
        }

        @Cacheable(cacheNames = "remote", cacheManager = "redisCacheManager")
        public Point remote(String key) {
            // In a fresh context the first real call gives x=1, which the stored JSON is checked
            // for later.
            return new Point(++calls, 0);
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Service.class)
    static class App {
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class OwnCacheApp {
        @Bean
        RocksCache rocksCache() {
            return Mockito.mock(RocksCache.class);
        }
    }

    @Test
    void defaultIsCaffeineWithItsSettingsAndNoRedis() {
        // Redis is pointed at port 1, so a Caffeine cache appearing here cannot depend on a
        // reachable Redis.
        try (var ctx = SpringApplication.run(App.class, "--spring.data.redis.port=1",
                "--rocks.cache.caffeine.maximum-size=7", "--rocks.cache.caffeine.expire-after-write=9")) {
            RocksCache cache = ctx.getBean(RocksCache.class);
            assertInstanceOf(CaffeineCacheImpl.class, cache);
            // Reads the private field named cache by reflection; renaming that field in
            // CaffeineCacheImpl breaks this test.
            Cache<?, ?> store = (Cache<?, ?>) ReflectionTestUtils.getField(cache, "cache");
            assertEquals(7, store.policy().eviction().orElseThrow().getMaximum());
            assertEquals(9, store.policy().expireAfterWrite().orElseThrow().getExpiresAfter(TimeUnit.SECONDS));
        }
    }

    @Test
    void caffeineCacheCalls() throws InterruptedException {
        // A one-second global expiry lets the later sleep outlive every entry.
        try (var ctx = SpringApplication.run(App.class, "--rocks.cache.caffeine.expire-after-write=1")) {
            CaffeineCacheImpl cache = ctx.getBean(CaffeineCacheImpl.class);
            cache.put("k", "v");
            cache.put("t", 5, 100);
            assertEquals("v", cache.get("k", String.class));
            assertNull(cache.get("k", Integer.class));
            assertNull(cache.get("none", String.class));
            // These mirror the Redis codes: -1 for a key present without its own expiry, -2 for a
            // missing key.
            assertEquals(-1L, cache.getExpire("k"));
            assertEquals(-2L, cache.getExpire("none"));
            assertTrue(cache.delete("k"));
            assertFalse(cache.delete("k"));
            Thread.sleep(1100);
            // 1100 ms exceeds the one-second write expiry, so the entry is gone even though it was
            // put with a 100 second ttl.
            assertFalse(cache.hasKey("t"), "the global expiry rules over ttlSeconds");
            cache.put("k", "v");
            cache.clear();
            assertFalse(cache.hasKey("k"));
            // These totals are tied to the exact sequence of calls above, so adding, removing or
            // reordering calls means recounting them.
            assertEquals(4, cache.stats().hitCount());
            assertEquals(5, cache.stats().missCount());
        }
    }

    @Test
    void redisCacheCalls() {
        try (var ctx = SpringApplication.run(App.class, "--rocks.cache.type=redis")) {
            RocksCache cache = ctx.getBean(RocksCache.class);
            assertInstanceOf(RedisCacheImpl.class, cache);
            StringRedisTemplate redis = ctx.getBean(StringRedisTemplate.class);
            cache.put("k", new Point(1, 2));
            // The record is stored as plain JSON of its components, readable by any Redis client.
            assertEquals("{\"x\":1,\"y\":2}", redis.opsForValue().get("k"));
            assertEquals(new Point(1, 2), cache.get("k", Point.class));
            assertNull(cache.get("k", Integer.class));
            assertNull(cache.get("none", Point.class));
            // The default TTL is one hour (3600 s); the margin allows for time passing between the
            // put and this check.
            assertTrue(cache.getExpire("k") > 3590);
            cache.put("t", "x", 100);
            assertTrue(cache.getExpire("t") > 90 && cache.getExpire("t") <= 100);
            assertEquals(-2L, cache.getExpire("none"));
            assertTrue(cache.hasKey("t"));
            assertTrue(cache.delete("t"));
            assertFalse(cache.delete("t"));
            cache.clear();
            // clear flushes the whole current database, so any other keys in it are lost too.
            assertEquals(0L, redis.execute((RedisCallback<Long>) c -> c.serverCommands().dbSize()));
        }
    }

    @Test
    void switchedOffKeepsSpringCaches() {
        try (var ctx = SpringApplication.run(App.class, "--rocks.cache.enabled=false")) {
            // Switching rocks-cache off removes the RocksCache bean, yet the next line shows that
            // Spring's @Cacheable still caches.
            assertTrue(ctx.getBeansOfType(RocksCache.class).isEmpty());
            Service service = ctx.getBean(Service.class);
            assertEquals(service.local("a"), service.local("a"));
        }
    }

    @Test
    void ownRocksCacheReplacesBuiltIn() {
        try (var ctx = SpringApplication.run(OwnCacheApp.class)) {
            // A RocksCache bean defined by the application takes the place of the built-in one.
            assertTrue(Mockito.mockingDetails(ctx.getBean(RocksCache.class)).isMock());
        }
    }

    @Test
    void springCacheKeepsResultsInCaffeine() {
        try (var ctx = SpringApplication.run(App.class, "--rocks.cache.caffeine.maximum-size=7", "--rocks.cache.caffeine.expire-after-write=9")) {
            Service service = ctx.getBean(Service.class);
            String first = service.local("a");
            assertEquals(first, service.local("a"));
            // The CacheManager found by type is the Caffeine one, and its caches use the
            // rocks.cache.caffeine limits.
            CaffeineCache cache = (CaffeineCache) ctx.getBean(CacheManager.class).getCache("local");
            assertEquals(first, cache.get("a").get());
            assertEquals(7, cache.getNativeCache().policy().eviction().orElseThrow().getMaximum());
            assertEquals(9, cache.getNativeCache().policy().expireAfterWrite().orElseThrow().getExpiresAfter(TimeUnit.SECONDS));
            // This Caffeine cache rejects null values instead of storing them.
            assertThrows(IllegalArgumentException.class, () -> cache.put("n", null));
        }
    }

    @Test
    void springCacheKeepsResultsInRedis() {
        try (var ctx = SpringApplication.run(App.class, "--spring.cache.type=redis")) {
            StringRedisTemplate redis = ctx.getBean(StringRedisTemplate.class);
            // Removes a leftover entry from earlier runs so the first call is a real invocation;
            // Spring's Redis key is the cache name, "::", then the key.
            redis.delete("remote::b");
            Service service = ctx.getBean(Service.class);
            assertEquals(service.remote("b"), service.remote("b"));
            assertTrue(redis.opsForValue().get("remote::b").contains("\"x\":1"));
            // The Redis cache manager also defaults to a one-hour TTL.
            assertTrue(redis.getExpire("remote::b") > 3590);
        }
    }

    @Test
    void compositeAsksCaffeineThenRedis() {
        try (var ctx = SpringApplication.run(App.class, "--spring.cache.type=composite")) {
            // The composite hands out a Caffeine cache for a new name, and lists caches that the
            // Redis manager has created, such as "r".
            CacheManager composite = ctx.getBean("compositeCacheManager", CacheManager.class);
            assertInstanceOf(CaffeineCache.class, composite.getCache("c"));
            ctx.getBean("redisCacheManager", CacheManager.class).getCache("r");
            assertTrue(composite.getCacheNames().contains("r"));
        }
    }
}
