/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.trace.tracer;

public class MemSpanTrace implements AutoCloseable {

    public static MemSpanTrace create(String value, String value2) {
        return null;
    }

    public void close() {
    }
}
