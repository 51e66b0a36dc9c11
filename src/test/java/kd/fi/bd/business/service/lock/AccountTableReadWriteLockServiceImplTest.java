/*
 * Checks shared read locks and exclusive write locks keyed by account table id.
 */
package kd.fi.bd.business.service.lock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.lock.AccountTableReadWriteLockService;

class AccountTableReadWriteLockServiceImplTest {

    @Test
    void aWriteLockExcludesOthersUntilReleased() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{'context': {'tenant': 't1', 'account': 'a1', 'user': 1}}"));
        AccountTableReadWriteLockService service = BDGLServiceFactory.getService(AccountTableReadWriteLockService.class);

        // Two read locks on table 7 coexist, but they block a write lock until both are closed.
        ShareLockResult read1 = service.tryReadLock(7L);
        ShareLockResult read2 = service.tryReadLock(7L);
        assertTrue(read1.isLocked() && read2.isLocked());
        assertFalse(service.tryWriteLock(7L).isLocked());
        read1.close();
        read2.close();

        assertTrue(service.tryWriteLock(7L).isLocked());
        // While the write lock holds, a second write and any read on table 7 fail, but table 8 is
        // locked independently.
        assertFalse(service.tryWriteLock(7L).isLocked());
        assertFalse(service.tryReadLock(7L).isLocked());
        assertTrue(service.tryReadLock(8L).isLocked());

        // The earlier write lock's result was never kept, so forceRelease is what frees table 7.
        // Afterwards a new write lock succeeds and is released again.
        service.forceRelease(7L);
        service.forceRelease(8L);
        assertTrue(service.tryWriteLock(7L).isLocked());
        service.forceRelease(7L);
    }
}
