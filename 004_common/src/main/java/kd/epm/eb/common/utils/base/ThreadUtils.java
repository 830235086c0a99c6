/*
 * Labels a stack frame as class(line); indexInt counts from getStackTrace itself, so 2 is the
 * direct caller.
 */
package kd.epm.eb.common.utils.base;

/**
 * 
 * <p>类描述：线程 util
 *
 */

public class ThreadUtils {

    public static String getAlgoKeyString(final int indexInt) {
        final StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[indexInt];

        return stackTraceElement.getClassName() + "(" + stackTraceElement.getLineNumber() + ")";
    }
    
}
