/*
 * Stores objects in a form page cache as Base64 serialized text and reads them back by key, with
 * the key defaulting to the object's runtime class name. Callers must expect the stored type,
 * since get casts without checking.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 序列化缓存
 */
public class CacheSerializationUtils {

    /**
     * 放入缓存
     */
    public static <T> T put(IPageCache pageCache, String key, T t) {
        // A null value is neither stored nor removed from the cache; the method just returns null.
        if (t == null) {
            return null;
        }
        pageCache.put(key, SerializationUtils.serializeToBase64(t));
        return t;
    }

    /**
     * 放入缓存
     */
    public static <T> T put(IPageCache pageCache, T t) {
        if (t == null) {
            return null;
        }
        return put(pageCache, t.getClass().getName(), t);
    }

    /**
     * 获取缓存
     *
     * @param pageCache pageCache
     * @param key       key
     * @param <T>       <T>
     * @return <T>
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(IPageCache pageCache, String key) {
        String value = pageCache.get(key);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return (T) SerializationUtils.deSerializeFromBase64(value);
    }

}
