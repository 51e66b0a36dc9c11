// Stand-in for the platform's distributed lock: an in-process exclusive lock table by key. tryLock never waits; a key held
// by another DLock refuses; unlock or close frees it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HELD = new HashMap<>();

    private final String key;
    private final String desc;

    private DLock(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public static DLock create(String key) {
        return new DLock(key, null);
    }

    public static DLock create(String key, String desc) {
        return new DLock(key, desc);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        synchronized (HELD) {
            DLock holder = HELD.get(key);
            if (holder == null) {
                HELD.put(key, this);
                return true;
            }
            return holder == this;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            HELD.remove(key, this);
        }
    }

    @Override
    public void close() {
        unlock();
    }

    /** What is known of the key's current holder; an empty description when nobody holds it. */
    public static DLockInfo getLockInfo(String key) {
        synchronized (HELD) {
            DLock holder = HELD.get(key);
            return new DLockInfo(key, holder == null ? "" : holder.desc);
        }
    }
}
