// Stand-in for the platform's local memory cache: an in-memory map keeping the references given, entries expiring after the configured timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();
    private final long timeoutMillis;
    private final boolean timeToLive;

    LocalMemoryCache(CacheConfigInfo config) {
        this.timeoutMillis = config == null ? 0L : config.getTimeout() * 1000L;
        this.timeToLive = config == null || config.isTimeToLive();
    }

    public void put(String key, Object value) {
        entries.put(key, new Object[] {value, System.currentTimeMillis()});
    }

    public Object get(String key) {
        Object[] e = entries.get(key);
        if (e == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (timeoutMillis > 0 && now - (Long) e[1] > timeoutMillis) {
            entries.remove(key, e);
            return null;
        }
        if (!timeToLive) {
            e[1] = now;
        }
        return e[0];
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    void clear() {
        entries.clear();
    }
}
