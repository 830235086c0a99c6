/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    public void addTag(String key, Object value) {
    }

    public void close() {
    }
}
