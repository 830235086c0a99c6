/*
 * Loads and caches each model's cube parameters: the model id plus the set of organisation levels
 * that use dynamic storage. getCubeParamsByCache first checks the shared cache. On a miss,
 * getF7Params reads the setting row for node 21 and the model, and parseCubeParams turns its JSON
 * into a CubeParams. The result goes back into the cache as JSON. updateDatasetMeta drops that
 * cache entry and then pushes the Entity dimension to the OLAP side for every dataset of the
 * model, when the model does not report isModelByEB.
 */
package kd.epm.eb.common.shrek.util;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

public class ShrekParamUtils {
    private static final Log log = LogFactory.getLog(ShrekParamUtils.class);
    //缓存信息
    public static final String BUDGET_CUBE_PARAMS_CACHE="BUDGET_CUBE_PARAMS_CACHE";
    /**
     * Node id of the parameter-setting rows that hold the cube parameters.
     */
    public static final int CUBE_PARAMS_EPM_NODE_ID=21;

    public static CubeParams getCubeParamsByCache(long modelId) {
        String paramJson=Cache.get().get(BUDGET_CUBE_PARAMS_CACHE+modelId);
        CubeParams cubeParams;
        if(StringUtils.isEmpty(paramJson)) {
            cubeParams=getF7Params(modelId);
            // A model with no stored parameters is cached as a CubeParams with null levels. Later
            // calls then skip the database, and hasDynamicStore reports false.
            if(cubeParams==null) cubeParams=new CubeParams(modelId,null);
            Cache.get().set(BUDGET_CUBE_PARAMS_CACHE+modelId,JSON.toJSONString(cubeParams));
        } else {
            cubeParams=JSON.parseObject(paramJson,CubeParams.class);
        }
        return cubeParams;
    }

    public static void clearCubeParamsByCache(long modelId) {
        Cache.get().remove(BUDGET_CUBE_PARAMS_CACHE+modelId);
    }

    /**
     * 获取模型f7参数
     */
    public static CubeParams getF7Params(long modelId) {
        // No query is run for a model id that IDUtils treats as null.
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-load-cubeParams.");
        CubeParams cubeParams=null;
        String paramJson="";
        // Query and parse errors are logged and yield null. The finally block logs the timing
        // stats on every path.
        try {
            String sql = "select top 1 fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
            try (DataSet ds = DB.queryDataSet("queryF7Params", BgBaseConstant.epm,
                    sql, new Object[]{CUBE_PARAMS_EPM_NODE_ID, modelId})) {
                // Only the first matching row is read. When there is no row, paramJson stays empty
                // and parsing returns null.
                if (ds != null && ds.hasNext()) {
                    paramJson = ds.next().getString("fparams");
                }
            }
            cubeParams=parseCubeParams(paramJson);
        } catch (Exception ex) {
            log.error("params-parse-error",ex);
        } finally {
            stats.add("end-load-cubeParams.");
            log.info(stats.toString());
        }
        return cubeParams;
    }

    public static CubeParams parseCubeParams(String paramJson) {
        if (StringUtils.isEmpty(paramJson)) {
            return null;
        }
        Map params = Collections.emptyMap();
        if (StringUtils.isNotEmpty(paramJson)) {
            try {
                // When deserialisation fails, params stays the empty map, so the model and
                // storelevel lookups below fail and the method returns null.
                params = SerializationUtils.fromJsonString(paramJson, Map.class);
            } catch (Exception ex) {
                log.error("params-parse-error:"+paramJson);
            }
        }
        CubeParams cubeParams=null;
        Optional modelOpt = Optional.ofNullable(params.get("model"));
        Optional dimOpt = Optional.ofNullable(params.get("storelevel"));
        // Both keys must be present, or null is returned. With both present, a CubeParams is
        // always built, even when the values have the wrong type.
        if(modelOpt.isPresent() && dimOpt.isPresent()){
            Object modelValue = modelOpt.get();
            Object levelsValue = dimOpt.get();
            long modelId=0;
            try {
                // The model id is read from the "id" entry of a nested map. Any other shape leaves
                // it at 0.
                if(modelValue instanceof Map) {
                    modelId = IDUtils.toLong(((Map)modelValue).get("id"));
                }
            } catch (Exception ex) {
                log.error("model-parse-error:"+paramJson);
            }
            Set<Integer> levels = new HashSet<>(32);
            try {
                // storelevel must be a comma-separated string. Blank and non-numeric pieces are
                // dropped silently, so "1,,x,3" gives {1, 3}, and a non-string value gives an
                // empty set.
                if(levelsValue instanceof String) {
                    String[] levelStr=((String)levelsValue).split(",");
                    for (int i = 0, count = levelStr.length; i < count ; i++) {
                        if (StringUtils.isNotEmpty(levelStr[i])) {
                            try {
                                levels.add(Integer.valueOf(levelStr[i]));
                            } catch (Exception ignored){
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                log.error("dimIds-parse-error:"+paramJson);
            }
            cubeParams=new CubeParams(modelId, levels);
        }
        return cubeParams;
    }

    public static void updateDatasetMeta(Long modelId) {
        if(IDUtils.isNull(modelId)) return;
        // The cache is cleared first, so the next getCubeParamsByCache reloads from the database
        // even if the dimension update below fails.
        clearCubeParamsByCache(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        if(!modelCacheHelper.getModelobj().isModelByEB()) {
            List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelId);
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelCacheHelper.getModelobj());
            try {
                // A failed dimension update is logged and not rethrown, so callers are not told
                // about it.
                ShrekOlapServiceHelper.updateDimension(modelCacheHelper.getModelobj(),
                        datasets, SysDimensionEnum.Entity.getNumber(), config);
            } catch (Exception ex) {
                log.error("after-save-error:", ex);
            }
        }
    }


    /**
     * Cached as JSON under the model's key. levels is null when the model has no stored
     * parameters, and empty when storelevel gave no valid numbers.
     */
    public static class CubeParams {
        /**
         * 模型id
         **/
        private long modelId;
        /**
         * 组织级次
         **/
        private Set<Integer> levels;

        public CubeParams(long modelId, Set<Integer> levels) {
            this.modelId = modelId;
            this.levels = levels;
        }

        public long getModelId() {
            return modelId;
        }

        public Set<Integer> getLevels() {
            return levels;
        }

        /**
         * True only when at least one level was parsed; null and empty sets both give false.
         */
        public boolean hasDynamicStore() {
            return getLevels() != null && getLevels().size() > 0;
        }
    }

}
