/*
 * Serves the data-lock map for one model and business model pair from the shared cache. On a miss
 * it builds the map through BgmdDataLockService and stores it under the key from
 * BgmdDataLockUtils. clearDataLock removes that same key, so the next getDataLock rebuilds the
 * map.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.Collections;
import java.util.Map;

import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * description: 数据锁相关接口 缓存操作
 */
public class BgmdDataLockCacheHelper {

    private final static BgmdDataLockService service = BgmdDataLockService.getInstance();

    /**
     * 获取数据锁缓存 如果为空生成缓存
     *
     * @param modelId         模型ID
     * @param businessModelId 业务模型ID
     * @return 数据锁缓存
     */
    public static Map<String, Map<String, Integer>> getDataLock(Long modelId, Long businessModelId) {
        // If either id counts as empty to IDUtils, the cache is neither read nor filled, and the
        // caller gets an immutable empty map.
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(businessModelId)) {
            return Collections.emptyMap();
        }

        String cacheKey = BgmdDataLockUtils.getCacheKey(modelId, businessModelId);

        // Read as a raw Map and assigned unchecked, so the stored value must have the nested
        // String-to-Integer shape.
        Map<String, Map<String, Integer>> caches = CacheServiceHelper.get(cacheKey, Map.class);
        // The lookup and the put are separate calls, so callers that miss at the same moment may
        // each build and store a map.
        if (caches == null) {
            // 未获取到数据 生成缓存
            caches = service.buildCache(modelId, businessModelId);
            // 放入缓存
            CacheServiceHelper.put(cacheKey, caches);
        }

        return caches;
    }


    /**
     * 清除数据锁缓存
     *
     * @param modelId         模型ID
     * @param businessModelId 业务模型ID
     */
    public static void clearDataLock(Long modelId, Long businessModelId) {
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(businessModelId)) {
            return;
        }

        String cacheKey = BgmdDataLockUtils.getCacheKey(modelId, businessModelId);
        // The entry is only removed here, not rebuilt; the rebuild is left to the next
        // getDataLock.
        CacheServiceHelper.remove(cacheKey);
    }

}
