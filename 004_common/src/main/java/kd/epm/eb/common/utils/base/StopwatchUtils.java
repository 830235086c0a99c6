/*
 * Builds Guava stopwatches and labels their elapsed time with the calling class and line. One
 * shared stopwatch sits in a holder class that is loaded on first use and starts running when it
 * is created. The static methods read or restart that shared watch, and getStopwatch hands out a
 * fresh, already-started one.
 */
package kd.epm.eb.common.utils.base;

import com.google.common.base.Stopwatch;

/**
 * 
 * <p>类描述：秒表集合
 *
 */

public class StopwatchUtils {
    
    
    /**
    * <p>类描述：Guava提供的计时器-单例
    * 
    */
    private static class StopwatchSingleton {

        public static final Stopwatch instance = StopwatchUtils.getStopwatch();
    }

    public static Stopwatch getStopwatchSingletonInstance() {
        return StopwatchSingleton.instance;
    }
    
    
    public static void restartStopwatchSingletonInstance() {
        // reset stops and zeroes the watch first, because Guava's start throws on a stopwatch that
        // is already running.
        StopwatchSingleton.instance.reset(); 
        StopwatchSingleton.instance.start();
    }
    
    public static Stopwatch getStopwatch() {
        return Stopwatch.createStarted();
    }
    
    public static final String PREFIX = StopwatchUtils.class.getName();
    
    
    public static String getStopwatchString(Stopwatch stopwatch) {
        // Frame 0 is getStackTrace and frame 1 is this method, so frame 2 is the caller; e.g. the
        // result reads PREFIX, a space, the caller's class, "(42) " and the stopwatch's
        // elapsed-time text.
        final StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[2];
        return PREFIX + " " + stackTraceElement.getClassName() + "(" + stackTraceElement.getLineNumber() + ") " + stopwatch;
    }
    
    public static String getStopwatchInstanceString() {
        final StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[2];
        return PREFIX + " " + stackTraceElement.getClassName() + "(" + stackTraceElement.getLineNumber() + ") " + StopwatchSingleton.instance;
    }
}
