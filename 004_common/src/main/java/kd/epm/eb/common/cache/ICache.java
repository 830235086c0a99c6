/*
 * Operations every cache region supports: load-on-miss, lookup without loading, replacement, and
 * invalidation by exact key, key prefix or all entries.
 */
package kd.epm.eb.common.cache;

import kd.epm.eb.common.enums.CacheTypeEnum;

public interface ICache {

    <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader);

    <T> T getIfPresent(String key);

    void replaceCache(String key, Object value);

    void invalidateStartsWithKey(String prefix);

    void invalidateByKey(String key);

    void invalidateAll();

    CacheTypeEnum getCacheType();
}
