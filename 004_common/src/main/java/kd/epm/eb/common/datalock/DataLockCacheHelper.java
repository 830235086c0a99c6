/*
 * Keeps the lock tables of all models in one cache entry, a map from the model id as text to that
 * model's table. A missing table is built through DataLockService and the whole map is written
 * back. DataLockCache copies what getDataLock returns before it uses it.
 */
package kd.epm.eb.common.datalock;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.CacheServiceHelper;

public class DataLockCacheHelper {

    private static final String DATA_LOCK_CACHE = "DATA_LOCK_CACHE";
    private static final DataLockService service = DataLockService.getInstance();

    public static Map<String, Map<String, Set<String>>> getDataLock(Long modelId){
        Map<String/*modelId*/, Map<String/*key*/, Map<String/*entry*/, Set<String>>>> caches = CacheServiceHelper.get(DATA_LOCK_CACHE, Map.class);

        if (caches == null){
            caches =  new HashMap<>();
        }

        String _modelId = String.valueOf(modelId);
        Map<String, Map<String, Set<String>>> _cache = caches.get(_modelId);
        if (_cache != null){
            return _cache;
        }

        Map<String, Map<String, Set<String>>> maps = service.buildCache(modelId);
        caches.put(_modelId,maps);
        CacheServiceHelper.put(DATA_LOCK_CACHE,caches);
        return maps;
    }

    public static void clearDataLock(Long modelId){
        // A null or zero model id is ignored; otherwise the model's entry is removed and the map
        // is rewritten, so the next getDataLock call rebuilds that table.
        if (modelId == null || modelId == 0) return;
        Map<String, Map<DataLockKey, Map<String, Set<String>>>> caches = CacheServiceHelper.get(DATA_LOCK_CACHE, Map.class);
        String _modelId = String.valueOf(modelId);
        if (caches != null && caches.containsKey(_modelId)){
            caches.remove(_modelId);
            CacheServiceHelper.put(DATA_LOCK_CACHE,caches);
        }
    }
}
