/*
 * Hands out one cache instance per account id for each of four cache kinds, keyed by
 * CacheKeyUtil.getAcctId() in static ConcurrentHashMaps. Each getter uses computeIfAbsent, so
 * concurrent first calls for one account create a single instance and later calls return that same
 * one.
 */
package kd.epm.eb.common.cache.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.epm.eb.common.cache.ICache;
import kd.epm.eb.common.cache.TemporaryCache;
import kd.epm.eb.common.cache.localcache.CommonLocalCache;
import kd.epm.eb.common.cache.localcache.DimMemberLocalCache;
import kd.epm.eb.common.cache.localcache.TemplateLocalCache;

public class CacheGenFactory {
    /**
     * The four maps are independent, so one account id gets a separate instance in each, and this
     * class never removes an entry.
     */
    private static Map<String, ICache> commonCachFoctory = new ConcurrentHashMap<>();
    private static Map<String, ICache> temporaryCacheFoctory = new ConcurrentHashMap<>();
    private static Map<String, ICache> templateModelReadFoctory = new ConcurrentHashMap<>();
    private static Map<String, ICache> dimMemberCacheFoctory = new ConcurrentHashMap<>();

    public static ICache getCommonCache(){
        return commonCachFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(), (key) -> new CommonLocalCache());
    }

    public static ICache getTemporaryCache(){
        return temporaryCacheFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(), (key) -> new TemporaryCache());
    }
    public static ICache getTemplateModelReadCache(){
        return templateModelReadFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(), (key) -> new TemplateLocalCache());
    }

    public static ICache getDimMemberCacheCache(){
        return dimMemberCacheFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(), (key) -> new DimMemberLocalCache());
    }
}
