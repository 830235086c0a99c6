/*
 * A Guava cache with no size cap that records hit statistics. Each entry expires one minute after
 * its last access, the type reported is TemporaryCache, and storage and access come from
 * AbstractCache.
 */
package kd.epm.eb.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import kd.epm.eb.common.enums.CacheTypeEnum;

public class TemporaryCache extends AbstractCache {

    private TemporaryCache(Cache<String, Object> cache) {
        super(cache);
    }

    public TemporaryCache() {
        this(CacheBuilder.newBuilder()
                .recordStats()
                .expireAfterAccess(1,TimeUnit.MINUTES)
                .build());
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.TemporaryCache;
    }
}
