// Stand-in for the platform's business-app service: the id registered for an app number, else one derived from the number.
package kd.bos.servicehelper.devportal;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BizAppServiceHelp {
    private static final Map<String, String> IDS = new ConcurrentHashMap<>();

    private BizAppServiceHelp() {
    }

    public static String getAppIdByAppNumber(String appNumber) {
        if (appNumber == null) {
            return null;
        }
        String id = IDS.get(appNumber);
        return id != null ? id : UUID.nameUUIDFromBytes(appNumber.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** Stand-in internal: registers the id of an app number. */
    public static void registerApp(String appNumber, String appId) {
        IDS.put(appNumber, appId);
    }
}
