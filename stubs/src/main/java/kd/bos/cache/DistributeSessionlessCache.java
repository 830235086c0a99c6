/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache;

import java.util.concurrent.TimeUnit;
import java.util.Map;

public class DistributeSessionlessCache {

    public void put(String key, String val, int value, TimeUnit timeUnit) {
    }

    public Object get(String key) {
        return null;
    }

    public void put(String keyString, String value) {
    }

    public void expireAfter(String cacheKey, int timeout) {
    }

    public void remove(String keyString) {
    }

    public boolean contains(String key) {
        return false;
    }

    public boolean contains(String value, String key) {
        return false;
    }

    public Object get(String key, Object value) {
        return null;
    }

    public void put(String value2, String key, String value, int timeout, TimeUnit timeUnit) {
    }

    public void put(String key, Object keyValues, int timeout, TimeUnit timeUnit) {
    }

    public void put(String key, Object keyValues) {
    }

    public Map<String, String> getAll(String key) {
        return null;
    }

    public void put(String key, String value, int timoutSeconds) {
    }

    public String[] getList(String entryCacheKey) {
        return null;
    }
}
