/*
 * Keeps export timing markers in the shared "epm" distributed cache. setExpireTime stores a marker
 * under a key with a lifetime, and isExpireKey reports the key as expired once the marker is gone,
 * so a key counts as expired both after its lifetime ends and if it was never set.
 */
package kd.epm.eb.common.report.excel;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 分布式缓存辅助类
 */
public class DistributedCacheHelper {

    /**
     * 设置缓存中指定键的过期时间
     * @param cacheKey 缓存的键
     * @param timeout 过期时间（秒）
     */
    public static void setExpireTime(String cacheKey, int timeout) {
        final DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("epm");
        // The marker value has to be present before expireAfter can set its lifetime on the key.
        distributeSessionlessCache.put(cacheKey, "beginExport");
        distributeSessionlessCache.expireAfter(cacheKey, timeout);
    }

    /**
     * 从缓存中获取指定键的值
     * @param cacheKey 缓存的键
     * @return 缓存的值
     */
    public static String getCacheValue(String cacheKey) {
        final DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm");
        return (String) distributeSessionlessCache.get(cacheKey);
    }

    /**
     * 判断指定的缓存键是否已经过期
     * @param cacheKey 缓存的键
     * @return 如果缓存中指定键的值为空，则返回true，表示已过期；否则返回false，表示未过期
     */
    public static boolean isExpireKey(String cacheKey) {
        final String cacheValue = getCacheValue(cacheKey);
        // Any missing or empty value counts as expired.
        return StringUtils.isEmpty(cacheValue);
    }
}
