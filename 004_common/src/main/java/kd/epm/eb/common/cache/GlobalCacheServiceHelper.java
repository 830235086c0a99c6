/*
 * Static front over four caches supplied by CacheGenFactory: common, temporary, template-model
 * read-only and dimension-member. Reads call the chosen cache's getOrLoad with a caller-supplied
 * ILoader; invalidation and replacement pick the cache by CacheTypeEnum. Temporary-cache keys are
 * lowercased and prefixed with an id kept in ThreadCache, so entries from separate prefixes do not
 * collide. Dimension keys are prefixed with a per-model code from getEncoderKey, which lets a
 * whole model's entries be cleared by prefix.
 */
package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.factory.CacheGenFactory;
import kd.epm.eb.common.enums.CacheTypeEnum;

public class GlobalCacheServiceHelper {

    /**
     * Maps a model key to its code of the form "n||"; no code here removes entries, so codes stay
     * fixed once assigned.
     */
    private static final Map<String, String> coderMap = new ConcurrentHashMap<>();

    /**
     * Supplies the sequence numbers for new codes: the first key gets "0||", the second "1||", and
     * so on.
     */
    private static final AtomicInteger incrementer = new AtomicInteger(0);


    /**
     * Callback that produces the value for a key; it is handed unchanged to the cache's getOrLoad.
     */
    public interface ILoader<T> {
        T load();
    }


    /**
     * 获取当前线程的缓存前缀，不存在时生成
     *
     * @return
     */
    public static String getOrCreateCacheKey() {
        // The id is generated on first use under "cache_node_prefix" and reused by later calls in
        // the same ThreadCache scope, so all node keys from that scope share one prefix.
        return ThreadCache.get("cache_node_prefix", () -> DBServiceHelper.genStringId());
    }

    private static String packKey(String prefix, String key) {
        // For example, prefix "abc" and key "x" give "abc|x".
        return prefix + "|" + key;
    }


    /**
     * 通用缓存取值
     *
     * @param key
     * @param loader
     * @param <T>
     * @return
     */
    public static <T> T getOrLoadFromCommonCache(String key,
                                                 ILoader<T> loader) {
        return CacheGenFactory.getCommonCache().getOrLoad(key, loader);
    }


    /**
     * 获取key对应的编码前缀，不存在时按自增序号生成
     *
     * @param key
     * @return
     */
    public static String getEncoderKey(String key) {
        // Lock-free fast path for keys that already have a code.
        if (coderMap.get(key) != null) {
            return coderMap.get(key);
        }
        // Double-checked under the lock so that two threads that both saw null do not each take a
        // sequence number and overwrite each other's code.
        synchronized (coderMap) {
            if (coderMap.get(key) == null) {
                coderMap.put(key, "" + incrementer.getAndIncrement() + "||");
            }
        }
        // Returns whatever code the first successful writer stored.
        return coderMap.get(key);
    }

    /**
     * 根据key,获取当前线程前缀下的临时缓存
     *
     * @param key
     * @param loader
     * @param <T>
     * @return
     */
    public static <T> T getOrLoadNode(String key,
                                      ILoader<T> loader) {
        // The key is lowercased, so "Org" and "org" share one entry; a null key fails at
        // toLowerCase.
        return CacheGenFactory.getTemporaryCache().getOrLoad(packKey(getOrCreateCacheKey(), key.toLowerCase()), loader);
    }

    /**
     * 使用固定key的临时缓存
     *
     * @param key
     * @param loader
     * @param <T>
     * @return
     */
    public static <T> T getOrLoadNodeFixKey(String key,
                                            ILoader<T> loader) {
        // No thread prefix is added, so every caller passing the same lowercased key shares the
        // entry.
        return CacheGenFactory.getTemporaryCache().getOrLoad(key.toLowerCase(), loader);
    }

    /**
     * 獲取缓存資料
     *
     * @param key
     * @param <T>
     * @return
     */
    public static <T> T getIfPresent(String key) {
        // Builds the key exactly as getOrLoadNode does, so it finds values that method stored
        // under the current prefix.
        return CacheGenFactory.getTemporaryCache().getIfPresent(packKey(getOrCreateCacheKey(), key.toLowerCase()));
    }


    /**
     * 清除以指定前缀开头的临时缓存
     *
     * @param processId
     */
    public static void invalidateAllCurrentCache(String processId) {
        // The argument is matched as a raw prefix; passing the value from getOrCreateCacheKey
        // clears every node entry of that scope, since packed keys start with it.
        CacheGenFactory.getTemporaryCache().invalidateStartsWithKey(processId);
    }

    public static void invalidateCacheByKey(String key) {
        // The key is neither lowercased nor prefixed here, so it must be the full stored key.
        CacheGenFactory.getTemporaryCache().invalidateByKey(key);
    }

    /**
     * 获取模型模板的只读缓存
     *
     * @param key
     * @param loader
     * @param <T>
     * @return
     */
    public static <T> T getImmutableTemplateModelOn(String key,
                                                    ILoader<T> loader) {
        return CacheGenFactory.getTemplateModelReadCache().getOrLoad(key, loader);
    }

    /**
     * 清除模型模板只读缓存
     *
     * @param key
     */
    public static void invalidateTemplateModel(String key) {
        CacheGenFactory.getTemplateModelReadCache().invalidateByKey(key);
    }


    /**
     * 基于维度的数据缓存
     *
     * @param modelNum
     * @param key
     * @param loader
     * @param <T>
     * @return
     */
    public static <T> T getOrLoadAboutDim(String modelNum,
                                          String key,
                                          ILoader<T> loader) {
        // For example, a model first encoded as "0||" with key "acct" gives the cache key
        // "0||acct".
        String cacheKey = packAboutDimCacheKey(modelNum, key);
        return CacheGenFactory.getDimMemberCacheCache().getOrLoad(cacheKey, loader);
    }

    /**
     * 清除指定KEY的维度缓存
     *
     * @param modelNum
     * @param key
     */
    public static void invalidateAboutDim(String modelNum,
                                          String key) {
        String cacheKey = packAboutDimCacheKey(modelNum, key);
        CacheGenFactory.getDimMemberCacheCache().invalidateByKey(cacheKey);
    }

    /**
     * 清除以指定KEY开头的维度缓存
     *
     * @param modelNum
     * @param key
     */
    public static void invalidateAllAboutDim(String modelNum,
                                             String key) {
        // Prefix matching also catches longer keys: "0||acct" clears "0||acct2" as well.
        String prefix = packAboutDimCacheKey(modelNum, key);
        CacheGenFactory.getDimMemberCacheCache().invalidateStartsWithKey(prefix);
    }

    /**
     * 通过预知的KEY 清除基于维度的缓存
     *
     * @param key
     */
    public static void invalidateAllAboutDimByFixedKey(String key) {
        // The caller must pass an already encoded key, such as "0||" to clear one whole model.
        CacheGenFactory.getDimMemberCacheCache().invalidateStartsWithKey(key);
    }

    private static String packAboutDimCacheKey(String modelNum,
                                               String key) {
        // The model code depends on the order in which models are first seen by this class, so
        // cache keys are only meaningful within the same loaded class.
        return getEncoderKey(modelNum) + key;
    }

    /**
     * 按类型清空缓存，未匹配时清空维度、模板与通用缓存
     *
     * @param cacheType
     */
    public static void invalidateAnyCache(CacheTypeEnum cacheType) {

        // A null or TemporaryCache type falls to the last branch, which clears the other three
        // caches but leaves the temporary cache intact.
        if (CacheTypeEnum.DimMemberCache == cacheType) {
            CacheGenFactory.getDimMemberCacheCache().invalidateAll();
        } else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
            CacheGenFactory.getTemplateModelReadCache().invalidateAll();
        } else if (CacheTypeEnum.CommonCache == cacheType) {
            CacheGenFactory.getCommonCache().invalidateAll();
        } else {
            CacheGenFactory.getDimMemberCacheCache().invalidateAll();
            CacheGenFactory.getTemplateModelReadCache().invalidateAll();
            CacheGenFactory.getCommonCache().invalidateAll();
        }
    }

    /**
     * 按类型替换缓存值，未匹配时作用于临时缓存
     *
     * @param cacheType
     * @param cacheKey
     * @param value
     */
    public static void replaceCache(CacheTypeEnum cacheType,
                                    String cacheKey,
                                    Object value) {

        // The key is used as given, without lowercasing or prefixing; a null or unmatched type
        // targets the temporary cache.
        if (CacheTypeEnum.DimMemberCache == cacheType) {
            CacheGenFactory.getDimMemberCacheCache().replaceCache(cacheKey, value);
        } else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
            CacheGenFactory.getTemplateModelReadCache().replaceCache(cacheKey, value);
        } else if (CacheTypeEnum.CommonCache == cacheType) {
            CacheGenFactory.getCommonCache().replaceCache(cacheKey, value);
        } else {
            CacheGenFactory.getTemporaryCache().replaceCache(cacheKey, value);
        }
    }

    /**
     * 获取缓存操作
     *
     * @return
     */
    public static ICache getCache(CacheTypeEnum cacheType) {

        if (CacheTypeEnum.DimMemberCache == cacheType) {
            return CacheGenFactory.getDimMemberCacheCache();
        }
        if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
            return CacheGenFactory.getTemplateModelReadCache();
        }
        if (CacheTypeEnum.CommonCache == cacheType) {
            return CacheGenFactory.getCommonCache();
        }
        if (CacheTypeEnum.TemporaryCache == cacheType) {
            return CacheGenFactory.getTemporaryCache();
        }
        // A null type is reported with the text "null" instead of failing on toString.
        throw new RuntimeException(String.format("not support cache type %s", cacheType == null ? "null" : cacheType.toString()));

    }

    public static ICache getCommonCache() {
        return getCache(CacheTypeEnum.CommonCache);
    }

    public static ICache getDimMemberCache() {
        return getCache(CacheTypeEnum.DimMemberCache);
    }



}
