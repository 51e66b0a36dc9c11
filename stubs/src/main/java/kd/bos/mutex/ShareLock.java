// Stand-in for the platform's share lock: an in-process read/write lock table by key. Many readers or one writer hold a key,
// each hold lapses after its timeout, a held lock refuses a conflicting taker at once, and forceRelease drops every hold on a key.
// Keys are per account (the RequestContext's), as each tenant's account has its own lock service.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.context.RequestContext;

public class ShareLock {
    static final ShareLock INSTANCE = new ShareLock();

    /** key -> (holder token -> {shared?, expiry millis}) */
    private final Map<String, Map<Object, long[]>> holds = new HashMap<>();

    ShareLock() {
    }

    /** Takes the lock for a new holder token and returns it, or null when a conflicting hold is present. */
    public synchronized Object tryLock(String key, boolean shared, long timeoutSeconds) {
        key = scoped(key);
        Map<Object, long[]> keyHolds = holds.computeIfAbsent(key, k -> new HashMap<>());
        long now = System.currentTimeMillis();
        Iterator<long[]> it = keyHolds.values().iterator();
        while (it.hasNext()) {
            if (it.next()[1] <= now) {
                it.remove();
            }
        }
        for (long[] h : keyHolds.values()) {
            if (!shared || h[0] == 0L) {
                return null;
            }
        }
        Object token = new Object();
        long expiry = timeoutSeconds > 0 ? now + timeoutSeconds * 1000L : Long.MAX_VALUE;
        keyHolds.put(token, new long[] {shared ? 1L : 0L, expiry});
        return token;
    }

    public synchronized void release(String key, Object token) {
        key = scoped(key);
        Map<Object, long[]> keyHolds = holds.get(key);
        if (keyHolds != null) {
            keyHolds.remove(token);
            if (keyHolds.isEmpty()) {
                holds.remove(key);
            }
        }
    }

    public synchronized void forceRelease(String key) {
        holds.remove(scoped(key));
    }

    private static String scoped(String key) {
        RequestContext rc = RequestContext.get();
        return (rc == null ? "" : rc.getAccountId()) + "/" + key;
    }
}
