/*
 * Local cache region "eb_$dimMemberCache" for dimension and member data, looked up per account,
 * with entries timing out after three hours (10,800 seconds), up to 100,000 items, and reported as
 * the dimension/member cache type.
 */
package kd.epm.eb.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.epm.eb.common.enums.CacheTypeEnum;

/**
 * 维度/成员本地缓存
 */
public class DimMemberLocalCache extends AbstractLocalCache {

    private final static CacheConfigInfo cacheConfig = new CacheConfigInfo();

    static {
        cacheConfig.setTimeout(3 * 60 * 60);
        cacheConfig.setMaxItemSize(50 * 2000);
    }

    private DimMemberLocalCache(LocalMemoryCache cache) {
        super(cache);
    }

    /**
     * The account id and the region name together select which underlying cache this instance
     * wraps.
     */
    public DimMemberLocalCache() {
        this(CacheFactory.getCommonCacheFactory()
                .<String>$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "eb_$dimMemberCache", cacheConfig));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.DimMemberCache;
    }
}
