/*
 * Read and write locks on one account table, shared across the module: a read lock admits other
 * readers, a write lock admits no one else; forceRelease drops every hold on the table.
 */
package kd.fi.bd.interfaces.service.lock;

import kd.bos.ext.fi.lock.ShareLockResult;

public interface AccountTableReadWriteLockService {

    ShareLockResult tryReadLock(Long accountTableId);

    ShareLockResult tryWriteLock(Long accountTableId);

    void forceRelease(Long accountTableId);
}
