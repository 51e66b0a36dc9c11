/*
 * Runs the account version delete phases in another tenant by calling that tenant's web API. Each
 * phase sends the param as fastjson text under deleteParam to its own versiondelete path. It
 * converts the returned map into a CustomApiResult and throws KDBizException when its status is
 * false, so the phase fails.
 */
package kd.fi.bd.account.ctsy.versiondelete.executor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.fi.bd.account.ctsy.tcc.CtsyAccountVersionDeleteParam;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.ctsy.CtsyCommonService;
import kd.fi.bd.util.FibdApp;

// 目标租户是别的独立的租户
public class RemoteAccountVersionDeleteExecutor implements CtsyAccountVersionDeleteExecutor {

    private static final Log logger = LogFactory.getLog(RemoteAccountVersionDeleteExecutor.class);

    /**
     * Fixed at construction by the router; every call targets this tenant.
     */
    private final CtsyTenant ctsyTenant;
    private static final String DELETE_PARAM = "deleteParam";
    private CtsyCommonService ctsyCommonService = BDGLServiceFactory.getService(CtsyCommonService.class);

    public RemoteAccountVersionDeleteExecutor(CtsyTenant ctsyTenant) {
        this.ctsyTenant = ctsyTenant;
    }

    @Override
    public void tryDelete(CtsyAccountVersionDeleteParam param) throws KDBizException {
        // The whole param, tenant included, is serialized as one JSON string value, not as nested
        // fields.
        Map<String, Object> body = ImmutableMap.of(DELETE_PARAM, JSON.toJSONString(param));
        CustomApiResult<String> customApiResult = invokeWebApi(ctsyTenant.getTenantId(),
            ctsyTenant.getAccountId().toString(), "/v2/fibd/account/versiondelete/tryDelete",
            body);
        if (!customApiResult.isStatus()) {
            // Only this message resolves a tenant name through the common service; confirm and
            // cancel put the raw tenantId in theirs.
            throw new KDBizException(
                ResManager.loadKDString("租户%1$s锁定科目失败：%2$s", "RemoteAccountVersionDeleteExecutor_0", FibdApp.instance.commonModule(), ctsyCommonService.queryTenantNameByCtsyTenant(ctsyTenant), customApiResult.getMessage()));
        }
    }

    @Override
    public void confirmDelete(CtsyAccountVersionDeleteParam param) throws KDBizException {
        Map<String, Object> body = ImmutableMap.of(DELETE_PARAM, JSON.toJSONString(param));
        CustomApiResult<String> customApiResult = invokeWebApi(ctsyTenant.getTenantId(),
            ctsyTenant.getAccountId().toString(), "/v2/fibd/account/versiondelete/confirmDelete",
            body);
        if (!customApiResult.isStatus()) {
            throw new KDBizException(
                ResManager.loadKDString("租户%1$s删除科目失败：%2$s", "RemoteAccountVersionDeleteExecutor_1", FibdApp.instance.commonModule(), ctsyTenant.getTenantId(), customApiResult.getMessage()));
        }
    }

    @Override
    public void cancelDelete(CtsyAccountVersionDeleteParam param) throws KDBizException {
        Map<String, Object> body = ImmutableMap.of(DELETE_PARAM, JSON.toJSONString(param));
        CustomApiResult<String> customApiResult = invokeWebApi(ctsyTenant.getTenantId(),
            ctsyTenant.getAccountId().toString(), "/v2/fibd/account/versiondelete/cancelDelete",
            body);
        // A failed cancel call is reported as an unlock failure.
        if (!customApiResult.isStatus()) {
            throw new KDBizException(
                ResManager.loadKDString("租户%1$s解锁科目失败：%2$s", "RemoteAccountVersionDeleteExecutor_2", FibdApp.instance.commonModule(), ctsyTenant.getTenantId(), customApiResult.getMessage()));
        }
    }

    /**
     * The dispatch result is cast to a map, so a non-map response fails here with
     * ClassCastException. status, errorCode, message and data are copied one by one, each cast to
     * its expected type.
     */
    private <T> CustomApiResult<T> invokeWebApi(String tenantId, String accountId, String url,
        Map<String, Object> body) {
        logger.info("Start webapi invoke, tenantid = {}, accountId = {}, url = {}, body = {}",
            tenantId, accountId, url, body);
        // tenantId and accountId together select the target; accountId is the tenant's accountId
        // as a string.
        Object webApiResult = CtsyApiDispatchServiceHelper.invokeWebApi(tenantId, accountId, url, body);
        logger.info("WebApi invoke result: {}", webApiResult);
        @SuppressWarnings("unchecked")
        Map<String, Object> apiResultMap = (Map<String, Object>) webApiResult;
        CustomApiResult<String> customApiResult = new CustomApiResult<>();
        customApiResult.setStatus((Boolean) apiResultMap.get("status"));
        customApiResult.setErrorCode((String) apiResultMap.get("errorCode"));
        customApiResult.setMessage((String) apiResultMap.get("message"));
        customApiResult.setData((String) apiResultMap.get("data"));
        // Built as CustomApiResult<String> and returned under the caller's type by an unchecked
        // cast; every caller here uses String.
        return (CustomApiResult<T>) customApiResult;
    }
}
