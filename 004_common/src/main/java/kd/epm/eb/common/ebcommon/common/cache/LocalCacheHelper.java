/*
 * Puts and gets objects in a local in-memory cache scoped to the current account id under region
 * "bcm". Both methods share one configuration: timeout 10 and maximum memory size 100000.
 */
package kd.epm.eb.common.ebcommon.common.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;

/**
 *  local cache help
 */
public class LocalCacheHelper {

    private static final CacheConfigInfo cacheConfig = new CacheConfigInfo();
    static {
        cacheConfig.setTimeout(10);
        // Default size 100000 datamap
        cacheConfig.setMaxMemSize(100000);
    }

    public static void put(String key, Object content){
        // Null content is ignored, so a later get returns null for both a missing key and a
        // skipped null.
        if (content==null) {
            return;
        }
        CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(),"bcm",cacheConfig)
                .put(key,content);
    }

    public static <T> T get(String key, Class<T> clazz){
        return (T) CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(),"bcm",cacheConfig)
                .get(key);
    }
}
