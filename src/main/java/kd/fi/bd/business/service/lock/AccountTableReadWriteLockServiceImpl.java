/*
 * Shared read locks and exclusive write locks on one account table go through ShareLockService under a key
 * built from the table id, each held for at most LOCK_TIMEOUT_SECONDS. forceRelease drops whatever
 * is held on that same key through a ShareLock from MutexFactory.
 */
package kd.fi.bd.business.service.lock;

import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.bos.mutex.LockType;
import kd.bos.mutex.MutexFactory;
import kd.bos.mutex.ShareLock;
import kd.fi.bd.interfaces.service.lock.AccountTableReadWriteLockService;

public class AccountTableReadWriteLockServiceImpl implements AccountTableReadWriteLockService {
    /**
     * Passed as the lock timeout on every request, in seconds; 600 is ten minutes.
     */
    private static final Long LOCK_TIMEOUT_SECONDS = 600L;

    @Override
    public ShareLockResult tryReadLock(Long accountTableId) {
        // The boolean is the only thing that separates a read request (true) from a write request
        // (false).
        return ShareLockService.requireLock(buildKey(accountTableId), true, LOCK_TIMEOUT_SECONDS);
    }

    @Override
    public ShareLockResult tryWriteLock(Long accountTableId) {
        return ShareLockService.requireLock(buildKey(accountTableId), false, LOCK_TIMEOUT_SECONDS);
    }

    @Override
    public void forceRelease(Long accountTableId) {
        ShareLock sharkLock = MutexFactory.createSharkLock(LockType.Auto);
        sharkLock.forceRelease(buildKey(accountTableId));
    }

    /**
     * All three operations must share this key; a null id yields "AccountTableReadWriteLock:null".
     */
    private String buildKey(Long accountTableId) {
        return "AccountTableReadWriteLock:" + accountTableId;
    }
}
