/*
 * Hands out the module's distributed cache regions, one instance per region, all over the
 * platform's common distributed cache.
 */
package kd.fi.bd.cache;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;

public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> DISTRIBUTE_CACHES = new EnumMap<>(CacheModule.class);

    private CacheHelper() {
    }

    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return DISTRIBUTE_CACHES.computeIfAbsent(module,
                m -> new DistributeCache(m, CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache()));
    }
}
