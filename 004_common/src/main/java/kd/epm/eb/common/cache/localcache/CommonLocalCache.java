/*
 * General-purpose local cache region "eb_$commonCache", looked up per account through the common
 * cache factory, with a three-hour timeout, room for 100,000 items, and reported as the common
 * cache type.
 */
package kd.epm.eb.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.epm.eb.common.enums.CacheTypeEnum;

/**
 * 公共本地缓存
 */
public class CommonLocalCache extends AbstractLocalCache {

    private static final CacheConfigInfo cacheConfig = new CacheConfigInfo();

    static {
        cacheConfig.setTimeout(3 * 60 * 60);//3小时
        // 50 * 2000 gives a limit of 100,000 items.
        cacheConfig.setMaxItemSize(50 * 2000);
    }

    private CommonLocalCache(LocalMemoryCache cache) {
        super(cache);
    }

    /**
     * The current account id is part of the lookup, so each account works on its own region.
     */
    public CommonLocalCache() {
        this(CacheFactory.getCommonCacheFactory()
                .<String>$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "eb_$commonCache", cacheConfig));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.CommonCache;
    }
}
