/*
 * Wraps one distributed, sessionless cache region, named after this class, with put, get and
 * remove by string key. Every call fetches the cache from CacheFactory afresh. Values are stored
 * as text: strings as they are, numbers through toString and anything else as JSON, so get returns
 * that stored text.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class DistributeSessionlessCacheUtils {

    /**
     * 获取分布式缓存工具
     *
     * @return 缓存工具
     */
    public static DistributeSessionlessCache getDistributeSessionlessCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(DistributeSessionlessCacheUtils.class.getName());
    }

    /**
     * 工具 - 存缓存
     *
     * @param keyString   key
     * @param valueObject value
     * @param <T>         返回类型
     * @return 返回结果
     */
    public static <T> T put(String keyString, T valueObject) {
        // A null value stores nothing and returns null, so any value already cached under the key
        // stays.
        if (valueObject == null) {
            return null;
        }

        DistributeSessionlessCache distributeSessionlessCache = getDistributeSessionlessCache();

        if (valueObject instanceof String) {
            distributeSessionlessCache.put(keyString, (String) valueObject);
        } else if (valueObject instanceof Number) {
            Number number = (Number) valueObject;
            distributeSessionlessCache.put(keyString, number.toString());
        } else {
            // Other objects are serialized to JSON, so callers of get must parse them back.
            distributeSessionlessCache.put(keyString, JsonUtils.getJsonString(valueObject));
        }

        // Returns the original object rather than the stored text, so a value can be cached and
        // used in one expression.
        return valueObject;
    }

    /**
     * 工具 - 取缓存
     *
     * @param keyString key
     * @return 结果
     */
    public static String get(String keyString) {
        DistributeSessionlessCache distributeSessionlessCache = getDistributeSessionlessCache();
        // The cast to String matches put, which stores every value as text.
        return (String) distributeSessionlessCache.get(keyString);
    }

    /**
     * 工具 - 删缓存
     *
     * @param keyString key
     */
    public static void remove(String keyString) {
        DistributeSessionlessCache distributeSessionlessCache = getDistributeSessionlessCache();
        distributeSessionlessCache.remove(keyString);
    }
}
