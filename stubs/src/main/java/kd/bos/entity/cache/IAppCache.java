/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.cache;

public interface IAppCache {

    default void put(String key, Object value) {
    }

    default void put(String key, Object value, int timeout) {
    }

    default Object get(String key, Class clazz) {
        return null;
    }

    default void remove(String key) {
    }

    default void clear() {
    }
}
