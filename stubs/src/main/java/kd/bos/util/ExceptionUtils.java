/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.util;

public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Exception t) {
        return null;
    }
}
