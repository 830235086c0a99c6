/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The shared (distributed) cache of a region: string values by key, and maps of fields under a key;
 * in-process here. Time-outs are not applied.
 */
public class DistributeSessionlessCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            values.put(key, value);
        }
    }

    public void put(String key, String value, int timeoutSeconds) {
        put(key, value);
    }

    public void put(String key, String value, int timeout, TimeUnit timeUnit) {
        put(key, value);
    }

    /** A map of fields under a key (keyValues: a Map), merged into what is there. */
    @SuppressWarnings("unchecked")
    public void put(String key, Object keyValues) {
        if (key == null || keyValues == null) {
            return;
        }
        if (keyValues instanceof Map) {
            Map<String, String> map = (Map<String, String>) values.computeIfAbsent(key, k -> new ConcurrentHashMap<String, String>());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) keyValues).entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
        } else {
            values.put(key, String.valueOf(keyValues));
        }
    }

    public void put(String key, Object keyValues, int timeout, TimeUnit timeUnit) {
        put(key, keyValues);
    }

    /** One field of the map under a key. */
    @SuppressWarnings("unchecked")
    public void put(String key, String field, String value, int timeout, TimeUnit timeUnit) {
        Map<String, String> map = (Map<String, String>) values.computeIfAbsent(key, k -> new ConcurrentHashMap<String, String>());
        if (field != null && value != null) {
            map.put(field, value);
        }
    }

    public Object get(String key) {
        return key == null ? null : values.get(key);
    }

    /** One field of the map under a key. */
    public Object get(String key, Object field) {
        Object v = values.get(key);
        return v instanceof Map ? ((Map<?, ?>) v).get(String.valueOf(field)) : null;
    }

    /** Several fields of the map under a key, in the order asked; a missing field gives null. */
    public java.util.List<String> get(String key, String[] fields) {
        java.util.List<String> result = new java.util.ArrayList<>();
        if (fields != null) {
            for (String field : fields) {
                Object v = get(key, (Object) field);
                result.add(v == null ? null : String.valueOf(v));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getAll(String key) {
        Object v = values.get(key);
        return v instanceof Map ? new LinkedHashMap<>((Map<String, String>) v) : new LinkedHashMap<>();
    }

    public boolean contains(String key) {
        return key != null && values.containsKey(key);
    }

    public boolean contains(String key, String field) {
        Object v = values.get(key);
        return v instanceof Map && ((Map<?, ?>) v).containsKey(field);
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

    public void expireAfter(String key, int timeoutSeconds) {
    }

    @SuppressWarnings("unchecked")
    public void addList(String key, String value) {
        ((List<String>) values.computeIfAbsent(key, k -> new ArrayList<String>())).add(value);
    }

    @SuppressWarnings("unchecked")
    public String[] getList(String key) {
        Object v = values.get(key);
        return v instanceof List ? ((List<String>) v).toArray(new String[0]) : new String[0];
    }
}
