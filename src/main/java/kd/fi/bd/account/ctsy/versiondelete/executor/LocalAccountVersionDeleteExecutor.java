/*
 * Runs the account version delete phases in the current tenant. tryDelete takes the account table
 * write lock and runs the versiondelete operation with the validator-only option. confirmDelete
 * runs the same operation without that option and then releases the lock, and cancelDelete only
 * releases it. The lock taken in Try therefore stays held until confirm or cancel force-releases
 * it for the same param.
 */
package kd.fi.bd.account.ctsy.versiondelete.executor;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.account.ctsy.tcc.CtsyAccountVersionDeleteParam;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.lock.AccountTableReadWriteLockService;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.FibdApp;

// 目标租户即当前正在操作的租户，在本地执行删除
public class LocalAccountVersionDeleteExecutor implements CtsyAccountVersionDeleteExecutor {

    private static final Log logger = LogFactory.getLog(LocalAccountVersionDeleteExecutor.class);

    private static final String OPERATION_KEY_VERSION_DELETE = "versiondelete";
    private AccountTableReadWriteLockService lockService = BDGLServiceFactory.getService(AccountTableReadWriteLockService.class);


    @Override
    public void tryDelete(CtsyAccountVersionDeleteParam param) throws KDBizException {
        logger.info("Enter local tryDelete(), param: {}", param);
        DynamicObject accountDyn = queryAccountDyn(param.getAccountId());
        if (accountDyn == null) {
            // 找不到对应的科目版本
            logger.warn("accountId not exists, skip tryDelete()");
            return;
        }

        long accountTableId = param.getAccountTableId();
        ShareLockResult shareLockResult = lockService.tryWriteLock(accountTableId);
        // If the write lock cannot be taken, this Try fails with a KDBizException saying vouchers
        // may be being submitted.
        if(!shareLockResult.isLocked()){
            throw new KDBizException(ResManager.loadKDString("锁定凭证失败，系统可能正在提交凭证，请稍后再试。","LocalAccountVersionDeleteExecutor_0",FibdApp.instance.commonModule()));
        }

        OperateOption operateOption = OperateOption.create();
        // createOrg comes from the version's createorg_id and isassign is "1"; confirm sets both
        // the same way, so its run sees the same variables.
        operateOption.setVariableValue("createOrg",
            accountDyn.getString("createorg_id"));
        operateOption.setVariableValue("isassign", "1");
        // Only Try sets this flag, so the same operation in confirm runs without it.
        AccountVersionOpVars.setIsOnlyValidatorWork(operateOption, true);

        OperationResult operationResult = OperationServiceHelper.executeOperate(OPERATION_KEY_VERSION_DELETE,
            "bd_accountview", new Object[]{param.getAccountId()}, operateOption);
        String failedMsg = BDUtil.buildOperationResultFailedMsg(operationResult, false);
        // Any failure message fails the Try after the lock is already held; cancelDelete's
        // forceRelease is what frees it.
        if (!failedMsg.isEmpty()) {
            throw new KDBizException(failedMsg);
        }
    }

    @Override
    public void confirmDelete(CtsyAccountVersionDeleteParam param) throws KDBizException {
        logger.info("Enter local confirmDelete(), param: {}", param);
        DynamicObject accountDyn = queryAccountDyn(param.getAccountId());
        // A missing version at confirm still releases the lock before returning.
        if (accountDyn == null) {
            // 找不到对应的科目版本
            logger.warn("accountId not exists, skip confirmDelete()");

            lockService.forceRelease(param.getAccountTableId());

            return;
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("createOrg",
            accountDyn.getString("createorg_id"));
        operateOption.setVariableValue("isassign", "1");
        OperationResult operationResult = OperationServiceHelper.executeOperate(OPERATION_KEY_VERSION_DELETE,
            "bd_accountview", new Object[]{param.getAccountId()}, operateOption);
        // On failure this throws before the release below, so the lock stays held.
        if(!operationResult.isSuccess()){
            throw new KDBizException(BDUtil.buildOperationResultFailedMsg(operationResult, false));
        }

        lockService.forceRelease(param.getAccountTableId());
    }

    @Override
    public void cancelDelete(CtsyAccountVersionDeleteParam param) throws KDBizException {
        logger.info("Enter local cancelDelete(), param: {}", param);

        // Releases whether or not tryDelete took the lock, for example after tryDelete skipped a
        // missing version.
        lockService.forceRelease(param.getAccountTableId());

    }

    // 从缓存加载科目版本的创建组织
    private DynamicObject queryAccountDyn(long accountId){
        return BusinessDataServiceHelper.loadSingleFromCache(accountId,
            "bd_accountview", "createorg");
    }

}
