/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.util;

public class ExceptionUtils {

    /** The exception's stack trace as text, causes included. */
    public static String getExceptionStackTraceMessage(Exception t) {
        if (t == null) {
            return null;
        }
        java.io.StringWriter text = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(text));
        return text.toString();
    }
}
