// Stand-in for the platform's cache factory: one process-wide distributed cache and named local caches, all in-memory maps.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache distributeCache = new DistributeSessionlessCache();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return distributeCache;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
    }

    // Empties every cache in place (callers may hold the cache objects); the host does this on boot.
    public static void clear() {
        COMMON.distributeCache.clear();
        COMMON.localCaches.values().forEach(LocalMemoryCache::clear);
    }
}
