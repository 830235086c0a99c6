/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The shared caches of the apps, in-process maps. */
public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName == null ? "" : appName, k -> new IAppCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            @Override
            public void put(String key, Object value) {
                if (key != null) {
                    if (value == null) {
                        values.remove(key);
                    } else {
                        values.put(key, value);
                    }
                }
            }

            @Override
            public <T> T get(String key, Class<T> clazz) {
                Object v = key == null ? null : values.get(key);
                return clazz.isInstance(v) ? clazz.cast(v) : null;
            }

            @Override
            public void remove(String key) {
                if (key != null) {
                    values.remove(key);
                }
            }

            @Override
            public void clear() {
                values.clear();
            }
        });
    }
}
