/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.login.utils;

public class ErrorCodeUtils {

    /** A system error with the message. */
    public static Object getSystemErrorCode(String errMsg) {
        return new kd.bos.exception.ErrorCode("systemError", errMsg);
    }
}
