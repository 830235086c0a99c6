/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Gives the caches (in-process maps), one per region. */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache<?>> local = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("default");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributed.computeIfAbsent(region == null ? "" : region, r -> new DistributeSessionlessCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    /**
     * The config is ignored in this stub, so entries never expire and no size limit applies,
     * unlike the host platform's local cache, which applies the given timeout and limits.
     */
    @SuppressWarnings("unchecked")
    public <T> LocalMemoryCache<T> $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return (LocalMemoryCache<T>) local.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache<T>());
    }

    public <T> LocalMemoryCache<T> $getOrCreateLocalMemoryCache(Object region, String type, CacheConfigInfo config) {
        return $getOrCreateLocalMemoryCache(String.valueOf(region), type, config);
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
