/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.validate;

public class ErrorLevel {
    public static Object Warning;

    public static class Error {

        public static Object name() {
            return null;
        }
    }

    public static ErrorLevel Error;

    public Object name() {
        return null;
    }
}
