/*
 * A Guava cache, typed as TemplateModelReadCache, that holds at most 100 entries. Each entry is
 * dropped 60 minutes after its last read or write, and AbstractCache supplies storage and access.
 */
package kd.epm.eb.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import kd.epm.eb.common.enums.CacheTypeEnum;

/**
 *  模板模型缓存类
 */
public class TemplateCache extends AbstractCache{

    private TemplateCache(Cache<String, Object> cache) {
        super(cache);
    }

    public TemplateCache() {
        this(CacheBuilder.newBuilder()
                .maximumSize(100)
                .expireAfterAccess(60,TimeUnit.MINUTES)
                .build());
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.TemplateModelReadCache;
    }
}
