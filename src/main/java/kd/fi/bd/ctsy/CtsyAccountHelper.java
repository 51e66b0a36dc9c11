/*
 * Forwards account unassign checks and executions to a sub-tenant through the dispatch web API,
 * addressing each call by the tenant id and account id of the single CtsyTenant field. Both public
 * methods build an immutable request map, log it and the raw reply, then pass the reply to
 * parseApiResult, which accepts only a map carrying a Boolean status and hands back its data
 * entry. Every failure reaches the caller as CtsyInvocationException: ones already of that type
 * pass through unchanged, and any other exception is wrapped with its message.
 */
package kd.fi.bd.ctsy;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.fi.bd.assign.unassign.UnAssignCtx;
import kd.fi.bd.exception.CtsyInvocationException;

/***
 * 子租户API调用代理
 */
public class CtsyAccountHelper {

    private final static Log log = LogFactory.getLog(CtsyAccountHelper.class);

    private final CtsyTenant ctsyTenant;

    public CtsyAccountHelper(CtsyTenant ctsyTenant) {
        // Every call reads the tenant id and account id from this object, so a null tenant is
        // rejected here rather than on the first call.
        Preconditions.checkNotNull(ctsyTenant);
        this.ctsyTenant = ctsyTenant;
    }

    public boolean existBizOnLaterPeriods(long validateAccountId, Long orgId, Date startDate) {
        try {
            // ImmutableMap.of rejects null values, so a null orgId throws NullPointerException, as
            // does a null startDate on getTime; the generic catch below wraps either into
            // CtsyInvocationException.
            Map<String, Object> body = ImmutableMap.of(
                    "validateAccountId", validateAccountId,
                    "orgId", orgId,
                    "timestamp", startDate.getTime());
            log.info("Calling Web API with parameters: {}", body);
            Object result = CtsyApiDispatchServiceHelper.invokeWebApi(ctsyTenant.getTenantId(),
                    ctsyTenant.getAccountId().toString(),
                    "/v2/fibd/account/unassign/validate",
                    body);
            log.info("Web API call result: {}", result);
            // T is inferred as Boolean here, so a data entry that is null or not a Boolean fails
            // on the cast or the unboxing, and the generic catch wraps that failure.
            return parseApiResult(result);
        } catch (CtsyInvocationException e) {
            // Failures raised by parseApiResult already carry their own message and are rethrown
            // as they are, so they are not wrapped a second time.
            throw e;
        }
        catch (Exception e) {
            log.error(e);
            throw new CtsyInvocationException(ResManager.loadKDString("子租户API调用执行异常：%1$s。",
                    "CtsyAccountHelper_2", "fi-bd-common", e.getMessage()), e);
        }
    }


    public void doUnassign(Long orgId, UnAssignCtx unAssignCtx) {
        try {
            String unAssignCtxStr = SerializationUtils.toJsonString(unAssignCtx);
            Map<String, Object> body = ImmutableMap.of(
                    "orgId", orgId,
                    "unAssignCtxStr", unAssignCtxStr);
            log.info("Calling Web API with parameters: {}", body);
            Object result = CtsyApiDispatchServiceHelper.invokeWebApi(ctsyTenant.getTenantId(),
                    ctsyTenant.getAccountId().toString(),
                    "/v2/fibd/account/unassign/execute",
                    body);
            log.info("Web API call result: {}", result);
            // The returned data is ignored; the call only makes a false status or a non-map reply
            // raise an exception.
            parseApiResult(result);
        } catch (CtsyInvocationException e){
            throw e;
        }
        catch (Exception e) {
            throw new CtsyInvocationException(ResManager.loadKDString("子租户API调用执行异常：%1$s。",
                    "CtsyAccountHelper_2", "fi-bd-common", e.getMessage()), e);
        }
    }


    /**
     * A reply that is not a map, including null, raises the parse-error message with the raw
     * result in it.
     */
    private <T> T parseApiResult(Object result) {
        if(result instanceof Map) {
            Map<String, Object> resultMap = (Map<String, Object>) result;
            Boolean status = (Boolean) resultMap.get("status");
            // A missing status entry unboxes to NullPointerException, which the callers wrap as an
            // invocation failure; a false status raises the failure message built from the reply's
            // message entry.
            if(status) {
                return (T) resultMap.get("data"); // "status": true / false, "data": any object, "message": string
            }else {
                throw new CtsyInvocationException(ResManager.loadKDString("子租户API调用失败：%1$s。",
                        "CtsyAccountHelper_1", "fi-bd-common", resultMap.get("message")));
            }
        }else{
            throw new CtsyInvocationException(ResManager.loadKDString("子租户API调用结果解析异常：%1$s。",
                    "CtsyAccountHelper_0", "fi-bd-common", result));
        }
    }
}
