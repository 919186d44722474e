/*
 * Boots a Spring Boot application whose single command-line runner prints the cache manager beans,
 * calls a cached greeting twice, and then, if a RocksCache bean exists, puts, reads, checks and
 * deletes entries on it, printing each result. The process then exits with the context's exit
 * code.
 */
package com.example.demo;

import com.ixrovel.cache.core.RocksCache;
import com.ixrovel.cache.impl.CaffeineCacheImpl;

import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Service;

/**
 * 示例应用：只依赖 rocks-cache，由自动装配取得 RocksCache 与缓存管理器，打印各调用的返回值。
 */
@SpringBootApplication
public class DemoApplication {

    public static void main(String[] args) {
        // SpringApplication.exit closes the context after the runner has finished and returns its
        // exit code, so the demo ends instead of staying up.
        System.exit(SpringApplication.exit(SpringApplication.run(DemoApplication.class, args)));
    }

    @Service
    public static class Greeter {
        private int calls;

        @Cacheable("greetings")
        public String greet(String name) {
            // calls rises only on a real invocation, so a cache hit prints the same text twice,
            // e.g. "Hello Bob #1, Hello Bob #1", while no caching gives #1 then #2.
            return "Hello " + name + " #" + ++calls;
        }
    }

    @Bean
    CommandLineRunner demo(ObjectProvider<RocksCache> rocksCache, Greeter greeter,
                           Map<String, CacheManager> cacheManagers) {
        return args -> {
            System.out.println("CacheManager beans: " + cacheManagers.keySet());
            System.out.println("greet(Bob) twice: " + greeter.greet("Bob") + ", " + greeter.greet("Bob"));
            // getIfAvailable returns null when no RocksCache bean was created, and the runner then
            // reports that and stops.
            RocksCache cache = rocksCache.getIfAvailable();
            if (cache == null) {
                System.out.println("RocksCache: none (rocks.cache.enabled=false)");
                return;
            }
            System.out.println("RocksCache: " + cache.getClass().getSimpleName());
            cache.put("user:1", "Alice");
            cache.put("user:2", "Bob", 120);
            System.out.println("get(user:1) = " + cache.get("user:1", String.class));
            // The value was stored as a String, and the tests expect null from either
            // implementation when the asked type does not match.
            System.out.println("get(user:1) as Integer = " + cache.get("user:1", Integer.class));
            System.out.println("hasKey(user:2) = " + cache.hasKey("user:2")
                    + ", getExpire(user:2) = " + cache.getExpire("user:2"));
            System.out.println("delete(user:1) = " + cache.delete("user:1")
                    + ", again = " + cache.delete("user:1"));
            // After the delete, the tests expect -2, the code for a missing key.
            System.out.println("getExpire(user:1) = " + cache.getExpire("user:1"));
            if (cache instanceof CaffeineCacheImpl caffeine) {
                System.out.println("stats() = " + caffeine.stats());
            }
        };
    }
}
