/*
 * Local cache region "eb_$Template" for templates, looked up per account, with a longer eight-hour
 * timeout but only 300 items, reported as the template model read cache type.
 */
package kd.epm.eb.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.epm.eb.common.enums.CacheTypeEnum;

/**
 * 模板本地缓存
 */
public class TemplateLocalCache extends AbstractLocalCache {

    private final static CacheConfigInfo cacheConfig = new CacheConfigInfo();

    static {
        // 8 * 60 * 60 = 28,800 seconds, which is eight hours.
        cacheConfig.setTimeout(8 * 60 * 60);
        // The small limit keeps the region at 300 template entries at most.
        cacheConfig.setMaxItemSize(300);
    }

    private TemplateLocalCache(LocalMemoryCache cache) {
        super(cache);
    }

    public TemplateLocalCache() {
        this(CacheFactory.getCommonCacheFactory()
                .<String>$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "eb_$Template", cacheConfig));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.TemplateModelReadCache;
    }
}
