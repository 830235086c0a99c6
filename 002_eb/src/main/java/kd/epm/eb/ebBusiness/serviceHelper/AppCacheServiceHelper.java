/*
 * Static access to the platform application cache region "_eb.", plus helpers that store the
 * template-dispense maps under keys built from a model number. removeTemplateDispenseCache evicts
 * both template-dispense entries for a model and publishes an invalidation message. It then
 * records in ThreadCache that this was done, so repeated calls in the same thread scope return
 * early.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.epm.eb.ebBusiness.mq.MQMessagePublisherServiceHelper;

public class AppCacheServiceHelper {
    public static final String APP_EB = "_eb.";

    /**
     * Each call fetches the region by APP_EB, so all methods read and write the same cache.
     */
    private static IAppCache getAppCache() {
        return AppCache.get(APP_EB);
    }

    public static void put(String key, Object value) {
        getAppCache().put(key, value);
    }

    /**
     * The timeout is passed straight to IAppCache and uses that interface's unit.
     */
    public static void put(String key, Object value, int timeout) {
        getAppCache().put(key, value, timeout);
    }

    public static String getString(String key) {
        return getAppCache().get(key, String.class);
    }

    public static Object get(String key) {
        return getAppCache().get(key, Object.class);
    }

    public static <T> T get(String key, Class<T> clazz) {
        return getAppCache().get(key, clazz);
    }

    public static void remove(String key) {
        getAppCache().remove(key);
    }


    public static void clear() {
        getAppCache().clear();
    }

    public static void removeTemplateDispenseCache(String modelNum) {
        boolean isTrue = true;
        // Guard per model number: only the first call in a thread scope evicts and publishes, so a
        // value cached again later in that scope is not evicted by a second call.
        if(ThreadCache.exists("haveDeleteTmplDispenseCache"+modelNum)){
           return;
        }
        // Keys are prefix plus model number; model "M01" gives "tmpl_map_org_4dispenseM01" and
        // "tmpl_map_org_4dispense_part_M01".
        getAppCache().remove(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG + modelNum);
        getAppCache().remove(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG_PART+modelNum);
        MQMessagePublisherServiceHelper.publishInvalidateTemplateDispense(modelNum);
        // The marker is written only after the eviction and the publish, so if either throws, a
        // retry repeats the whole step.
        ThreadCache.put("haveDeleteTmplDispenseCache"+modelNum, isTrue);
    }

    public static String getTemplateDispenseCache(String modelNum) {
        return get(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG + modelNum, String.class);
    }

    public static void cacheTemplateDispenseCache(String modelNum, String cacheItem) {
        put(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG + modelNum, cacheItem);
    }

    public static String getTemplateDispenseCacheByPart(String modelNum) {
        return get(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG_PART+modelNum, String.class);
    }

    public static void cacheTemplateDispenseCacheByPart(String modelNum, String cacheItem) {
        put(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG_PART+modelNum, cacheItem);
    }

    /**
     * Key prefixes that are joined with a model number.
     */
    public static final class CacheKeyConstant {
        // 模板分发时存储模板与org的映射key
        public final static String KEY_TMPL_DISPENSE_MAP_ORG = "tmpl_map_org_4dispense";
        // 提取off模板值的key前缀.根据参数来分的部分模板
        public final static String KEY_TMPL_DISPENSE_MAP_ORG_PART = "tmpl_map_org_4dispense_part_";
        // 本地缓存的key
        public final static String KEY_TMPL_DISPENSE_LACAL_CACH = "template_dis_cache_";

    }
}
