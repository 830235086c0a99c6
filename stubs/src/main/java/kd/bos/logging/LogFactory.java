/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.logging;

public class LogFactory {

    /** A log that writes nothing; the callers log on every path, so it must not be null. */
    public static Log getLog(Object value) {
        return new Log();
    }
}
