/*
 * Receives the Try, confirm and cancel phases of the account version delete TCC service, casts
 * each param to CtsyAccountVersionDeleteParam and hands it to the executor DeleteExecutorRouter
 * picks for its tenant.
 */
package kd.fi.bd.account.ctsy.tcc;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.fi.bd.account.ctsy.versiondelete.DeleteExecutorRouter;

// 租户科目版本删除TCC ServiceImpl
public class CtsyAccountVersionDeleteTCCService extends TCCAdapterService {

    @SuppressWarnings("unused")
    public void Try(Object param) throws Exception {
        CtsyAccountVersionDeleteParam deleteParam = (CtsyAccountVersionDeleteParam) param;
        CtsyTenant ctsyTenant = deleteParam.getCtsyTenant();
        DeleteExecutorRouter.route(ctsyTenant).tryDelete(deleteParam);
    }

    @SuppressWarnings("unused")
    public DtxResponse confirm(Object param, Object context) throws Exception {
        CtsyAccountVersionDeleteParam deleteParam = (CtsyAccountVersionDeleteParam) param;
        CtsyTenant ctsyTenant = deleteParam.getCtsyTenant();
        DeleteExecutorRouter.route(ctsyTenant).confirmDelete(deleteParam);
        // TODO 返回值
        return null;
    }

    @SuppressWarnings("unused")
    public void cancel(Object param) throws Exception {
        CtsyAccountVersionDeleteParam deleteParam = (CtsyAccountVersionDeleteParam) param;
        CtsyTenant ctsyTenant = deleteParam.getCtsyTenant();
        DeleteExecutorRouter.route(ctsyTenant).cancelDelete(deleteParam);
    }

}
