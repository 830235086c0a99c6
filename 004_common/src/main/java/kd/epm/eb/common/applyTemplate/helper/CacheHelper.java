/*
 * Stores and reads string values by key in a distributed sessionless cache obtained once when the
 * class loads; an empty key makes either method throw KDBizException.
 */
package kd.epm.eb.common.applyTemplate.helper;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;

public class CacheHelper {

    private static DistributeSessionlessCache cache;

    static {
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    public static void put(String key, String val) {
        if (StringUtils.isEmpty(key)) {
            throw new KDBizException( "cachekey is empty");
        }
        // 10 * 60 * 1000 milliseconds is 600000 ms, so each value is kept for ten minutes.
        cache.put(key, val, 10 * 60 * 1000, TimeUnit.MILLISECONDS);
    }

    public static String get(String key) {
        if (StringUtils.isEmpty(key)) {
            throw new KDBizException("cachekey is empty");
        }
        return (String) cache.get(key);
    }

}
