/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache;

import java.util.function.Supplier;

public class ThreadCache {

    public static boolean exists(String value) {
        return false;
    }

    public static Object get(String key) {
        return null;
    }

    public static void put(String key, Object value) {
    }

    public static Object get(String key, Object value) {
        return null;
    }

    public static Object get(String key, Supplier supplier) {
        return null;
    }

    public static void remove(String key) {
    }
}
