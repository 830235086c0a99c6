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

    public static ApiResult ex(KDBizException kdBizException) {
        return null;
    }
}
