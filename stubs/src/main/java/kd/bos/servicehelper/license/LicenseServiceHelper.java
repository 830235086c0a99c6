/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** The licence service. No licence is installed here: every check is refused. */
public class LicenseServiceHelper {

    private static LicenseCheckResult refused() {
        return new LicenseCheckResult(Boolean.FALSE, "No licence is installed for this product.");
    }

    public static LicenseCheckResult checkLicenseRight(long userId, String appId, String entityKey) {
        return refused();
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObj, Long userId) {
        return refused();
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return refused();
    }

    public static String getProductVersion() {
        return "2.0";
    }
}
