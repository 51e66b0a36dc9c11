// Stand-in for the platform's resource cache-key helper: the current account (data centre) id from the request context.
package kd.bos.dataentity.resource.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        RequestContext rc = RequestContext.getOrCreate();
        return rc.getAccountId() == null ? "" : rc.getAccountId();
    }
}
