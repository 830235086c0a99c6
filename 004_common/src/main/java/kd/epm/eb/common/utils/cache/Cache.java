/*
 * Lazily created singleton ICache over the platform's distributed sessionless cache. Each
 * operation opens the cache region named by the current account id plus "budget-cache", passes its
 * key or type through getCacheKey, and delegates to the cache. Writes without an explicit lifetime
 * use the page-cache timeout in seconds. A null key or type makes a write return with no effect
 * and makes hGet return null.
 */
package kd.epm.eb.common.utils.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

public class Cache implements ICache {

    protected static final Log log = LogFactory.getLog(Cache.class);

    public static final String CACHE_REGION = "budget-cache";

    public static final int defaultTimeOut = CacheKeyUtil.getPageCacheKeyTimeout(); // 缓存存活时间

    public static final TimeUnit defaultTimeUnit = TimeUnit.SECONDS;

    /**
     * Volatile so the double-checked locking in get publishes a fully constructed instance to
     * other threads.
     */
    private volatile static ICache cache = null;

    /**
     * Checks twice, outside and inside the lock, so only the first callers synchronize and only
     * one instance is created.
     */
    public static ICache get() {
        if (cache == null) {
            synchronized (Cache.class) {
                if (cache == null) {
                    cache = new Cache();
                }
            }
        }
        return cache;
    }

    protected DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(getBudgetCacheKey(null));
    }

    /**
     * Opens a region scoped to a group. The group key is trimmed and appended to the
     * account-and-region name.
     */
    protected DistributeSessionlessCache getCache(@NotNull String cacheGroupKey) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(getBudgetCacheKey(cacheGroupKey));
    }

    /**
     * Region name is the account id, then "budget-cache", then the trimmed group key. A null group
     * adds no suffix.
     */
    private String getBudgetCacheKey(String cacheGroupKey) {
        StringBuilder _cacheKey = new StringBuilder();
        _cacheKey.append(CacheKeyUtil.getAcctId()).append(CACHE_REGION);
        if (cacheGroupKey != null) {
            _cacheKey.append(cacheGroupKey.trim());
        }
        return _cacheKey.toString();
    }

    /**
     * Returns the key unchanged; it is the hook subclasses may override to rewrite keys and types.
     */
    protected String getCacheKey(String cacheKey) {
        return cacheKey;
    }

    @Override
    public boolean contains(String key) {
        return getCache().contains(getCacheKey(key));
    }

    @Override
    public boolean contains(String type, String key) {
        // Only the type goes through getCacheKey; the field key is passed as given.
        return getCache().contains(getCacheKey(type), key);
    }

    @Override
    public String get(String key) {
        // Casts the stored value to String, so a non-string entry throws ClassCastException.
        return (String) getCache().get(getCacheKey(key));
    }

    @Override
    public String get(String type, String key) {
        return (String) getCache().get(getCacheKey(type), key);
    }

    @Override
    public List<String> getAll(String type, String[] keys) {
        return getCache().get(getCacheKey(type), keys);
    }

    @Override
    public void set(String key, String value) {
        set(key, value, defaultTimeOut, defaultTimeUnit);
    }

    @Override
    public void set(String key, String value, int timeout, TimeUnit timeUnit) {
        if (key == null) {
            return;
        }
        // A positive timeout with a unit sets a lifetime; otherwise the put overload without a
        // timeout is used.
        if (timeout > 0 && timeUnit != null) {
            getCache().put(getCacheKey(key), value, timeout, timeUnit);
        } else {
            getCache().put(getCacheKey(key), value);
        }
    }

    @Override
    public void set(String type, String key, String value) {
        set(type, key, value, defaultTimeOut, defaultTimeUnit);
    }

    @Override
    public void set(String type, String key, String value, int timeout, TimeUnit timeUnit) {
        if (type == null || key == null) {
            return;
        }
        // Unlike the single-key set, the timeout and unit are passed straight through with no
        // fallback branch.
        getCache().put(this.getCacheKey(type), key, value, timeout, timeUnit);
    }

    @Override
    public void hmSet(String type, Map<String, String> keyValues) {
        hmSet(type, keyValues, defaultTimeOut, defaultTimeUnit);
    }

    /**
     * Stores the whole map under one type, with the same timeout fallback rule as set.
     */
    @Override
    public void hmSet(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
        if (type == null) {
            return;
        }
        if (timeout > 0 && timeUnit != null) {
            getCache().put(getCacheKey(type), keyValues, timeout, timeUnit);
        } else {
            getCache().put(getCacheKey(type), keyValues);
        }
    }

    @Override
    public Map<String, String> hGet(String type) {
        if (type == null) {
            return null;
        }
        // Reads back every field stored under the type.
        return getCache().getAll(getCacheKey(type));
    }

    @Override
    public void remove(String key) {
        if (key == null) {
            return;
        }
        getCache().remove(getCacheKey(key));
    }
}
