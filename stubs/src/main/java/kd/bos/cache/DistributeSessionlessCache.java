// Stand-in for the platform's distributed cache: one in-process map shared by every caller, entries expiring after the time given at put.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public void put(String key, String value) {
        entries.put(key, new Object[] {value, Long.MAX_VALUE});
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    public String get(String key) {
        Object[] e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (System.currentTimeMillis() > (Long) e[1]) {
            entries.remove(key, e);
            return null;
        }
        return (String) e[0];
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    void clear() {
        entries.clear();
    }
}
