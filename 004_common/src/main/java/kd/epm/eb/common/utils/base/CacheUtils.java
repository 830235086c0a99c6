/*
 * Two caching layers. One is a process-wide Guava LoadingCache of at most 16 entries, each
 * expiring 15 minutes after last access; the other is a set of helpers that store strings, numbers
 * or JSON in a form's page cache. A miss in the Guava cache loads a shared sentinel, which readers
 * turn into null. computeIfAbsent does an unlocked read and then a second read under a per-key
 * striped lock, so concurrent callers for one key run the supplier once. Page-cache keys default
 * to class names, and boolean flags are stored as the presence of a key.
 */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.Striped;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import kd.bos.form.IPageCache;

import org.apache.commons.lang3.StringUtils;

public class CacheUtils {

    /**
     * Marker type for the sentinel, kept in its own class so it cannot equal any value a caller
     * stores.
     */
    private static class NullPojo {
    }

    /**
     * Holder class, so the sentinel is created on first use and shared by every load.
     */
    private static class NullPojoSingleton {
        public static final NullPojo INSTANCE = new NullPojo();
    }

    private static class LoadingCacheSingleton {
        public static final LoadingCache<String, Object> INSTANCE = CacheBuilder.newBuilder()
                .maximumSize(16)
                .expireAfterAccess(15, TimeUnit.MINUTES)
                .build(
                        new CacheLoader<String, Object>() {
                            @Override
                            public Object load(String keyString) {
                                // The loaded sentinel is cached under the missed key, so misses
                                // also take up places within the 16-entry limit until they are
                                // overwritten or expire.
                                return NullPojoSingleton.INSTANCE;
                            }
                        });
    }

    public static <T> void loadingCachePut(String keyString, T t) {
        LoadingCacheSingleton.INSTANCE.put(keyString, t);
    }

    public static <T> T loadingCacheGet(String keyString) {
        try {
            final Object object = LoadingCacheSingleton.INSTANCE.get(keyString);
            // NullPojo does not override equals, so only the shared sentinel instance maps to
            // null.
            if (object == null || object.equals(NullPojoSingleton.INSTANCE)) {
                return null;
            }
            return (T) object;
        } catch (Throwable t) {
            // Any failure from the cache lookup is rethrown wrapped in an
            // IllegalArgumentException.
            throw new IllegalArgumentException(t);
        }
    }

    public static class StripedSingleton {
        /**
         * Sixteen locks chosen by key hash; two keys may share a lock, which only serializes them
         * and never mixes their values.
         */
        public static final Striped<Lock> instance = Striped.lock(16);
    }

    public static <T> T computeIfAbsent(Striped<Lock> striped, String keyString,Supplier<T> supplier) {
        T t = loadingCacheGet(keyString);
        if (t == null) {
            Lock lock = striped.get(keyString);
            lock.lock();
            try {
                // Read again under the lock, because another thread may have filled the key while
                // this one waited.
                t = loadingCacheGet(keyString);
                if (t == null) {
                    t = supplier.get();
                    loadingCachePut(keyString, t);
                }
            } finally {
                lock.unlock();
            }
        }
        return t;
    }

    public static <T> T loadingCacheComputeIfAbsent(String keyString, Supplier<T> supplier) {
        return computeIfAbsent(StripedSingleton.instance,keyString, supplier);
    }

    public static void loadingCacheInvalidateAll() {
        LoadingCacheSingleton.INSTANCE.invalidateAll();
    }

    public static void loadingCacheInvalidate(String keyString) {
        LoadingCacheSingleton.INSTANCE.invalidate(keyString);
    }

    /**
     * 得到缓存的json，并转化为T
     */
    public static <T> T get(final IPageCache pageCache, String keyString, Class<T> clazz) {
        String valueString = pageCache.get(keyString);
        if (StringUtils.isBlank(valueString)) {
            return null;
        }
        return JsonUtils.readValue(valueString, clazz);
    }

    /**
     * 得到缓存的json，并转化为T
     */
    public static <T> T get(final IPageCache pageCache, String keyString, TypeReference<T> typeReference) {
        String valueString = pageCache.get(keyString);
        if (StringUtils.isBlank(valueString)) {
            return null;
        }
        return JsonUtils.readValue(valueString, typeReference);
    }

    /**
     * 设置缓存，如果传参是一个字符串，这个字符要是一个json字符
     *
     * @param pageCache pageCache
     * @param keyString keyString
     * @param t         T
     */
    public static <T> T put(final IPageCache pageCache, String keyString, T t) {
        // A string is stored as given and is expected to be JSON already, and a blank one is
        // skipped. A number is stored as its toString, and anything else is serialized to JSON.
        // Null and blank strings return null without touching the cache.
        if (t == null) {
            return null;
        } else if (t instanceof String) {
            String contentString = (String) t;
            if (StringUtils.isBlank(contentString)) {
                return null;
            }
            pageCache.put(keyString, contentString);
        } else if (t instanceof Number) {
            Number number = (Number) t;
            pageCache.put(keyString, number.toString());
        } else {
            //JSON字符串
            pageCache.put(keyString, JsonUtils.getJsonString(t));
        }
        return t;
    }

    /**
     * 设置缓存，如果传参是一个字符串，这个字符串要是一个json字符
     */
    public static <T> T put(final IPageCache pageCache, T t) {
        if (t == null) {
            return null;
        }
        // Keying by the runtime class name matches get(pageCache, Class) and getJsonString, which
        // look up clazz.getName().
        return put(pageCache, t.getClass().getName(), t);
    }

    /**
     * @param pageCache pageCache
     * @param keyString keyString
     * @return String
     */
    public static String get(final IPageCache pageCache, String keyString) {
        return pageCache.get(keyString);
    }

    /**
     * 得到缓存的json，并转化为T
     */
    public static <T> T get(final IPageCache pageCache, Class<T> clazz) {
        String valueString = pageCache.get(clazz.getName());
        if (StringUtils.isBlank(valueString)) {
            return null;
        }
        return JsonUtils.readValue(valueString, clazz);
    }

    /**
     * 得到缓存的json
     */
    public static <T> String getJsonString(final IPageCache pageCache, Class<T> clazz) {
        return pageCache.get(clazz.getName());
    }

    /**
     * @param pageCache pageCache
     * @param keyString keyString
     * @return String
     */
    public static String getAndRemove(final IPageCache pageCache, String keyString) {
        // The finally removes the key after its value has been read, so the entry is consumed even
        // if the read throws.
        try {
            return pageCache.get(keyString);
        } finally {
            pageCache.remove(keyString);
        }
    }

    /**
     * 删除缓存
     */
    public static <T> void remove(final IPageCache pageCache, T t) {
        // A String is taken as the key itself and a Class as its name; any other object removes
        // the entry keyed by its runtime class name, matching put(pageCache, t).
        if (t instanceof String) {
            String contentString = (String) t;
            pageCache.remove(contentString);
        } else if (t instanceof Class) {
            //如果是一个class类型
            Class<?> clazz = (Class<?>) t;
            pageCache.remove(clazz.getName());
        } else {
            pageCache.remove(t.getClass().getName());
        }
    }


    /**
     * 放入指定key，存放boolean值
     *
     * @param pageCache pageCache
     * @param keyString keyString
     * @param cacheKeyBoolean cacheKeyBoolean
     */
    public static boolean setBoolean(final IPageCache pageCache, String keyString, boolean cacheKeyBoolean) {
        // True stores the key as its own value, so getBoolean sees a non-empty string; false
        // removes the key instead of storing a value.
        if (cacheKeyBoolean) {
            pageCache.put(keyString, keyString);
        } else {
            pageCache.remove(keyString);
        }
        return cacheKeyBoolean;
    }

    /**
     * pageCache
     *
     * @param pageCache pageCache
     * @param keyString keyString
     * @return boolean
     */
    public static boolean getBoolean(final IPageCache pageCache, String keyString) {
        //获取表单中的活动缓存
        return StringUtils.isNotEmpty(pageCache.get(keyString));
    }

}
