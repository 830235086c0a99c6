/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.exception;

public class ErrorCode {

    public ErrorCode() {
    }

    public ErrorCode(String value, String value2) {
    }

    public ErrorCode(String value, Object value2) {
    }

    public String getCode() {
        return null;
    }
}
