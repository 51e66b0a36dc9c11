/*
 * One region of the platform's distributed cache: string values under keys that carry the region
 * and the current account, so regions and tenants never read each other's entries.
 */
package kd.fi.bd.cache;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

public class DistributeCache {

    private final CacheModule module;

    private final DistributeSessionlessCache cache;

    DistributeCache(CacheModule module, DistributeSessionlessCache cache) {
        this.module = module;
        this.cache = cache;
    }

    public String get(String key) {
        return cache.get(fullKey(key));
    }

    public void put(String key, String value) {
        cache.put(fullKey(key), value);
    }

    private String fullKey(String key) {
        RequestContext rc = RequestContext.get();
        String accountId = rc == null ? "" : rc.getAccountId();
        return "fibd/" + accountId + "/" + module.name() + "/" + key;
    }
}
