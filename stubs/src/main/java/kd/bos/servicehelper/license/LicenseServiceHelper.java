/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkLicenseRight(long value, String id, String entityKey) {
        return null;
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String value, Long userId) {
        return null;
    }

    public static LicenseCheckResult checkPerformGroup(String value) {
        return null;
    }

    public static String getProductVersion() {
        return null;
    }
}
