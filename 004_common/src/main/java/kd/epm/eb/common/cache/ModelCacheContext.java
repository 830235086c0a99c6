/*
 * Keeps Model objects in two layers: a process-wide Guava LoadingCache, bounded at 16 models and
 * expiring two hours after last access, and a per-thread map. getOrCreate serves the thread map
 * first. On a miss it reads the global cache, then rebuilds the model when its language differs
 * from the request or its version differs from getCubeVersion. A thread's map persists until
 * remove, removeModel or removeAllModel clears it, so each thread checks versions only on its
 * first access to a model.
 */
package kd.epm.eb.common.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.jetbrains.annotations.NotNull;

public class ModelCacheContext{

    public static final Log log  = LogFactory.getLog(ModelCacheContext.class);

    //模型缓存上限大小
    public static final long MODEL_MAX_SIZE = 16L;

    //模型缓存固定持续时间
    public static final long MODEL_OVER_TIME = 2L;

    //模型缓存
    public static volatile LoadingCache<Long, Model> models;

    //当前线程内的模型缓存
    private static volatile ThreadLocal<Map<Long, Model>> current;

    static {
        models = CacheBuilder.newBuilder().
                maximumSize(MODEL_MAX_SIZE).expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS).
                build(new CacheLoader<Long, Model>() {
                    @Override
                    public Model load(Long key) {
                        return initModel(key);
                    }
                });
        try {
            ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            // Guava evicts expired entries lazily during cache operations. This task forces that
            // eviction every 30 minutes, starting 10 minutes after the class loads.
            scheduledExecutor.scheduleAtFixedRate(() -> {
                log.info("定时清理体系缓存");
                models.cleanUp();
            }, 10, 30, TimeUnit.MINUTES);
        } catch (Exception ex) {
            log.warn("定时清理体系缓存任务失败", ex);
        }

        current = new ThreadLocal<>();
    }

    protected static LoadingCache<Long, Model> getModels() {
        return models;
    }

    public static ThreadLocal<Map<Long, Model>> getCurrent() {
        return current;
    }

    public static void remove(){
        getCurrent().remove();
    }

    /**
     * 获取当前线程下指定模型的缓存数据,若线程内不存在则从全局缓存加载
     *
     * @param modelId
     * @return
     */
    public static IModelCacheHelper getOrCreate(@NotNull Long modelId){

        // The null test comes first, so the unboxing comparison with 0 never sees null.
        if (modelId == null || modelId == 0) {
            throw new KDBizException("getOrCreate error.(modelId is null)");
        }

        Map<Long, Model> _models = getCurrent().get();
        if (_models == null) {
            _models = getCurrent().get();
            if (_models == null) {
                _models = new HashMap<>();
                getCurrent().set(_models);
            }
        }
        // Once the thread holds a model, later calls return it without checking language or
        // version again.
        Model model = _models.computeIfAbsent(modelId, f -> _getOrCreate(modelId, false));
        return new ModelCacheHelper(model);
    }


    /**
     * Static synchronized, so it shares the class lock with reBuilderModel, and rebuilds run one
     * at a time.
     */
    public static synchronized IModelCacheHelper getOrCreate(@NotNull Long modelId, boolean reBuilder){

        if (modelId == null || modelId == 0) {
            throw new KDBizException("getOrCreate error.(modelId is null)");
        }

        if (reBuilder) {

            // removeModel clears the thread's whole map, dropping other models too. The map
            // created just below is therefore always new.
            removeModel(modelId);

            CubeUtils.updateCubeVersion(modelId);

            Map<Long, Model> _models = getCurrent().get();
            if (_models == null) {
                _models = new HashMap<>();
                getCurrent().set(_models);
            }

            _models.put(modelId, _getOrCreate(modelId, true));

            return new ModelCacheHelper(_models.get(modelId));
        }

        return getOrCreate(modelId);
    }

    private static Model _getOrCreate(@NotNull Long modelId, boolean reBuilder) {

        if (modelId == null || modelId == 0) {
            throw new KDBizException("getOrCreate error.(modelId is null)");
        }

        // 要求重建时直接重新加载模型
        if (reBuilder) {
            // Skips the global lookup and replaces the global entry with a freshly built model.
            Model model = reBuilderModel(modelId);
            return model;
        }

        Model model;
        try {
            // An unchecked exception from initModel, such as KDBizException, reaches the caller as
            // Guava's UncheckedExecutionException and bypasses this catch, which handles checked
            // causes only.
            model = getModels().get(modelId);
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }

        // 语言是否一致
        if (model != null && RequestContext.get().getLang() != model.getLang()) {
            model = reBuilderModel(modelId);
            return model;
        }

        Long versionNo = getCubeVersion(modelId);
        // 版本是否一致
        if (model != null && versionNo.compareTo(model.getVersion()) != 0) {
            model = reBuilderModel(modelId);
        }

        return model;
    }

    private static synchronized Model reBuilderModel(@NotNull Long modelId) {

        if (modelId == null || modelId == 0) {
            throw new KDBizException("getOrCreate error.(modelId is null)");
        }
        Model model = initModel(modelId);
        // Replacing the global entry lets other threads pick up the new model on their next first
        // lookup of this id.
        getModels().put(modelId, model);
        return model;
    }

    private static Model initModel(@NotNull Long modelId) {
        Model model = ModelCacheServiceHelper.getInstance().initModel(modelId);
        // The same exception also stops the global cache loader, so no entry is cached for the id.
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("体系初始化错误", "ModelCacheContext_0", "epm-eb-common", new Object[0]));
        }
        return model;
    }

    public static void removeModel(@NotNull Long modelId){
        if (modelId == null || modelId == 0) {
            return;
        }

        // Clears the calling thread's map only. Other threads keep their copies until their own
        // maps are cleared.
        getCurrent().remove();
        getModels().invalidate(modelId);
        getModels().cleanUp();
    }

    public static void removeAllModel(){
        getCurrent().remove();
        getModels().invalidateAll();
        getModels().cleanUp();
    }

    public static Long getCubeVersion(@NotNull Long cubeId){
        Long version = 0L;
        if (IDUtils.isNull(cubeId)) {
            return version;
        }
        // 读缓存
        String versionStr = Cache.get().get("CACHE_MODEL_ID" + cubeId);
        if (StringUtils.isNotEmpty(versionStr)) {
            try {
                // A cached string that cannot be parsed is ignored, leaving the version at 0.
                version = Long.valueOf(versionStr);
            } catch (Throwable ignore) {
            }
        }
        // A cached value accepted by IDUtils is returned without a database read. Otherwise
        // fversion is read from t_eb_model, and the value stays 0 when no row matches.
        if (IDUtils.isNotNull(version)) return version;

        // 读数据库
        try (DataSet ds = DB.queryDataSet("queryCubeVersion", BgBaseConstant.epm, "select fversion from t_eb_model where fid = ?", new Object[]{cubeId})) {
            if (ds != null && ds.hasNext()) version = ds.next().getLong("fversion");
        }
        return version;
    }
}
