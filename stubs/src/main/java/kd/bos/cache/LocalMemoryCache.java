/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A local (in-process) cache region: values by key. */
public class LocalMemoryCache<V> {

    private final Map<String, V> values = new ConcurrentHashMap<>();

    public V get(String key) {
        return key == null ? null : values.get(key);
    }

    public void put(String key, V value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        if (key != null) {
            values.remove(key);
        }
    }

    public void remove(String[] keys) {
        for (String k : keys) {
            remove(k);
        }
    }

    public void remove(Object key) {
        if (key instanceof String[]) {
            remove((String[]) key);
        } else if (key != null) {
            values.remove(String.valueOf(key));
        }
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void clear() {
        values.clear();
    }
}
