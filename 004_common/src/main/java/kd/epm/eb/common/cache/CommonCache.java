/*
 * Gives AbstractCache a Guava cache that records hit statistics and drops an entry 30 minutes
 * after it was last read or written, and reports itself as the common cache type.
 */
package kd.epm.eb.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import kd.epm.eb.common.enums.CacheTypeEnum;

/**
 * 通用缓存 访问后30分钟过期
 */
public class CommonCache extends AbstractCache {

    private CommonCache(Cache<String, Object> cache) {
        super(cache);
    }
    public CommonCache(){
        this(CacheBuilder
                .newBuilder()
                .recordStats()
                .expireAfterAccess(30, TimeUnit.MINUTES)
                .build());
    }
    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.CommonCache;
    }


}
