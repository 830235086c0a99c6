/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache;

public class LocalMemoryCache {

    public Object get(String key) {
        return null;
    }

    public void put(String key, Object value) {
    }

    public void remove(Object key) {
    }

    public void clear() {
    }
}
