/*
 * Memoizes values for the attachment module in one shared Caffeine cache of up to 1000 entries,
 * each expiring five minutes after it is written. Logical caches are kept apart by prefixing keys
 * with the cache name and a colon.
 */
package cc.zenmero.boot.attachment.infra.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * 附件组件缓存管理器（基于 Caffeine）
 * 默认缓存过期时间为 5 分钟
 */
@Component
public class AttachmentCacheManager {

    // 限制缓存容量并设定写入后 5 分钟自动过期
    private final Cache<String, Object> cache = Caffeine.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .maximumSize(1000)
            .build();

    /**
     * 获取缓存，如果缓存未命中则执行加载函数
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String cacheName, String key, Supplier<T> loader) {
        String fullKey = cacheName + ":" + key;
        // On a miss, Caffeine runs the loader once per key and stores its result. Because the cast
        // is unchecked, a key must always be read with the type it was loaded as.
        return (T) cache.get(fullKey, k -> loader.get());
    }

    /**
     * 手动清除指定缓存
     */
    public void evict(String cacheName, String key) {
        cache.invalidate(cacheName + ":" + key);
    }

    /**
     * 清除特定分类的缓存
     */
    public void clear(String cacheName) {
        // The trailing colon keeps clear("user") from removing "userProfile:..." entries.
        cache.asMap().keySet().removeIf(k -> k.startsWith(cacheName + ":"));
    }
}
