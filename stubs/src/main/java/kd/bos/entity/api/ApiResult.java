/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.api;

import java.util.Map;
import kd.bos.exception.KDBizException;

public class ApiResult {

    public static ApiResult success(Map result) {
        return success((Object) result);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** A failed result carrying the message. */
    public static ApiResult fail(Object value) {
        ApiResult r = new ApiResult();
        r.setMessage(value == null ? null : String.valueOf(value));
        return r;
    }

    /** A successful result carrying the data. */
    public static ApiResult success(Object number) {
        ApiResult r = new ApiResult();
        r.setSuccess(true);
        r.setData(number);
        return r;
    }

    public void setErrorCode(String code) {
        this.errorCode = code;
    }

    private String message;

    private String errorCode;

    private boolean success;

    private Object data;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public static ApiResult ex(KDBizException kdBizException) {
        ApiResult r = fail(kdBizException.getMessage());
        r.setErrorCode(kdBizException.getErrorCode().getCode());
        return r;
    }
}
