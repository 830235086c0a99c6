/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.trace;

public class Tracer {

    /** A span that records nothing (tracing is off here). */
    public static TraceSpan create(String value, String value2) {
        return new TraceSpan();
    }

    public static boolean isTracing() {
        return false;
    }
}
