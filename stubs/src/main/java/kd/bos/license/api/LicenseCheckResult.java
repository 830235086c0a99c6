/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.license.api;

public class LicenseCheckResult {

    public Object getHasLicense() {
        return null;
    }

    public String getMsg() {
        return null;
    }
}
