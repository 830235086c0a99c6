package kd.epm.eb.formplugin.control;

import kd.bos.entity.api.ApiResult;

/**
 * Result of the budget control open APIs: the platform result plus the control status and the
 * trace id of the request.
 */
public class ApiResultControl extends ApiResult {

    private boolean status;

    private String requestId;

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
