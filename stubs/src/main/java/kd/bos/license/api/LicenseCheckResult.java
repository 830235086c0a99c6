/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.license.api;

/** The answer of a licence check. */
public class LicenseCheckResult {

    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
