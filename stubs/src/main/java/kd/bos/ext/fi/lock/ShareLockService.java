// Stand-in for the platform's share-lock service: asks the in-process share-lock table at once (no waiting) for a read or write hold.
package kd.bos.ext.fi.lock;

import kd.bos.mutex.LockType;
import kd.bos.mutex.MutexFactory;
import kd.bos.mutex.ShareLock;

public final class ShareLockService {
    private ShareLockService() {
    }

    /** read true: a shared hold; false: an exclusive one. The hold lapses after timeoutSeconds. */
    public static ShareLockResult requireLock(String key, boolean read, long timeoutSeconds) {
        ShareLock lock = MutexFactory.createSharkLock(LockType.Auto);
        return new ShareLockResult(lock, key, lock.tryLock(key, read, timeoutSeconds));
    }
}
