/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.api;

import java.util.Map;
import kd.bos.exception.KDBizException;

public class ApiResult {

    public static ApiResult success(Map result) {
        return new ApiResult();
    }

    public void setMessage(String message) {
    }

    public static ApiResult fail(Object value) {
        return new ApiResult();
    }

    public static ApiResult success(Object number) {
        return new ApiResult();
    }

    public void setErrorCode(String code) {
    }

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
        return null;
    }
}
