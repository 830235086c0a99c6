/*
 * Reads per-model settings from the fparams JSON column of t_eb_param_setting, taking the first
 * row whose node id is 13 or 15. getF7ParamsByCache and getLongNameNumDisplayParamsByCache look in
 * a string cache keyed by prefix plus model id, fall back to the loaders on a miss, and write the
 * result back. The clear methods drop those entries so the next read reloads. getF7Params passes
 * the raw JSON to parseF7Params, while the long-name display list and the period flag are read
 * from other keys of the same JSON. Query and parse failures are logged and become null, an empty
 * list or false instead of being thrown.
 */
package kd.epm.eb.common.member.f7;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

public class MemberParamsUtils {
    private final static Log log = LogFactory.getLog(MemberParamsUtils.class);
    public static final String SELECTED_DIMS = "selecteddims";
    public static final String LONG_NAMENUM_DISPLAY = "longnamenumdisplay";
    public static final String USER_DEFINED_DIM = "userdefineddim";
    public static final String PERIOD_USERDEFINE = "perioduserdefine";

    public static final String BUDGET_MEMBER_F7_PARAMS_CACHE = "BUDGET_MEMBER_F7_PARAMS_CACHE";
    public static final String BUDGET_LONG_NAMENUM_DISPLAY_PARAMS_CACHE = "BUDGET_LONG_NAMENUM_DISPLAY_PARAMS_CACHE";

    /**
     * Both node ids go into the "in (?, ?)" filter of every query here. With "top 1" and no ORDER
     * BY, the database decides which row wins when a model has both.
     */
    public static final int F7PARAMS_BGMD_NODE_ID = 13;
    public static final int F7PARAMS_EB_NODE_ID = 15;

    // 从缓存取值, 缓存中没有时查库并写入缓存, 查不到参数时返回只含模型的参数对象.
    public static F7Params getF7ParamsByCache(long modelId) {
        // The key is the prefix with the id appended, so model 100 uses
        // "BUDGET_MEMBER_F7_PARAMS_CACHE100".
        String paramJson = Cache.get().get(BUDGET_MEMBER_F7_PARAMS_CACHE + modelId);
        F7Params f7Params;
        if(StringUtils.isEmpty(paramJson)) {
            f7Params = getF7Params(modelId);
            // When no usable settings exist, a placeholder with this model id and null dims is
            // cached instead. Later calls then hit the cache rather than querying again, so
            // callers must accept null selected dims.
            if(f7Params == null) {
                f7Params = new F7Params(modelId, null);
            }
            Cache.get().set(BUDGET_MEMBER_F7_PARAMS_CACHE + modelId, JSON.toJSONString(f7Params));
        }else {
            // fastjson both writes and reads this entry, so the cached text and F7Params must stay
            // compatible with it.
            f7Params = JSON.parseObject(paramJson, F7Params.class);
        }
        return f7Params;
    }

    public static List<String> getLongNameNumDisplayParamsByCache(long modelId) {
        String paramJson = Cache.get().get(BUDGET_LONG_NAMENUM_DISPLAY_PARAMS_CACHE + modelId);
        List<String> longNameNumDisplayParams;
        // An empty list is stored as "[]", which is not empty, so a model with no display settings
        // is still served from the cache afterwards.
        if(StringUtils.isEmpty(paramJson)) {
            longNameNumDisplayParams = getLongNameNumDisplayParams(modelId);
            Cache.get().set(BUDGET_LONG_NAMENUM_DISPLAY_PARAMS_CACHE + modelId, SerializationUtils.toJsonString(longNameNumDisplayParams));
        }else {
            // Elements come back as plain JSON values in a raw List, strings for what the loader
            // stores.
            longNameNumDisplayParams = SerializationUtils.fromJsonString(paramJson, List.class);
        }
        return longNameNumDisplayParams;
    }

    public static void clearF7ParamsByCache(long modelId) {
        // After this, the next getF7ParamsByCache call queries the database and re-caches.
        Cache.get().remove(BUDGET_MEMBER_F7_PARAMS_CACHE + modelId);
    }

    public static void clearLongNameNumDisplayParamsByCache(long modelId) {
        // After this, the next getLongNameNumDisplayParamsByCache call reloads and re-caches.
        Cache.get().remove(BUDGET_LONG_NAMENUM_DISPLAY_PARAMS_CACHE + modelId);
    }

    public static F7Params getF7Params(long modelId) {
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        // The timing text is logged in the finally block, so it appears whether loading succeeds
        // or fails.
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-load-f7Params.");
        F7Params f7Params = null;
        String paramJson = "";
        try {
            String sql = "select top 1 fparams from t_eb_param_setting where fnodeid in (?, ?) and fmodelid = ?";
            try (DataSet ds = DB.queryDataSet("queryF7Params", BgBaseConstant.epm, sql, new Object[] {F7PARAMS_BGMD_NODE_ID, F7PARAMS_EB_NODE_ID, modelId})) {
                // With no row, paramJson stays empty and parseF7Params turns it into null.
                if(ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    paramJson = row.getString("fparams");
                }
            }
            f7Params = parseF7Params(paramJson);
        } catch (Exception ex) {
            log.error("params-parse-error", ex);
        }finally {
            stats.add("end-load-f7Params.");
            log.info(stats.toString());
        }
        return f7Params;
    }

    public static List<String> getLongNameNumDisplayParams(long modelId) {
        // Every return path hands back this list, so callers never get null.
        List<String> longNameNumDisplays = new ArrayList<>(16);
        if (IDUtils.isNull(modelId)) {
            return longNameNumDisplays;
        }
        String paramJson = "";
        try {
            String sql = "select top 1 fparams from t_eb_param_setting where fnodeid in (?, ?) and fmodelid = ?";
            try (DataSet ds = DB.queryDataSet("queryLongNameNumDisplayParams", BgBaseConstant.epm, sql,
                    new Object[] {F7PARAMS_BGMD_NODE_ID, F7PARAMS_EB_NODE_ID, modelId})) {
                if(ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    paramJson = row.getString("fparams");
                }
            }
            if(StringUtils.isNotEmpty(paramJson)) {
                Map paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
                Object longNameNumDisplayParam = paramMap.get(LONG_NAMENUM_DISPLAY);

                // Only a comma-separated string is read; any other JSON type under this key yields
                // an empty list. For example, "a,,b" splits into "a", "" and "b", and the empty
                // piece is skipped, giving [a, b].
                if (longNameNumDisplayParam instanceof String) {
                    String[] split = ((String)longNameNumDisplayParam).split(",");
                    for (String param : split) {
                        if (StringUtils.isNotEmpty(param)) {
                            longNameNumDisplays.add(param);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.error("longnamenumdisplay-params-parse-error", ex);
        }
        return longNameNumDisplays;
    }

    // 是否支持自定义期间.
    public static boolean isPeriodUserDefine(long modelId) {
        // Any id that IDUtils.isNull rejects, a missing row, a missing key, or an exception all
        // produce false.
        if (IDUtils.isNull(modelId)) {
            // 为空时, 默认 false.
            return false;
        }
        String paramJson = "";
        try {
            String sql = "select top 1 fparams from t_eb_param_setting where fnodeid in (?, ?) and fmodelid = ?";
            try (DataSet ds = DB.queryDataSet("queryLongNameNumDisplayParams", BgBaseConstant.epm, sql,
                    new Object[] {F7PARAMS_BGMD_NODE_ID, F7PARAMS_EB_NODE_ID, modelId})) {
                if(ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    paramJson = row.getString("fparams");
                }
            }
            if(StringUtils.isNotEmpty(paramJson)) {
                Map paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
                // perioduserdefine
                Object value = paramMap.get(PERIOD_USERDEFINE);
                if (value == null) {
                    return false;
                }
                // The value is compared as text ignoring case, so Boolean true, "true" and "TRUE"
                // give true, while "1" or "yes" give false.
                return Boolean.TRUE.toString().equalsIgnoreCase(String.valueOf(value));
            } else {
                // 没有参数, 表示没有启用.
                return false;
            }
        } catch (Exception ex) {
            log.error("longnamenumdisplay-params-parse-error", ex);
        }
        return false;
    }

    public static F7Params parseF7Params(String paramJson) {
        // Empty or null input returns null without trying to parse.
        if(StringUtils.isEmpty(paramJson)) {
            return null;
        }

        // If parsing below fails, params stays this empty map, both lookups find nothing, and the
        // method returns null.
        Map params = Collections.emptyMap();
        if (StringUtils.isNotEmpty(paramJson)) {
            try {
                params = SerializationUtils.fromJsonString(paramJson, Map.class);
            } catch (Exception ex) {
                log.error("params-parse-error:" + paramJson);
            }
        }
        F7Params f7Params = null;

        Optional<Object> modelOpt = Optional.ofNullable(params.get("model"));
        Optional<Object> dimOpt = Optional.ofNullable(params.get(SELECTED_DIMS));
        // A result is built only when both "model" and "selecteddims" are present and non-null.
        if(modelOpt.isPresent() && dimOpt.isPresent()) {
            Object modelValue = modelOpt.get();
            Object dimValue = dimOpt.get();
            // The model id stays 0 when "model" is not a map or its id cannot be converted.
            long modelId = 0;
            try {
                if(modelValue instanceof Map) {
                    modelId = IDUtils.toLong(((Map)modelValue).get("id"));
                }
            }catch (Exception ex) {
                log.error("model-parse-error:" + paramJson);
            }

            // Insertion order keeps the dims in their JSON order, and repeated ids are kept once.
            Set<Long> dimIds = new LinkedHashSet<>(32);
            try {
                if(dimValue instanceof List) {
                    List dims = (List) dimValue;
                    for(Object dimObj : dims) {
                        // Expected shape is [{"fbasedataid":{"id":...}}, ...]. Entries of any
                        // other shape are skipped quietly, and a bad id skips only its own entry.
                        // For example, ids 5, 5, 7 give {5, 7}.
                        if(dimObj instanceof Map) {
                            Object value = ((Map)dimObj).get("fbasedataid");
                            if(value instanceof Map) {
                                try {
                                    Long dimId = IDUtils.toLong(((Map)value).get("id"));
                                    if(IDUtils.isNotNull(dimId)) {
                                        dimIds.add(dimId);
                                    }
                                }catch (Exception ex) {
                                    log.error("dimIds-parse-error:" + JSON.toJSONString(dimObj));
                                }
                            }
                        }
                    }
                }
            }catch (Exception ex) {
                log.error("dimIds-parse-error:" + paramJson);
            }
            // The object is created even when the model id is 0 or no dims were found.
            f7Params = new F7Params(modelId, dimIds);
        }
        return f7Params;
    }

    /**
     * Holds the parsed model id and ordered selected dimension ids. selectedDims is null for the
     * placeholder built by getF7ParamsByCache.
     */
    public static class F7Params {
        private long modelId;
        private Set<Long> selectedDims;

        public F7Params(long modelId, Set<Long> selectedDims) {
            this.modelId = modelId;
            this.selectedDims = selectedDims;
        }

        public long getModelId() {
            return modelId;
        }

        public Set<Long> getSelectedDims() {
            // This returns the stored set itself, so a caller that changes it changes this object.
            return selectedDims;
        }
    }
}
