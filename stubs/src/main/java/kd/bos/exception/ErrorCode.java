/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.exception;

/** An error's code and message text. */
public class ErrorCode {

    private String code;
    private String message;

    public ErrorCode() {
    }

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode(String code, Object message) {
        this(code, message == null ? null : String.valueOf(message));
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
