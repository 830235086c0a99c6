/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String value, String value2) {
        return null;
    }

    public static boolean isTracing() {
        return false;
    }
}
