/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.xdb.util;

public class ConcurrentHashSet<T> {

    public ConcurrentHashSet() {
    }

    public ConcurrentHashSet(T value) {
    }

    public void add(Object value) {
    }

    public boolean isEmpty() {
        return false;
    }
}
