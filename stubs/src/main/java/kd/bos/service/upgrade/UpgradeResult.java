/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.service.upgrade;

public class UpgradeResult {

    public void setSuccess(boolean success) {
    }

    public void setLog(String log) {
    }

    public void setErrorInfo(String errorInfo) {
    }

    public boolean isSuccess() {
        return false;
    }

    public String getErrorInfo() {
        return null;
    }
}
