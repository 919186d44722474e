package com.ixrovel.cache.core;

/**
 * rocks-cache 门面接口。
 * <p>
 * 业务模块通过注入此接口使用缓存能力，无需感知底层是 Caffeine 还是 Redis。
 * <p>
 * 提供内置实现：
 * <ul>
 *   <li>{@link com.ixrovel.cache.impl.CaffeineCacheImpl}：本地缓存，rocks.cache.type=caffeine</li>
 *   <li>{@link com.ixrovel.cache.impl.RedisCacheImpl}：远程缓存，rocks.cache.type=redis（需引入 spring-boot-starter-data-redis）</li>
 * </ul>
 * <p>
 * 当需要完全自定义实现时（如基于 Guava Cache），可注册自己的 RocksCache Bean 覆盖默认实现：
 * <pre>
 * &#064;Bean
 * &#064;ConditionalOnMissingBean(RocksCache.class)
 * public RocksCache rocksCache() {
 *     return new MyCustomCacheImpl();
 * }
 * </pre>
 *
 */
public interface RocksCache {

    /**
     * 获取缓存值
     *
     * @param key  缓存键
     * @param type 目标类型
     * @return 缓存值，未命中返回 null
     */
    <T> T get(String key, Class<T> type);

    /**
     * 写入缓存（使用默认 TTL）
     */
    void put(String key, Object value);

    /**
     * 写入缓存（自定义 TTL）
     *
     * @param ttlSeconds TTL 秒数
     */
    void put(String key, Object value, long ttlSeconds);

    /**
     * 删除缓存
     */
    Boolean delete(String key);

    /**
     * 清空当前缓存区（慎用）
     */
    void clear();

    /**
     * 判断 key 是否存在
     */
    boolean hasKey(String key);

    /**
     * 获取 key 剩余过期时间（秒）
     *
     * @return Redis 返回剩余秒数；Caffeine 只返回 -1（无 TTL 承诺）；
     *         key 不存在时返回 -2
     */
    Long getExpire(String key);
}
