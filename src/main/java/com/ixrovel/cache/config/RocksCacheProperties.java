/*
 * Binds the rocks.cache.caffeine settings, a maximum entry count and a write expiry in seconds,
 * into one nested object. The tests check that the Caffeine caches built from it take these
 * values, for example 7 and 9.
 */
package com.ixrovel.cache.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * rocks-cache 配置项（前缀 {@code rocks.cache}）。
 * <p>
 * {@code rocks.cache.enabled} 与 {@code rocks.cache.type} 由装配条件直接读取，此处只绑定 Caffeine 配置。
 */
@ConfigurationProperties(prefix = "rocks.cache")
public class RocksCacheProperties {

    /**
     * Final and without a setter: Spring Boot binds the nested keys into this existing instance
     * through its setters, so any key left unset keeps its default.
     */
    private final CaffeineConfig caffeine = new CaffeineConfig();

    public CaffeineConfig getCaffeine() {
        return caffeine;
    }

    /**
     * Caffeine 本地缓存配置（{@code rocks.cache.caffeine.*}）
     */
    public static class CaffeineConfig {

        /**
         * 最大条目数
         */
        private long maximumSize = 500000;

        /**
         * 写入后多少秒过期
         */
        private long expireAfterWrite = 600;

        public long getMaximumSize() {
            return maximumSize;
        }

        public void setMaximumSize(long maximumSize) {
            this.maximumSize = maximumSize;
        }

        public long getExpireAfterWrite() {
            return expireAfterWrite;
        }

        public void setExpireAfterWrite(long expireAfterWrite) {
            this.expireAfterWrite = expireAfterWrite;
        }
    }
}
