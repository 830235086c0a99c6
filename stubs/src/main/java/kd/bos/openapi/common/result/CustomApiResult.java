/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.openapi.common.result;

/** The answer of an open API call: success with its data, or failure with an error code and message. */
public class CustomApiResult<T> {

    private final boolean status;
    private final String errorCode;
    private final String message;
    private final T data;

    private CustomApiResult(boolean status, String errorCode, String message, T data) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static CustomApiResult success(Object value) {
        return new CustomApiResult<>(true, null, null, value);
    }

    public static CustomApiResult fail(String value, String message) {
        return new CustomApiResult<>(false, value, message, null);
    }

    public boolean getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
