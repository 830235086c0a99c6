/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

import java.util.Map;
import java.util.List;

public interface IPageCache {

    default void put(String key, Object value) {
    }

    default void remove(String key) {
    }

    default String get(String key) {
        return null;
    }

    default String getBigObject(String key) {
        return null;
    }

    default void putBigObject(String cacheKey, String cacheStr) {
    }

    default Map<String, String> getAll() {
        return null;
    }

    default Object getPageId() {
        return null;
    }

    default void put(Map cache) {
    }

    default void removeBigObject(String key) {
    }

    default void batchRemove(List list) {
    }
}
