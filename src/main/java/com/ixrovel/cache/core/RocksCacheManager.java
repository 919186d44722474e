package com.ixrovel.cache.core;

/**
 * 缓存管理器工厂接口。
 * <p>
 * 用于业务层注册自定义缓存来源（例如多租户隔离、命名空间隔离等）。
 * <p>
 * 大多数场景下无需自定义，注入 {@link RocksCache} 直接使用即可。
 *
 */
@FunctionalInterface
public interface RocksCacheManager {

    /**
     * 获取默认缓存实例
     */
    RocksCache getCache();
}
