/*
 * Wraps a platform LocalMemoryCache and adds load-on-miss and prefix invalidation on top of it,
 * while subclasses only choose the cache region and report a cache type. Keys read through
 * getOrLoad are also recorded in a local set, which invalidateStartsWithKey scans for matching
 * prefixes; the other invalidation methods remove keys from that set as well as from the cache.
 */
package kd.epm.eb.common.cache.localcache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.LocalMemoryCache;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.cache.ICache;

/**
 * 本地缓存抽象类
 */
public abstract class AbstractLocalCache implements ICache {

    private final LocalMemoryCache cache;
    /**
     * Only getOrLoad records keys here, so entries written solely through replaceCache are not
     * found by a prefix scan.
     */
    private Set<String> cacheKey = new HashSet<>();

    protected AbstractLocalCache(LocalMemoryCache cache) {
        this.cache = cache;
    }

    @Override
    public <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        // A null from the cache counts as a miss, so the loader runs and its result is stored
        // before the key is recorded.
        T value = (T) cache.get(key);
        if (value == null) {
            value = loader.load();
            cache.put(key, value);
        }
        cacheKey.add(key);
        return value;
    }

    @Override
    public <T> T getIfPresent(String key) {
        return (T) cache.get(key);
    }

    @Override
    public void replaceCache(String key, Object v) {
        cache.remove(key);
        cache.put(key, v);
    }

    @Override
    public void invalidateStartsWithKey(String key) {
        // The given key is always removed, even if untracked; prefix matches come only from
        // recorded keys, e.g. recorded "a:1", "a:2", "b:1" with key "a:" removes "a:", "a:1" and
        // "a:2".
        List<String> removeKeys = new ArrayList<>();
        removeKeys.add(key);
        cacheKey.forEach(k -> {
            if (k.startsWith(key))
                removeKeys.add(k);
        });
        if (!removeKeys.isEmpty()) {
            cache.remove(removeKeys.toArray(new String[0]));
            cacheKey.removeAll(removeKeys);
        }
    }

    @Override
    public void invalidateByKey(String key) {
        cache.remove(key);
        cacheKey.remove(key);
    }

    @Override
    public void invalidateAll() {
        cache.clear();
        cacheKey.clear();
    }
}
