/*
 * Tests deleting an account version across tenants with AccountVersionDeleteTccCoordinator. Before
 * each test the host boots and loads the tenants and accounts in DATA. Each test then calls delete
 * and checks three things: the result, which bd_accountview rows remain, and the write lock on
 * account table 7 in each tenant. inAccount runs code as another tenant and account, so the locks
 * of t2 can be taken, checked or released from the t1 thread.
 */
package kd.fi.bd.account.ctsy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import java.util.function.Supplier;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.lock.AccountTableReadWriteLockService;

class AccountVersionDeleteTccCoordinatorTest {

    // Two tenants on one stand-in store: t1/1001 (main, the caller) and t2/2002 (reached through its OpenAPI);
    // t3 is disabled. Versions 5001 and 5002 of account table 7.
    private static final String DATA = "{'context': {'tenant': 't1', 'account': '1001', 'user': 1}, 'entities': {"
            + "'ctsy_tenant': [{'id': 1, 'tenantid': 't1', 'accountid': '1001', 'tenanttype': '0', 'enable': true, 'state': 'C', 'name': 'Head office'},"
            + " {'id': 2, 'tenantid': 't2', 'accountid': '2002', 'tenanttype': '1', 'enable': true, 'state': 'C', 'name': 'Branch'},"
            + " {'id': 3, 'tenantid': 't3', 'accountid': '3003', 'tenanttype': '1', 'enable': false, 'state': 'C', 'name': 'Closed'}],"
            + "'bd_accountview': [{'id': 5001, 'number': '1001', 'accounttable': 7, 'createorg': 100},"
            + " {'id': 5002, 'number': '1002', 'accounttable': 7, 'createorg': 100}]}}";

    /**
     * One service instance is used for both tenants. The tests rely on it acting within the tenant
     * that the current RequestContext names, which is why the t2 calls are wrapped in inAccount.
     */
    private final AccountTableReadWriteLockService locks = BDGLServiceFactory.getService(AccountTableReadWriteLockService.class);

    @BeforeEach
    void boot() throws Exception {
        // This runs before every test, so each test starts again from the rows in DATA.
        // aMissingVersionFailsWithoutDeleting and the lock test both expect 5001 to exist even
        // though deletesTheVersionInEveryTenant removes it.
        Host.boot();
        Host.load(JSON.parseObject(DATA));
    }

    @Test
    void deletesTheVersionInEveryTenant() {
        // Version 5001 exists and belongs to table 7, the table whose lock the tests check.
        TccDeleteResult result = delete(5001L);

        assertTrue(result.isSuccess(), String.valueOf(result));
        assertNotNull(result.getXid());
        assertFalse(QueryServiceHelper.exists("bd_accountview", 5001L));
        // Only the requested version goes. Version 5002 is in the same table and must stay.
        assertTrue(QueryServiceHelper.exists("bd_accountview", 5002L));
        // confirm released the table lock in both tenants
        assertTrue(inAccount("t1", "1001", this::writeLockFree));
        // The t2 check runs inside inAccount, so it tests the lock in the tenant reached through
        // OpenAPI and not in t1 a second time.
        assertTrue(inAccount("t2", "2002", this::writeLockFree));
    }

    @Test
    void aMissingVersionFailsWithoutDeleting() {
        // 5999 is not in bd_accountview, so the delete must fail as a business error and leave
        // 5001 untouched.
        TccDeleteResult result = delete(5999L);
        assertFalse(result.isSuccess());
        assertEquals(TccDeleteResult.ErrorType.BIZ_EXCEPTION, result.getErrorType());
        assertTrue(QueryServiceHelper.exists("bd_accountview", 5001L));
    }

    @Test
    void aHeldWriteLockRefusesTheDelete() {
        String refused = "锁定凭证失败，系统可能正在提交凭证，请稍后再试。";
        // held in this tenant: the local Try refuses
        ShareLockResult held = locks.tryWriteLock(7L);
        assertTrue(held.isLocked());
        TccDeleteResult local = delete(5001L);
        assertFalse(local.isSuccess());
        assertEquals(TccDeleteResult.ErrorType.BIZ_EXCEPTION, local.getErrorType());
        assertEquals(refused, local.getMessage());
        assertTrue(QueryServiceHelper.exists("bd_accountview", 5001L));

        // held in the other tenant: its OpenAPI Try refuses, reported with that tenant's name
        assertTrue(inAccount("t2", "2002", () -> locks.tryWriteLock(7L).isLocked()));
        TccDeleteResult remote = delete(5001L);
        assertFalse(remote.isSuccess());
        assertEquals(TccDeleteResult.ErrorType.BIZ_EXCEPTION, remote.getErrorType());
        // The remote refusal carries the same text as the local one, prefixed with the name from
        // t2's ctsy_tenant row, Branch.
        assertEquals("租户Branch锁定科目失败：" + refused, remote.getMessage());
        assertTrue(QueryServiceHelper.exists("bd_accountview", 5001L));
        // Both locks are released by force, t1's directly and t2's through inAccount. The Supplier
        // returns null only because it must return a value.
        locks.forceRelease(7L);
        inAccount("t2", "2002", () -> {
            locks.forceRelease(7L);
            return null;
        });
    }

    /**
     * Returns true when a write lock on table 7 can be taken now, meaning no one else holds it.
     * The try-with-resources block closes the result taken for this check.
     */
    private boolean writeLockFree() {
        try (ShareLockResult r = locks.tryWriteLock(7L)) {
            return r.isLocked();
        }
    }

    /**
     * Sets the tenant and account on a copy of the current RequestContext, so the original object
     * is left unchanged. The finally block puts the earlier context back even if work throws, so
     * later calls run as t1/1001 again.
     */
    private static <T> T inAccount(String tenant, String account, Supplier<T> work) {
        RequestContext before = RequestContext.get();
        RequestContext rc = RequestContext.copy(before);
        rc.setTenantId(tenant);
        rc.setAccountId(account);
        RequestContext.set(rc);
        try {
            return work.get();
        } finally {
            RequestContext.set(before);
        }
    }

    /**
     * Each delete uses a new coordinator, so no state carries over from one call to the next.
     */
    private static TccDeleteResult delete(Long accountId) {
        return new AccountVersionDeleteTccCoordinator().delete(accountId);
    }
}
