// Stand-in for the platform's share-lock result: whether the hold was taken; close gives it back.
package kd.bos.ext.fi.lock;

import kd.bos.mutex.ShareLock;

public class ShareLockResult implements AutoCloseable {
    private final ShareLock lock;
    private final String key;
    private Object token;

    ShareLockResult(ShareLock lock, String key, Object token) {
        this.lock = lock;
        this.key = key;
        this.token = token;
    }

    public boolean isLocked() {
        return token != null;
    }

    @Override
    public void close() {
        if (token != null) {
            lock.release(key, token);
            token = null;
        }
    }
}
