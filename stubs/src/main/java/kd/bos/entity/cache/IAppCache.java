/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.cache;

/** An app's shared cache: values by key. */
public interface IAppCache {

    void put(String key, Object value);

    default void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
    }

    <T> T get(String key, Class<T> clazz);

    void remove(String key);

    void clear();
}
