/*
 * Runs an integration-cloud data copy trigger so that it fetches only the source records that
 * match the target dimension members picked on the page. syncData reloads the integration
 * configuration and turns the picked members into their numbers. getFilterParamMap maps those
 * numbers onto source-field values, and for an EAS-linked configuration the values are checked
 * against the data center and converted. Under a distributed lock per trigger id, the shared data
 * copy record's parameter and filter entries are replaced with one "in" filter per source field.
 * The remote syncExecute is then called with the values, and the original entries are restored
 * from a second, untouched load. The query list and page selections are left in distributed caches
 * keyed by the trigger id.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DistributeSessionlessCacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Singleton: the constructor is private and getInstance is the only way to obtain the instance.
 */
public class DataIntegrationInService {

    private static final Log log = LogFactory.getLog(DataIntegrationInService.class);

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and the
     * JVM's class initialisation guards creation against concurrent callers.
     */
    private static class InnerClass {
        private static DataIntegrationInService instance = new DataIntegrationInService();
    }

    public static DataIntegrationInService getInstance() {
        return InnerClass.instance;
    }

    private DataIntegrationInService() {
    }

    /**
     * paramMap is keyed by target dimension number and holds the selected members;
     * dataIntegrationQueryList is optional. Throws KDBizException when the EAS data center
     * changed, when the trigger was deleted, or when the run does not report success.
     */
    public void syncData(DynamicObject diDy, Map<String, List<Member>> paramMap,
            List<DataIntegrationQuery> dataIntegrationQueryList) {
        // Reloads by id so the mapping entries, EAS link and trigger reference come from the
        // stored record rather than from whatever object the caller passed.
        diDy = BusinessDataServiceHelper.loadSingle(Long.valueOf(diDy.getLong("id")), "eb_integration");
        // 转码
        Map<String, List<String>> dimMemberParamMap = paramMap.entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().map(BaseCache::getNumber).collect(Collectors.toList())));
        // For example {"Entity": ["E1"]} becomes {"srcorg": ["S1"]} when the Entity mapping has
        // the single source field srcorg and maps E1 to S1.
        Map<String, List<String>> filterParamMap = getFilterParamMap(diDy, dimMemberParamMap);

        Long easdbid = diDy.getLong("easdb_id");
        if (IDUtils.isNotNull(easdbid)) {
            String dataCenter = EASUpgradeUtils.getDataCenter(easdbid);
            // The data center stored on the configuration must equal the one currently resolved
            // for the linked EAS database; otherwise the run stops before anything is changed.
            if (!StringUtils.equals(dataCenter, diDy.getString("easdatacenter"))) {
                throw new KDBizException(ResManager.loadKDString("数据中心配置发生变化，请检查集成云连接配置",
                        "DataIntegrationInService_3", "epm-eb-business", new Object[0]));
            }
            // Rewrites the values of filterParamMap in place for the EAS source; nothing is
            // returned.
            EASDataIntegrationUtil.convertFilterParamMap(filterParamMap, easdbid);
        }
        long triggerid = diDy.getLong("triggerid.id");
        if (CollectionUtils.isNotEmpty(dataIntegrationQueryList)) {
            // Cached only when non-empty. The key carries the trigger id, so each trigger has its
            // own entry.
            DistributeSessionlessCacheUtils.put("DATA_INTEGRATION_QUERY_LIST" + triggerid, JsonUtils.getJsonString(dataIntegrationQueryList));
        }
        DynamicObject tr = BusinessDataServiceHelper.loadSingle(Long.valueOf(triggerid), "isc_data_copy_trigger");
        if (tr == null) {
            throw new KDBizException(ResManager.loadKDString("集成云启动方案被删除", "DataIntegrationInService_1", "epm-eb-business", new Object[0]));
        }
        // Runs of the same trigger share one data copy record whose entries are rewritten and then
        // restored. Without the lock, one run could restore or overwrite the filters of another
        // run that is still in progress.
        DLock lock = DLock.create("fi/epm/eb/dataintegrationin/" + triggerid);
        lock.lock();
        try {
            // 设置参数
            long dataCopyId = tr.getLong("data_copy.id");
            DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataCopyId), "isc_data_copy");
            // A second, independent load serves as the backup: clearing the collections of
            // dataCopy does not touch paramsBak and filtersBak, which are copied back after the
            // run.
            DynamicObject dataCopyBak = BusinessDataServiceHelper.loadSingle(Long.valueOf(tr.getLong("data_copy.id")), "isc_data_copy");
            MainEntityType mainEntity = (MainEntityType) dataCopy.getDataEntityType();
            DynamicObjectCollection params = dataCopy.getDynamicObjectCollection("param_entries");
            DynamicObjectCollection filters = dataCopy.getDynamicObjectCollection("filter_entries");
            DynamicObjectCollection paramsBak = dataCopyBak.getDynamicObjectCollection("param_entries");
            DynamicObjectCollection filtersBak = dataCopyBak.getDynamicObjectCollection("filter_entries");
            // 先置空
            params.clear();
            filters.clear();
            SaveServiceHelper.save(new DynamicObject[] {dataCopy});
            OperationServiceHelper.executeOperate("save", "isc_data_copy", new DynamicObject[] {dataCopy}, OperateOption.create());
            HashMap<String, Object> filterMap = Maps.newHashMapWithExpectedSize(20);
            EntityType paramType = mainEntity.getAllEntities().get("param_entries");
            EntityType filterType = mainEntity.getAllEntities().get("filter_entries");
            // Each source field gets a string variable var_<field> and an "in" filter bound to it.
            // For example, srcorg with [S1, S2] gives var_srcorg mapped to ["S1","S2"], an array
            // literal of quoted values.
            for (Map.Entry<String, List<String>> entry : filterParamMap.entrySet()) {
                String varName = "var_" + entry.getKey();
                DynamicObject param = new DynamicObject(paramType);
                param.set("params_name", varName);
                param.set("params_data_type", "string");
                params.add(param);

                DynamicObject filter = new DynamicObject(filterType);
                filter.set("filter_column", entry.getKey());
                filter.set("filter_compare", "in");
                filter.set("filter_value_var", varName);
                filters.add(filter);

                String valStr = entry.getValue().stream().map(e -> "\"" + e + "\"").collect(Collectors.joining(","));
                filterMap.put(varName, "[" + valStr + "]");
            }
            SaveServiceHelper.save(new DynamicObject[] {dataCopy});
            // Reloaded after saving so the restore below edits the persisted record and not the
            // instance that was modified in memory.
            dataCopy = BusinessDataServiceHelper.loadSingle(Long.valueOf(tr.getLong("data_copy.id")), "isc_data_copy");
            log.info("syncExecute_filterMap:" + JSON.toJSONString(filterMap));

            // 保存页面参数
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
            // Stores the page selection as target member numbers, before any mapping, under a key
            // suffixed with the trigger id.
            cache.put("dataintegrationinFilter" + triggerid, JSON.toJSONString(dimMemberParamMap));
            // 执行
            String trNumber = tr.getString("number");
            @SuppressWarnings("unchecked")
            Map<String, Object> resMap = null;
            try {
                // The trigger is run by its number, with the variable values. The result is read
                // as a map carrying "success" and "msg".
                resMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
                    "syncExecute", new Object[] {trNumber, filterMap});
            } finally {

            // Restoring happens before the success check, so the original entries are put back
            // even when the run reports failure or invokeBizService throws an exception.
            log.info("执行启动方案返回结果：" + JSON.toJSONString(resMap));
            // 数据复原
            DynamicObjectCollection param_entries = dataCopy.getDynamicObjectCollection("param_entries");
            param_entries.clear();
            // Rebuilds each original row by copying every property of the backup row onto a fresh
            // row, because the backup rows belong to a different loaded object.
            for (DynamicObject doj : paramsBak) {
                DataEntityPropertyCollection properties = doj.getDataEntityType().getProperties();
                DynamicObject dynamicObject = param_entries.addNew();
                for (IDataEntityProperty prop : properties) {
                    dynamicObject.set(prop, doj.get(prop));
                }
            }

            DynamicObjectCollection filter_entries = dataCopy.getDynamicObjectCollection("filter_entries");
            filter_entries.clear();
            for (DynamicObject doj : filtersBak) {
                DataEntityPropertyCollection properties = doj.getDataEntityType().getProperties();
                DynamicObject dynamicObject = filter_entries.addNew();
                for (IDataEntityProperty prop : properties) {
                    dynamicObject.set(prop, doj.get(prop));
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {dataCopy});
            }
            // A missing "success" value counts as failure, as does false.
            Boolean success = MapUtils.getBoolean(resMap, "success");
            if (success == null || !success) {
                String errorMsg = MapUtils.getString(resMap, "msg");
                if (errorMsg != null) {
                    // Everything from the first "http" onward is dropped. For example, "call
                    // failed http..." becomes "call failed ".
                    int _index = errorMsg.indexOf("http");
                    if (_index >= 0) {
                        errorMsg = errorMsg.substring(0, _index);
                    }
                }
                log.error("执行采集方案失败:" + errorMsg);
                throw new KDBizException(ResManager.loadResFormat("执行采集方案失败:%1", "DataIntegrationInService_0", "epm-eb-business", new Object[] {errorMsg}));
            }
        } finally {
            // Released in finally, so the lock is freed on every exit, including the failure
            // exception thrown above.
            lock.unlock();
        }
    }

    /**
     * Only target dimensions whose mapping has exactly one non-blank source field produce a
     * filter; all others are skipped. A member that has a target-to-source mapping is replaced by
     * its source members, and an unmapped member is passed through unchanged. For example, M1
     * mapped to [S1, S2] plus an unmapped M2 gives [S1, S2, M2].
     */
    private Map<String, List<String>> getFilterParamMap(DynamicObject diDy, Map<String, List<String>> pageParamMap) {
        DynamicObjectCollection dimmapCol = diDy.getDynamicObjectCollection("dimmapentity");
        List<DataIntegrationDimMap> dimMapList = DataIntegrationDimMap.of(dimmapCol);
        // Collectors.toMap throws IllegalStateException when two mapping rows share the same
        // target dimension.
        Map<String, DataIntegrationDimMap> tarDimNumberMap =
                dimMapList.stream().collect(Collectors.toMap(DataIntegrationDimMap::getDimtarget, e -> e));
        DataIntegrationDataService.getInstance().buildSrcDimMemberMapperMap(dimMapList, false);
        Map<Long, Map<String, List<String>>> tarDimMemberMapperMap =
                DataIntegrationDataService.getInstance().buildTarDimMemberMapper(dimMapList);

        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(diDy.getLong("modelid.id"));
        // 源维度： 成员列表
        Map<String, List<String>> filterParamMap = Maps.newHashMapWithExpectedSize(20);
        for (Map.Entry<String, List<String>> entry : pageParamMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<String> members = entry.getValue();// 页面选择的目标维度成员
            tarModelCache.getDimension(dimNumber);
            DataIntegrationDimMap dimMapper = tarDimNumberMap.get(dimNumber);
            String[] srcArr = StringUtils.split(dimMapper.getDimsource(), ",");// 源字段
            // A source definition such as "a,b" splits into two fields, so no filter is built for
            // that dimension.
            if (srcArr == null || srcArr.length != 1)
                continue;// 只有1个源字段才采用过滤
            String srcField = srcArr[0];
            if (StringUtils.isBlank(srcField))
                continue;
            List<String> valList = new ArrayList<>(members.size());// 源字段的值
            for (String memberNumber : members) {
                // The member mapping is looked up by the mapping row's member-map id; a null
                // result means every member is passed through as-is.
                Map<String, List<String>> tarMemberMapperMap = tarDimMemberMapperMap.get(dimMapper.getDimmembmapid());// 当前维度的目标成员_源成员映射
                if (tarMemberMapperMap != null && tarMemberMapperMap.containsKey(memberNumber)) {
                    List<String> srcMembers = tarMemberMapperMap.get(memberNumber);// 源字段的值
                    valList.addAll(srcMembers);
                } else {
                    valList.add(memberNumber);
                }
            }
            // When two target dimensions map to the same source field, the one iterated later
            // replaces the earlier list.
            filterParamMap.put(srcField, valList);
        }
        return filterParamMap;
    }

}
