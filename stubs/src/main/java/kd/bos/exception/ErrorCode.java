/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.exception;

/** An error's code and message text. */
public class ErrorCode {

    private String code;
    private String message;

    public ErrorCode() {
    }

    public ErrorCode(String value, String value2) {
        this.code = value;
        this.message = value2;
    }

    public ErrorCode(String value, Object value2) {
        this(value, value2 == null ? null : String.valueOf(value2));
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
