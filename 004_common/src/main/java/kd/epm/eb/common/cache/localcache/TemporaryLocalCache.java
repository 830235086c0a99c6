/*
 * Short-lived local cache region "eb_$temporaryCache", looked up per account, whose entries expire
 * ten seconds after being stored, with up to 100,000 items. It reports the same common cache type
 * as CommonLocalCache.
 */
package kd.epm.eb.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.epm.eb.common.enums.CacheTypeEnum;

/**
 * 临时本地缓存
 */
public class TemporaryLocalCache extends AbstractLocalCache {

    private final static CacheConfigInfo cacheConfig = new CacheConfigInfo();

    static {
        cacheConfig.setTimeout(10); //10秒
        cacheConfig.setMaxItemSize(50 * 2000);
    }

    private TemporaryLocalCache(LocalMemoryCache cache) {
        super(cache);
    }

    public TemporaryLocalCache() {
        this(CacheFactory.getCommonCacheFactory()
                .<String>$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "eb_$temporaryCache", cacheConfig));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        // Returns CommonCache, so callers that select a cache by type cannot tell this region
        // apart from CommonLocalCache.
        return CacheTypeEnum.CommonCache;
    }


}
