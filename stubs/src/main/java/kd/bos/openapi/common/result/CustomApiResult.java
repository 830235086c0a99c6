/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {

    public static CustomApiResult success(Object value) {
        return null;
    }

    public static CustomApiResult fail(String value, String message) {
        return null;
    }
}
