/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.service.upgrade;

/** The outcome of an upgrade step, as the step sets it: successful unless it says otherwise. */
public class UpgradeResult {

    private boolean success = true;
    private String log;
    private String errorInfo;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /** What the step reported: its outcome, log and error, as the host's upgrade record shows them. */
    @Override
    public String toString() {
        return "success=" + success + (log == null ? "" : ", log=" + log) + (errorInfo == null ? "" : ", errorInfo=" + errorInfo);
    }
}
