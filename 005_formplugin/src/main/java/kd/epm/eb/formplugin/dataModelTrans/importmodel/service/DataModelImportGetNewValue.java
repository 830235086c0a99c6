/*
 * Maps an id read from the import file to the id it gets in the target model. The lookup tries
 * three sources in order. First is the per-table old-to-new map in the global parameters, which
 * preparation fills. Next, for the model table, it returns the target model id. Last, it queries
 * the target model by the row's number from the file. A hit from the query is written back into
 * the same map, so a repeated id skips the query. A thread-local holds the target model cache, so
 * each import thread fetches it once.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 取文件中的id在目标模型中的新id
 */
public class DataModelImportGetNewValue {

    /**
     * 本次导入（当前线程）使用的目标模型缓存，导入结束时清除
     */
    public static final ThreadLocal<IModelCacheHelper> modelCacheHelperThreadLocal = new ThreadLocal<>();

    private static class InnerClass {
        private static DataModelImportGetNewValue instance = new DataModelImportGetNewValue();
    }

    public static DataModelImportGetNewValue getInstance() {
        return InnerClass.instance;
    }

    private DataModelImportGetNewValue() {
    }

    /**
     * 目标模型的缓存，当前线程内只取一次
     */
    public IModelCacheHelper getModelCacheHelper(Long modelId) {
        // Once a helper is stored for the thread, later calls return it whatever modelId they
        // pass. With nothing stored, a null or zero modelId returns null.
        IModelCacheHelper helper = modelCacheHelperThreadLocal.get();
        if (helper == null && modelId != null && modelId != 0L) {
            helper = ModelCacheContext.getOrCreate(modelId);
            modelCacheHelperThreadLocal.set(helper);
        }
        return helper;
    }

    /**
     * @param value 文件中的id
     * @param table 该id所在的表
     * @return 新id；值为空时返回null，值为0时返回0；
     *         先取准备阶段生成的对照，没有时按文件中的编码到目标模型中查找（找到后记入对照），都没有时返回null
     */
    public Long getTargetValue(String value, String table, DataModelGlobalParam globlaParams, DataModelInnerParam innerParam) {
        if (StringUtils.isBlank(value) || table == null) {
            return null;
        }
        long oldId;
        try {
            // Text that is not a number yields null instead of an exception. For example, "abc"
            // gives null, and " 123 " gives 123 after trimming.
            oldId = Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (oldId == 0L) {
            return 0L;
        }
        // The table name is lower-cased so it matches the lower-case table keys that preparation
        // puts in the id and number maps.
        String tableKey = table.toLowerCase(Locale.getDefault());
        if (globlaParams == null) {
            return null;
        }
        // A table seen for the first time gets an empty concurrent map, so an id found by number
        // below has somewhere to be stored.
        Map<Long, Long> pkMap = globlaParams.getNeedUpdatePKIDMap().computeIfAbsent(tableKey, t -> new ConcurrentHashMap<>(16));
        Long newId = pkMap.get(oldId);
        if (newId != null) {
            return newId;
        }
        // A model id with no prepared pair resolves to the target model id. That result is not
        // stored in the map.
        if (DataModelTransEnum.model.getTableName().equals(tableKey) && innerParam != null && innerParam.getImportParam() != null
                && innerParam.getImportParam().getToModelID() != null) {
            return innerParam.getImportParam().getToModelID();
        }
        newId = getTargetIdByNumber(oldId, tableKey, globlaParams, innerParam);
        if (newId != null) {
            pkMap.put(oldId, newId);
        }
        return newId;
    }

    private Long getTargetIdByNumber(long oldId, String table, DataModelGlobalParam globlaParams, DataModelInnerParam innerParam) {
        if (innerParam == null || innerParam.getImportParam() == null || innerParam.getImportParam().getToModelID() == null) {
            return null;
        }
        // These numbers are the file id-to-number pairs that prepareData collected per main table.
        Map<Long, String> numbers = globlaParams.getNumberJsonMap().get(table);
        String number = numbers == null ? null : numbers.get(oldId);
        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(table);
        // Only a main table whose definition has both a number field and a model field can be
        // looked up by number. Every other case returns null.
        if (StringUtils.isBlank(number) || transEnum == null || transEnum.getIsMainTable() != 1
                || StringUtils.isBlank(transEnum.getFnumber()) || StringUtils.isBlank(transEnum.getFilterModelField())) {
            return null;
        }
        String sql = "select " + transEnum.getFID() + " as fid from " + table + " where " + transEnum.getFilterModelField() + " = ? and "
                + transEnum.getFnumber() + " = ?";
        try (DataSet ds = DB.queryDataSet("DataModelImportGetNewValue.getTargetIdByNumber", BgFormConstant.DBROUTE, sql,
                innerParam.getImportParam().getToModelID(), number)) {
            // When several target rows share the number, only the first returned row is used.
            if (ds.hasNext()) {
                return ds.next().getLong("fid");
            }
        }
        return null;
    }
}
