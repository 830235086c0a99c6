/*
 * Keeps an in-process Guava loading cache of centralized-point lists, keyed
 * "modelId@businessModelId". The cache holds at most 8 keys and drops a key after 2 hours without
 * access. getCentralized loads a key through loadCentralized on a miss. It then compares the
 * version on the first cached element with the value from
 * CacheServiceHelper.getVersionCacheByCentralized, and reloads when they differ. clearCentralized
 * invalidates every local key of a model and clears the model's shared caches. When asked, it
 * first writes a freshly generated global id into t_eb_centralized_entity as the model's version.
 */
package kd.epm.eb.common.cache.control;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.control.Centralized;

import org.jetbrains.annotations.NotNull;

public class BgControlCache {

    private final static Log log = LogFactory.getLog(BgControlCache.class);

    /**
     * Upper bound on keys in the loading cache; BgLockCacheServiceHelper reuses it for its mapping
     * cache.
     */
    public final static long MODEL_MAX_SIZE = 8;

    /**
     * Hours after the last access before an entry expires; BgLockCacheServiceHelper also reuses
     * it.
     */
    public final static long MODEL_OVER_TIME = 2;

    /**
     * The loader hands each miss to loadCentralized, which returns an empty list rather than
     * nothing for a malformed key.
     */
    private static volatile LoadingCache<String, List<Centralized>> centralizedMap  = CacheBuilder.newBuilder()
            .maximumSize(MODEL_MAX_SIZE)
            .expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS).build(new CacheLoader<String, List<Centralized>>(){
                @Override
                public List<Centralized> load(String centralizedKey){
                    return loadCentralized(centralizedKey);
                }
            });

    private static LoadingCache<String, List<Centralized>> getCentralizedMap(){
        return centralizedMap;
    }

    /**
     *
     * @param centralizedKey modelId@businessModelId
     * @return 集中点缓存
     */
    public static List<Centralized> getCentralized(@NotNull String centralizedKey){
        LogStats stats = new LogStats("budget-control-log : ");
        stats.addInfo("begin-getCentralized.");
        stats.addInfo("centralizedKey:" + centralizedKey);


        List<Centralized> centralized;
        // Stays 0 when the key does not split into exactly two parts. A malformed key therefore
        // makes the stale-version path below clear keys starting with "0@".
        Long modelId = 0L;

        String[] centKeys = centralizedKey.split("@");
        if(centKeys.length == 2){
            // A non-numeric model part throws NumberFormatException here, before the cache is
            // touched.
            modelId = Long.valueOf(centKeys[0]);
        }

        try {
            centralized = getCentralizedMap().get(centralizedKey);

            Long oldVersion;
            // An empty list carries no version, so it is compared as 0.
            if (!centralized.isEmpty()) {
                oldVersion = centralized.get(0).getVersion();
            } else {
                oldVersion = 0L;
            }

            Long cacheVersion = CacheServiceHelper.getVersionCacheByCentralized(centralizedKey);

            stats.addInfo("oldVersion:" + oldVersion);
            stats.addInfo("cacheVersion:" + (cacheVersion == null ? "null" : cacheVersion));

            // Reloads when the shared version is missing or differs, e.g. a cached list at version
            // 5 against a shared version of 7. upVersion false leaves the database version as it
            // is. The second get reruns loadCentralized because clearCentralized has just
            // invalidated this key.
            if (cacheVersion == null || !(cacheVersion.compareTo(oldVersion) == 0)) {
                clearCentralized(modelId, false);
                centralized = getCentralizedMap().get(centralizedKey);
            }
        }catch (ExecutionException ex){
            log.error(ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }finally {
            stats.add("end-getCentralized.");
            log.info(stats.toString());
        }

        return centralized;
    }

    /**
     *
     * @param centralizedKey modelId@businessModelId
     * @return 集中点
     */
    private static List<Centralized> loadCentralized(@NotNull String centralizedKey){
        LogStats stats = new LogStats("budget-control-log : ");
        stats.addInfo("begin-load-$loadCentralized");
        stats.addInfo("centralizedKey:" + centralizedKey);

        try {
            String[] centKeys = centralizedKey.split("@");
            // Only a two-part key is queried; any other shape is logged and yields an empty list.
            if(centKeys.length == 2){
                Long modelId = Long.valueOf(centKeys[0]);
                Long busModelId = Long.valueOf(centKeys[1]);
                return CacheServiceHelper.queryCacheByCentralized(modelId, busModelId, stats);
            }else{
                stats.addInfo("error-centralizedKey:" + centralizedKey);
            }
        }finally {
            stats.add("end-load-$loadCentralized");
            log.info(stats.toString());
        }

        return Collections.emptyList();
    }

    /**
     * This overload always writes a new database version before clearing.
     */
    public static void clearCentralized(@NotNull Long modelId){
        clearCentralized(modelId, true);
    }

    public static void clearCentralized(@NotNull Long modelId, boolean upVersion){
        LogStats stats = new LogStats("budget-control-log : ");
        stats.addInfo("begin-clear-Centralized.");
        stats.addInfo("clear-modelId:" + modelId);

        String prefixKey = modelId + "@";

        // Every centralized entity row of the model gets the same new global id as its version.
        if(upVersion) {
            long version = DBServiceHelper.genGlobalLongId();
            stats.addInfo("rebuild-version:" + version);

            DB.execute(BgBaseConstant.epm, "update t_eb_centralized_entity set fversion = ? where fmodel = ?",
                    new Object[]{version, modelId});
        }

        // Matching uses the prefix "modelId@", so model 12 clears "12@5" but not "123@5".
        for(String centralizedKey : getCentralizedMap().asMap().keySet()) {
            if (centralizedKey.startsWith(prefixKey)) {
                getCentralizedMap().invalidate(centralizedKey);
                stats.addInfo("release-loading-key:" + prefixKey);
            }else{
                stats.addInfo("ignore-loading-key:" + prefixKey);
            }
        }
        // Runs pending cache maintenance right away instead of waiting for later cache activity.
        getCentralizedMap().cleanUp();
        // Shared caches are cleared after the local entries, first the centralized data and then
        // its version.
        CacheServiceHelper.clearCacheByCentralized(modelId, stats);
        CacheServiceHelper.clearVersionCacheByCentralized(modelId, stats);

        stats.add("end-clear-Centralized.");
        log.info(stats.toString());
    }
}
