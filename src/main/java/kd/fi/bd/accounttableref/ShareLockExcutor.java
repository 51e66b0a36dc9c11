/*
 * Runs a caller's handler while holding a share lock keyed by organization and account table,
 * inside a required transaction. If the lock is not obtained the handler never runs and null is
 * returned. An exception from the handler marks the transaction for rollback and is rethrown, and
 * try-with-resources releases the lock on every path.
 */
package kd.fi.bd.accounttableref;

import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;

public class ShareLockExcutor {

    public static <T> T requireLock(long orgId, long accountTableId, ILockHandler<T> handler) {
        ShareLockResult shareLockResult = ShareLockService.requireLock(getLockKey(orgId, accountTableId), false, 30);
        T result;
        try (ShareLockResult lockResult = shareLockResult) {
            if (!lockResult.isLocked()) {
                return null;
            }
            try (TXHandle tx = TX.required()) {
                try {
                    result = handler.handle();
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
        return result;
    }

    public static <T> T requireLock(SingleOrgExcuteParam excuteParam, ILockHandler<T> handler) {

        if (Objects.isNull(excuteParam)) {
            return null;
        }

        long orgId = excuteParam.getOrgId();
        // With no account table reference loaded, the key uses table id 0, so org 100 locks
        // "AccountChange-100-0".
        long accountTableId = Objects.isNull(excuteParam.getAccountTableRefDO()) ? 0 : excuteParam.getAccountTableRefDO().getLong("oldacttable_id");

        return requireLock(orgId, accountTableId, handler);
    }

    public static String getLockKey(long orgId, long accountTableId) {
        return StringUtils.join(new Object[]{"AccountChange", orgId, accountTableId}, "-");
    }

}
