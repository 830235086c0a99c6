/*
 * Static put, get and remove calls on the platform application cache registered under APP_EB. Each
 * call fetches that cache again through AppCache.get and delegates to it.
 */
package kd.epm.eb.common.utils.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 应用级缓存的读写辅助
 */
public abstract class AbstractCacheServiceHelper {
    public final static String APP_EB = "epm.eb.app.cache";

    private static IAppCache getAppCache() {
        return AppCache.get(APP_EB);
    }

    public static void put(String key, Object value) {
        getAppCache().put(key, value);
    }

    /**
     * Same as put, but passes a timeout straight to the application cache.
     */
    public static void put(String key, Object value, int timeout) {
        getAppCache().put(key, value, timeout);
    }

    public static <T> T get(String key, Class<T> clazz) {
        return getAppCache().get(key, clazz);
    }

    public static void remove(String key) {
        getAppCache().remove(key);
    }
}
