// Stand-in for the platform's business-app service: an app's id, derived from its number.
package kd.bos.servicehelper.devportal;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByAppNumber(String appNumber) {
        if (appNumber == null) {
            return null;
        }
        return UUID.nameUUIDFromBytes(appNumber.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
