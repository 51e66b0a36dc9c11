// Stand-in for the platform's thread cache: a per-thread map keeping the references given; a missing key is filled from the caller's supplier.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static Object get(Object key) {
        return CACHE.get().get(key);
    }

    public static <T> T get(Object key, Supplier<T> supplier) {
        return get(key, supplier, false);
    }

    /** cacheNull: whether a null answer from the supplier is kept too. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier, boolean cacheNull) {
        Map<Object, Object> map = CACHE.get();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        T value = supplier.get();
        if (value != null || cacheNull) {
            map.put(key, value);
        }
        return value;
    }

    /** Empties this thread's cache (the thread pool does this around each task). */
    public static void clear() {
        CACHE.remove();
    }
}
