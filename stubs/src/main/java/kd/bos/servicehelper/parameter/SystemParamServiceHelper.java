// Stand-in for the platform's system-parameter service: answers the app parameter values set through setAppParameter, else null.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {
    private static final Map<String, Object> APP_PARAMS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        return APP_PARAMS.get(key(appParam.getAppId(), appParam.getOrgId(), name));
    }

    /** Stand-in internal: sets the app parameter's value for an org (null removes it). */
    public static void setAppParameter(String appId, Long orgId, String name, Object value) {
        if (value == null) {
            APP_PARAMS.remove(key(appId, orgId, name));
        } else {
            APP_PARAMS.put(key(appId, orgId, name), value);
        }
    }

    private static String key(String appId, Long orgId, String name) {
        return appId + "|" + orgId + "|" + name;
    }
}
