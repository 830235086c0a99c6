/*
 * Adapts a string-keyed Guava Cache to ICache; subclasses only choose how the cache is built and
 * which type they report. Values are held as Object and cast to the caller's type on read, so a
 * mismatched type shows up only where the value is used.
 */
package kd.epm.eb.common.cache;

import com.google.common.cache.Cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;

public abstract class AbstractCache implements ICache {

    private final Cache<String,Object> _cache;

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractCache.class);

    public AbstractCache(Cache<String,Object> cache){
        Objects.requireNonNull(cache);
        this._cache = cache;
    }

    /**
     * 使用无参的load更方便lambda调用
     * @param key 缓存key
     * @param loader 加载器
     * @param <T> 值类型
     * @return 缓存值
     */
    @Override
    public <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        try {
            // On a miss, Guava runs the loader once for the key and stores the result, and other
            // callers asking for that key wait for it.
            return (T) this._cache.get(key,loader::load);

        } catch (ExecutionException e) {
            log.error(e);
            throw new RuntimeException(String.format("getOrLoad key[%s] fail!",key), e);
        }
    }


    @Override
    public void invalidateStartsWithKey(String key) {
        // Matching keys are gathered into a list first and then invalidated in one call.
        List<String> cacheKeylst = new ArrayList<String>();
        this._cache.asMap().keySet().forEach(cacheKey -> {
            if (cacheKey.startsWith(key)) cacheKeylst.add(cacheKey);
        });
        this._cache.invalidateAll(cacheKeylst);
    }

    @Override
    public void invalidateByKey(String key) {
        this._cache.invalidate(key);
    }
    @Override
    public void invalidateAll() {
        this._cache.invalidateAll();
    }

    @Override
    public <T> T getIfPresent(String key) {
        return (T) this._cache.getIfPresent(key);
    }

    @Override
    public void replaceCache(String key, Object v) {

        this._cache.put(key, v);

    }

}
