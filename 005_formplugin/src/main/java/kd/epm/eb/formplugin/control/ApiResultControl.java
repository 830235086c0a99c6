package kd.epm.eb.formplugin.control;

public class ApiResultControl {

    public void setSuccess(boolean success) {
        // GAP: body to write
    }

    public void setData(Object number) {
        // GAP: body to write
    }

    public void setErrorCode(String errorCode) {
        // GAP: body to write
    }

    public void setStatus(Object success) {
        // GAP: body to write
    }

    public Object getSuccess() {
        // GAP: body to write
        return null;
    }

    public void setRequestId(String traceId) {
        // GAP: body to write
    }
}
