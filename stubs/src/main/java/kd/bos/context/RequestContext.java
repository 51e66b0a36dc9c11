// Stand-in for the platform's request context: one per thread, set by the host (tenant, account, user, trace).
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId = "tenant";
    private String accountId = "account";
    private long currUserId = 1L;
    private String traceId = UUID.randomUUID().toString();
    private String requestId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public static RequestContext copy(RequestContext rc) {
        RequestContext c = new RequestContext();
        if (rc != null) {
            c.tenantId = rc.tenantId;
            c.accountId = rc.accountId;
            c.currUserId = rc.currUserId;
            c.traceId = rc.traceId;
            c.requestId = rc.requestId;
        }
        return c;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRequestId() {
        return requestId;
    }
}
