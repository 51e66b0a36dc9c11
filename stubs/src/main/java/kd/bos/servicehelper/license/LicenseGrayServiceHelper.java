// Stand-in for the platform's gray-licence service: always refuses; there is no licence here and no way to grant one.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseGrayServiceHelper {
    private LicenseGrayServiceHelper() {
    }

    public static LicenseCheckResult checkGrayLicense(String feature) {
        return new LicenseCheckResult("no gray licence for " + feature);
    }
}
