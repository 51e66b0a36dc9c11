/*
 * Chooses where a tenant's delete phase runs: a local executor when the tenant is the one serving
 * this request, otherwise a remote executor bound to that tenant.
 */
package kd.fi.bd.account.ctsy.versiondelete;

import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.util.StringUtils;
import kd.fi.bd.account.ctsy.versiondelete.executor.CtsyAccountVersionDeleteExecutor;
import kd.fi.bd.account.ctsy.versiondelete.executor.LocalAccountVersionDeleteExecutor;
import kd.fi.bd.account.ctsy.versiondelete.executor.RemoteAccountVersionDeleteExecutor;

// 在租户执行-删除的路由器
public class DeleteExecutorRouter {


    public static CtsyAccountVersionDeleteExecutor route(CtsyTenant ctsyTenant) {
        validateTenant(ctsyTenant);
        if (isLocalTenant(ctsyTenant)) {
            return new LocalAccountVersionDeleteExecutor();
        }
        return new RemoteAccountVersionDeleteExecutor(ctsyTenant);
    }

    private static boolean isLocalTenant(CtsyTenant ctsyTenant) {
        // 当前请求的 accountId 与目标租户的 accountId 一致即为本地租户
        return RequestContext.get().getAccountId().equals(ctsyTenant.getAccountId().toString());
    }

    private static void validateTenant(CtsyTenant ctsyTenant) {
        // Runs before isLocalTenant, which would otherwise dereference a null accountId.
        if(ctsyTenant == null || ctsyTenant.getAccountId() == null || StringUtils.isEmpty(ctsyTenant.getTenantId())){
            throw new IllegalArgumentException("ctsyTenant is null or accountId is null or tenantId is null");
        }
    }
}
