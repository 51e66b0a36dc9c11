// Stand-in for the platform's licence service: always refuses; there is no licence here and no way to grant one.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult("no licence for group " + group);
    }

    public static LicenseCheckResult checkLicenseModulesAndValid(String module) {
        return new LicenseCheckResult("no licence for module " + module);
    }
}
