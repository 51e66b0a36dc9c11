/*
 * Deletes one account version across every tenant as a single TCC global transaction and reports
 * the outcome as a TccDeleteResult. delete orders the tenants, opens a local transaction and a
 * synchronous TCC session, then issues one Try per tenant carrying a
 * CtsyAccountVersionDeleteParam, which the TCC service routes to a local or remote executor. A
 * failed Try marks the transaction for rollback and returns the first KDBizException message found
 * in the cause chain. Otherwise success is judged afterwards by whether the account view row is
 * gone.
 */
package kd.fi.bd.account.ctsy;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.KdtxRequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.account.ctsy.tcc.CtsyAccountVersionDeleteParam;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.interfaces.service.ctsy.CtsyCommonService;
import kd.fi.bd.util.FibdApp;

// 科目版本删除协调器
public class AccountVersionDeleteTccCoordinator {

    private static final Log logger = LogFactory.getLog(AccountVersionDeleteTccCoordinator.class);

    private static final String ENTITY_CTSY_TENANT = "ctsy_tenant";
    private static final String CLOUD_ID = "fi";
    private static final String APP_ID = "fibd";
    private static final String SERVICE_NAME = "CtsyAccountVersionDeleteTCCService";
    private static final String SCENES_CODE = "ctsy_account_version_delete";

    private CtsyCommonService ctsyCommonService = BDGLServiceFactory.getService(CtsyCommonService.class);

    // 执行删除：按租户类型倒序，依次在各租户同步执行
    public TccDeleteResult delete(Long accountId) {
        List<CtsyTenant> allTenants = ctsyCommonService.getAllTenants();
        // Highest tenant type first, so that tenant's Try is issued before the others.
        allTenants.sort(Comparator.comparing(CtsyTenant::getTenantType).reversed());
        if (allTenants.isEmpty()) {
            return TccDeleteResult.fail(null, TccDeleteResult.ErrorType.BIZ_EXCEPTION,
                ResManager.loadKDString("没有找到可用的租户配置，请检查租户配置信息。", "AccountVersionDeleteCoordinator_0", FibdApp.instance.commonModule()));
        }

        if (logger.isInfoEnabled()) {
            logger.info("Account version delete TCC start, all teanants: {}", SerializationUtils.toJsonString(allTenants));
        }

        DynamicObject accountView = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview", "accounttable");
        if (accountView == null) {
            return TccDeleteResult.fail(null, TccDeleteResult.ErrorType.BIZ_EXCEPTION, "account version not found");
        }
        // Every tenant's Try carries this same account table id, and the loop locks it as the key.
        long accountTableId = accountView.getLong("accounttable_id");
        String xid;
        try (TXHandle txHandle = TX.required()) {
            try {
                TCCGlobalSession.begin(SCENES_CODE, DBRoute.of("fi"), true);
                TCCGlobalSession.setAsync(false);
                for(CtsyTenant ctsyTenant : allTenants){
                    // 先锁定会计科目表
                    TCCGlobalSession.lock(Collections.singletonList(String.valueOf(accountTableId)));
                    // 同步删除
                    TCCGlobalSession.Try(SCENES_CODE, CLOUD_ID, APP_ID, SERVICE_NAME,
                        new CtsyAccountVersionDeleteParam(ctsyTenant, accountId, accountTableId),
                        SCENES_CODE);
                }
            } catch (TCCTryException e) {
                logger.error(e);
                // Marks the enclosing transaction so it rolls back instead of committing when the
                // try-with-resources closes it.
                txHandle.markRollback();
                return TccDeleteResult.fail(KdtxRequestContext.get().getXid(),
                    TccDeleteResult.ErrorType.BIZ_EXCEPTION, extractKDBizExceptionMessage(e));
            } finally {
                // Runs on the failure path too, but there the returned result has already read the
                // xid; on success this is the xid the result carries.
                xid = KdtxRequestContext.get().getXid();
            }
        }
        // Judged after the transaction block closes: if the account view row still exists in this
        // tenant, the call reports SYSTEM_EXCEPTION even though no Try failed.
        boolean success = !QueryServiceHelper.exists("bd_accountview", accountId);
        if (success) {
            return TccDeleteResult.success(xid);
        }
        return TccDeleteResult.fail(xid, TccDeleteResult.ErrorType.SYSTEM_EXCEPTION, "system error");
    }

    /**
     * Walks the cause chain, with the visited set stopping on a cycle, and returns the first
     * KDBizException message. For a TCCTryException caused by a RuntimeException caused by
     * KDBizException("x") it returns "x". With no KDBizException it falls back to the outer
     * message, and null gives null.
     */
    public static String extractKDBizExceptionMessage(Throwable throwable) {
        Set<Throwable> visited = new HashSet<>();
        for (Throwable current = throwable; current != null && visited.add(current); current = current.getCause()) {
            if (current instanceof KDBizException) {
                return current.getMessage();
            }
        }
        return throwable != null ? throwable.getMessage() : null;
    }

    protected <T> CacheService<String, T> getCacheService() {
        return new EntityLocalCacheService<>(ENTITY_CTSY_TENANT);
    }
}
