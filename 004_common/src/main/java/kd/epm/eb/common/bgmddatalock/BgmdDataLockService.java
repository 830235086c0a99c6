/*
 * Stores and reads per-entity lock masks in the bgmd_datalock entity. Each record is scoped by
 * model, business model, year, version, data type and audit trail, and its periodinteger bits mark
 * locked periods. Reads go through BgmdDataLockCacheHelper, whose map from a BgmdDataLockUtils
 * cache key to entity-number masks has the shape buildCache produces from the table. The writers
 * lockData, updateDataLockNew and saveDataLock change rows and, on reaching their end, clear both
 * the entity's business-data cache and the lock cache for that model and business model. Checker
 * lookups are passed on to the v2 DataLockService.
 */
package kd.epm.eb.common.bgmddatalock;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.bgmdDatalock.BgmdEntityTree;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模型锁功能的service
 */
public class BgmdDataLockService {
    /**
     * Used only to log a failed write before it is rethrown as a KDBizException.
     */
    private static final Log log = LogFactory.getLog(BgmdDataLockService.class);

    /**
     * The only instance handed out by getInstance; the class holds no mutable fields, so callers
     * can share it.
     */
    private static final BgmdDataLockService SERVICE = new BgmdDataLockService();
    /**
     * Entity name used for every query, save and delete here, and also as the log message for
     * failures.
     */
    private static final String BGMD_DATALOCK = "bgmd_datalock";

    public static BgmdDataLockService getInstance() {
        return SERVICE;
    }

    /**
     * 获取锁定日期的数据
     *
     * @return key是实体、value是日期(整型
     */
    public Map<String, Integer> getDataLockData(long modelId, long businessModelId,
                                                DataLockPageUserSelect dataLockPageUserSelect) {
        // If any of the four selections counts as empty for IDUtils.isEmptyLong, the result is an
        // empty map, and no cache key is built and the cache is not read.
        if (IDUtils.isEmptyLong(dataLockPageUserSelect.getPeriod())
                || IDUtils.isEmptyLong(dataLockPageUserSelect.getVersion())
                || IDUtils.isEmptyLong(dataLockPageUserSelect.getDataType())
                || IDUtils.isEmptyLong(dataLockPageUserSelect.getAuditTrail())) {
            return Collections.emptyMap();
        }
        // The outer key is the cache key built from a selection; the inner map goes from entity
        // number to period mask.
        Map<String, Map<String, Integer>> dataLockMap = BgmdDataLockCacheHelper.getDataLock(modelId,
                businessModelId);
        if (dataLockMap.isEmpty()) {
            return Collections.emptyMap();
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // With isOnlyLeaf false, the inner map stored under the selection's cache key comes back
        // as it is, parents included, and is not expanded to leaf members.
        Map<String, Integer> stringSetHashMap = fillEntityAndPeriod(businessModelId, dataLockMap,
                modelCache, dataLockPageUserSelect,false);
        // fillEntityAndPeriod gives null only when the cache holds a null value under the key;
        // that case is turned into an empty map as well.
        if (stringSetHashMap == null) {
            return Collections.emptyMap();
        }
        return stringSetHashMap;
    }

    /**
     * 填充map
     *
     * @param dataLockMap 缓存数据
     * @param isOnlyLeaf  是否只返回叶子成员
     * @return 填充后的数据
     */
    private Map<String, Integer> fillEntityAndPeriod(long businessModelId,
                                                     Map<String, Map<String, Integer>> dataLockMap, IModelCacheHelper modelCache,
                                                     DataLockPageUserSelect dataLockPageUserSelect, boolean isOnlyLeaf) {
        // An empty or unknown cache key means nothing is recorded for this selection, so an empty
        // map is returned.
        String cacheKey = BgmdDataLockUtils.getCacheKey(modelCache, dataLockPageUserSelect);
        if (StringUtils.isEmpty(cacheKey) || !dataLockMap.containsKey(cacheKey)) {
            return Collections.emptyMap();
        }
        Map<String, Integer> entityMap = dataLockMap.get(cacheKey);
        if (!isOnlyLeaf) {
            return entityMap;
        }
        // Entity members are resolved in the view that the business model uses for the Entity
        // dimension.
        Long entityViewId = modelCache.getViewByBusModelAndDimNumber(businessModelId,
                SysDimensionEnum.Entity.getNumber());
        Map<String, Integer> returnMap = new HashMap<>();
        for (Map.Entry<String, Integer> entry : entityMap.entrySet()) {
            // Each stored entity is expanded by the ALL_DETAIL_INCLUDE range, and every member
            // found gets that entity's mask. An entity with no members is skipped. If one member
            // comes from two stored entities, the mask of whichever entry is iterated later wins.
            List<Member> entityMembers = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId,
                    entry.getKey(), RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
            if (CollectionUtils.isEmpty(entityMembers)) {
                continue;
            }
            Integer value = entry.getValue();
            for (Member entityMember : entityMembers) {
                returnMap.put(entityMember.getNumber(), value);
            }
        }
        return returnMap;
    }

    /**
     * 构建缓存结构
     *
     * @return map结果
     */
    public Map<String, Map<String, Integer>> buildCache(Long modelId, Long businessModelId) {
        // 构建key 为 DataLockPageUserSelect value是实体 数值维度
        Map<DataLockPageUserSelect, Map<String, Integer>> collectMap = new HashMap<>();
        // Holds the selection of the previous row. Rows arrive sorted by year, version, data type
        // and audit trail, so a run of rows with equal selections reuses one key object.
        DataLockPageUserSelect tryKey = null;
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("businessmodel", "=", businessModelId));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("bgmdDataLockBuildCache", BGMD_DATALOCK,
                "year,version,datatype,audittrail,entity,periodinteger", qFilter.toArray(),
                "year,version,datatype,audittrail")) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long yearId = next.getLong("year");
                Long versionId = next.getLong("version");
                Long datatypeId = next.getLong("datatype");
                Long audittrailId = next.getLong("audittrail");
                DataLockPageUserSelect currentKey = new DataLockPageUserSelect(yearId, versionId, datatypeId,
                        audittrailId);
                if (null == tryKey || !tryKey.equals(currentKey)) {
                    tryKey = currentKey;
                }
                String entityNumber = next.getString("entity");
                Integer periodinteger = next.getInteger("periodinteger");
                // There is one inner map per selection, and a second row with the same entity
                // under that selection overwrites the first. Example: rows (year 10, version 1,
                // data type 2, audit trail 3, entity E1, mask 5) and the same scope with E2 and
                // mask 7 give {E1=5, E2=7} under one key.
                Map<String, Integer> entity2PeriodMap = collectMap.computeIfAbsent(tryKey, v -> new HashMap<>());
                entity2PeriodMap.put(entityNumber, periodinteger);
            }
        }
        Map<String, Map<String, Integer>> returnMap = Maps.newHashMapWithExpectedSize(collectMap.size());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (Map.Entry<DataLockPageUserSelect, Map<String, Integer>> entry : collectMap.entrySet()) {
            // The selection ids are turned into the same kind of string key that
            // fillEntityAndPeriod looks up; a selection for which getCacheKey returns null is left
            // out of the result.
            String cacheKey = BgmdDataLockUtils.getCacheKey(modelCache, entry.getKey());
            if (null != cacheKey) {
                returnMap.put(cacheKey, entry.getValue());
            }
        }
        return returnMap;
    }

    /**
     * Writes a fully locked mask for every leaf organisation in each year touched by
     * periodNumbers, replacing the records for those years and organisations under the given
     * version, data type and audit trail. Missing model or business model ids, or an empty period
     * or organisation list, end the method with no change.
     */
    public void lockData(Long modelId, long businessModelId, String versionDimNumber, String datatypeDimNumber,
            String auditTrailDimNumber, Collection<String> periodNumbers, Collection<String> orgNumbers) {
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(businessModelId)) {
            return;
        }
        if ((CollectionUtils.isEmpty(periodNumbers)) || (CollectionUtils.isEmpty(orgNumbers))) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // tryToGetId gives null for an unknown number, 0 for a non-leaf member and the id for a
        // leaf; the check below stops the method when any result counts as empty for
        // IDUtils.isEmptyLong.
        Long versionId = tryToGetId(versionDimNumber, modelCache, SysDimensionEnum.Version);
        Long datatypeId = tryToGetId(datatypeDimNumber, modelCache, SysDimensionEnum.DataType);
        Long auditTrailId = tryToGetId(auditTrailDimNumber, modelCache, SysDimensionEnum.AuditTrail);
        Long entityViewId = modelCache.getViewByBusModelAndDimNumber(businessModelId,
                SysDimensionEnum.Entity.getNumber());
        if (IDUtils.isEmptyLong(versionId) || IDUtils.isEmptyLong(datatypeId) || IDUtils.isEmptyLong(auditTrailId)) {
            return;
        }
        // 初始值：所有期间位均锁定
        int beginInteger = Integer.parseInt("1111111111111111111", 2);
        List<DynamicObject> savez = new ArrayList<>();
        Set<Long> yearIds = new HashSet<>(16);
        for (String periodNumber : periodNumbers) {
            // 日期维度有可能不是季度月版本号，是gc002.2020.03.1，因此预算期间编码都是按照.拼接的
            String[] split = periodNumber.split("\\.");
            // The year is the first dot-separated segment, e.g. "Y1.Q1" gives "Y1"; the rest of
            // the period number plays no part, since every record carries the all-ones mask.
            String yearNumber = split[0];
            Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), yearNumber);
            // Set.add returning false marks a year already handled, so several periods of one year
            // give a single set of records; unknown year numbers are skipped.
            if (member == null || !yearIds.add(member.getId())) {
                continue;
            }
            for (String orgNumber : orgNumbers) {
                // Only organisations found as leaf members in the business model's entity view get
                // a record; the others still fall under the delete filter below.
                Member entityMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, orgNumber);
                if (entityMember == null || !entityMember.isLeaf()) {
                    continue;
                }
                DynamicObject datalockDoj = BusinessDataServiceHelper.newDynamicObject(BGMD_DATALOCK);
                datalockDoj.set("model", modelId);
                datalockDoj.set("businessmodel", businessModelId);
                datalockDoj.set("year", member.getId());
                datalockDoj.set("version", versionId);
                datalockDoj.set("datatype", datatypeId);
                datalockDoj.set("audittrail", auditTrailId);
                datalockDoj.set("entity", orgNumber);
                datalockDoj.set("periodinteger", beginInteger);
                savez.add(datalockDoj);
            }
        }
        // The delete covers all collected years and every given organisation number. Earlier
        // records are removed before the new ones are saved in the same transaction, including
        // records for organisations that get no new one.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("businessmodel", "=", businessModelId);
        qFilter.and("version", "=", versionId);
        qFilter.and("datatype", "=", datatypeId);
        qFilter.and("audittrail", "=", auditTrailId);
        qFilter.and("year", "in", yearIds);
        qFilter.and("entity", "in", orgNumbers);
        // A failure is logged, rolled back and rethrown as a business exception; the caches are
        // cleared only on success.
        try (TXHandle tx = TX.requiresNew("saveDataLock")) {
            try {
                DeleteServiceHelper.delete(BGMD_DATALOCK, qFilter.toArray());
                SaveServiceHelper.save(savez.toArray(new DynamicObject[0]));
            } catch (Exception e1) {
                tx.markRollback();
                log.error(BGMD_DATALOCK, e1);
                throw new KDBizException(e1.getMessage());
            }
            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(BGMD_DATALOCK));
            BgmdDataLockCacheHelper.clearDataLock(modelId, businessModelId);
        }
    }

    /**
     * Shared by the three dimension lookups despite its parameter names. It returns null when the
     * number is unknown, 0 when the member is not a leaf and the member id only for a leaf.
     */
    private Long tryToGetId(String versionDimNumber, IModelCacheHelper modelCache, SysDimensionEnum version) {
        Member member = modelCache.getMember(version.getNumber(), versionDimNumber);
        if (member == null) {
            return null;
        }
        if (!member.isLeaf()) {
            return 0L;
        }
        return member.getId();
    }

    /**
     * Locks or unlocks one period for an entity within one year, version, data type and audit
     * trail; for a non-leaf entity, the members the view yields under it are changed instead. A
     * year id that points to a two-part member such as "Y1.Q1" is replaced by the id of its year
     * member, and the period value comes from the second part.
     */
    public void updateDataLockNew(String entityNumber, long model, long businessmodel, long year, long version,
            long dataType, long viewId, long auditTrail, Integer periodValue, boolean isUnlock) {
        // The member is looked up by id; when it is missing, a business exception stops the method
        // before any write.
        DynamicObject year1 = QueryServiceHelper.queryOne("epm_bperiodmembertree",
                "number,dimension", new QFilter("id", "=", year).toArray());
        if (null == year1) {
            throw new KDBizException(ResManager.loadKDString("当前预算区间不存在", "BgmdDataLockService_0",
                    "epm-eb-common", new Object[0]));
        }
        String[] numbers = year1.getString("number").split("[.]");
        if (numbers.length == 2) {
            String yearNumber = numbers[0];
            String periodNumber = numbers[1];
            DynamicObject yearObject = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id",
                    new QFilter("number", "=", yearNumber).and("dimension", "=",
                            year1.getLong("dimension")).toArray());
            year = yearObject.getLong("id");
            // The lower-cased second segment, e.g. "q1", is mapped through BgmdDataLockApplyEnum
            // and overrides the periodValue passed in.
            periodValue = BgmdDataLockApplyEnum.getEnumByNumber(periodNumber.toLowerCase(Locale.ENGLISH)).getValue();
        }
        // With neither a passed period nor a two-part year number, the year-total value is used.
        if (periodValue == null) {
            periodValue = BgmdDataLockApplyEnum.YEAR_TOTAL.getValue();
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model);
        // The first member of the RangeEnum.ONLY lookup stands for the entity, and its leaf flag
        // picks the branch below.
        Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumber,
                RangeEnum.ONLY.getIndex()).get(0);
        // A missing view ends the method before any record or cache is touched.
        DynamicObject view = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        if (view == null) {
            return;
        }
        // Scope shared by both branches; each branch adds its own entity condition.
        QFilter qFilter = new QFilter("year", "=", year)
                .and("model", "=", model)
                .and("businessmodel", "=", businessmodel)
                .and("version", "=", version)
                .and("datatype", "=", dataType)
                .and("audittrail", "=", auditTrail);
        int periodinteger = 0;
        if (!member.isLeaf()) {
            List<Member> allChildren;
            // A view whose usage is "1" takes the ALL_DETAIL range; any other view takes the ALL
            // range.
            if (!"1".equals(view.getString("usage"))) {
                allChildren = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumber,
                        RangeEnum.ALL.getIndex());
            } else {
                allChildren = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumber,
                        RangeEnum.ALL_DETAIL.getIndex());
            }
            if (null == allChildren || allChildren.isEmpty()) {
                return;
            }
            Set<String> entityNumbers = allChildren.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
            qFilter.and("entity", "in", entityNumbers);
            // Existing records of all listed members are loaded through the business-data cache.
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(BGMD_DATALOCK,
                    qFilter.toArray());
            if (null == objectDynamicObjectMap) {
                return;
            }
            // Unlocking changes only existing records. It skips records whose mask has the
            // period's parent quarter or year locked, as judged by checkParentIsLock. Members
            // without a record stay without one.
            if (isUnlock) {
                Integer finalPeriodValue = periodValue;
                List<DynamicObject> dynamicObjectList = objectDynamicObjectMap.values().stream().filter(
                        x -> !BgmdDataLockApplyEnum.checkParentIsLock(finalPeriodValue, x.getInt("periodinteger"))).collect(Collectors.toList());
                setNewPeriodInteger(dynamicObjectList, periodValue, isUnlock);
                SaveServiceHelper.update(dynamicObjectList.toArray(new DynamicObject[0]));
            } else {
                // Locking adds records for members that have none, then updates the masks of the
                // members that already have one.
                List<String> addNumbers = allChildren.stream().map(x -> x.getNumber()).collect(Collectors.toList());
                if (objectDynamicObjectMap != null) {
                    addNumbers = addNumbers.stream().filter(number -> !objectDynamicObjectMap.values().stream().map(x -> x.getString("entity")).collect(Collectors.toList()).contains(number)).collect(Collectors.toList());
                }
                List<DynamicObject> addDynamicObjectList = new ArrayList<>(addNumbers.size());
                for (String number : addNumbers) {
                    // periodinteger is not reset inside the loop. The first new record's mask is
                    // getNewValue applied to 0, and each later one is getNewValue applied to the
                    // previous record's mask.
                    periodinteger = BgmdDataLockUtils.getNewValue(!isUnlock, BgmdDataLockApplyEnum.getEnumByValue(periodValue).getNumber(), periodinteger);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BGMD_DATALOCK);
                    dynamicObject.set("model", model);
                    dynamicObject.set("businessmodel", businessmodel);
                    dynamicObject.set("year", year);
                    dynamicObject.set("version", version);
                    dynamicObject.set("datatype", dataType);
                    dynamicObject.set("audittrail", auditTrail);
                    dynamicObject.set("entity", number);
                    dynamicObject.set("periodinteger", periodinteger);
                    addDynamicObjectList.add(dynamicObject);
                }
                SaveServiceHelper.save(addDynamicObjectList.toArray(new DynamicObject[0]));
                if (objectDynamicObjectMap != null && !objectDynamicObjectMap.isEmpty()) {
                    List<DynamicObject> values = objectDynamicObjectMap.values().stream().collect(Collectors.toList());
                    // setNewPeriodInteger changes the loaded objects in place, and the update then
                    // writes those same objects.
                    setNewPeriodInteger(values, periodValue, isUnlock);
                    SaveServiceHelper.update(objectDynamicObjectMap.values().toArray(new DynamicObject[0]));
                }
            }
        } else {
            // A leaf entity is handled through its single record, read with QueryServiceHelper.
            qFilter.and("entity", "=", entityNumber);
            DynamicObject dataLockObj = QueryServiceHelper.queryOne(BGMD_DATALOCK, "id,periodinteger",
                    qFilter.toArray());
            // Unlocking with no record has nothing to clear and returns; so does an unlock whose
            // parent quarter or year is locked. Both returns leave the caches as they are.
            if (isUnlock) {
                if (null == dataLockObj) {
                    return;
                }
                periodinteger = dataLockObj.getInt("periodinteger");
                // 父季或父年被锁定
                if (BgmdDataLockApplyEnum.checkParentIsLock(periodValue, periodinteger)) {
                    return;
                }
            }
            // The insert, update or delete of this record runs in its own transaction; a failure
            // rolls it back and surfaces as a KDBizException.
            try (TXHandle tx = TX.requiresNew("updateDataLock")) {
                try {
                    if (null == dataLockObj) {
                        periodinteger = BgmdDataLockUtils.getNewValue(!isUnlock, BgmdDataLockApplyEnum.getEnumByValue(periodValue).getNumber(), periodinteger);
                        dataLockObj = BusinessDataServiceHelper.newDynamicObject(BGMD_DATALOCK);
                        dataLockObj.set("model", model);
                        dataLockObj.set("businessmodel", businessmodel);
                        dataLockObj.set("year", year);
                        dataLockObj.set("version", version);
                        dataLockObj.set("datatype", dataType);
                        dataLockObj.set("audittrail", auditTrail);
                        dataLockObj.set("entity", entityNumber);
                        dataLockObj.set("periodinteger", periodinteger);
                        SaveServiceHelper.save(new DynamicObject[]{dataLockObj});
                    } else {
                        periodinteger = dataLockObj.getInt("periodinteger");
                        // Both outcomes of the bit test call getNewValue with the same arguments.
                        // The new mask is getNewValue(!isUnlock, period number, old mask) whether
                        // the period's bit was 0 or 1.
                        if (((periodinteger >> periodValue) & 1) == 0) {
                            periodinteger = BgmdDataLockUtils.getNewValue(!isUnlock, BgmdDataLockApplyEnum.getEnumByValue(periodValue).getNumber(), periodinteger);
                        } else if (((periodinteger >> periodValue) & 1) == 1) {
                            periodinteger = BgmdDataLockUtils.getNewValue(!isUnlock, BgmdDataLockApplyEnum.getEnumByValue(periodValue).getNumber(), periodinteger);
                        }
                        // A mask of 0 deletes the record instead of storing zero; any other mask
                        // is written by id with plain SQL on the epm route.
                        if (periodinteger == 0) {
                            DeleteServiceHelper.delete(BGMD_DATALOCK, qFilter.toArray());
                        } else {
                            String sql = "update t_bgmd_datalock set "
                                    + "fperiodinteger = ? where fid = ? ";
                            DB.execute(DBRoute.of("epm"), sql, new Object[]{periodinteger, dataLockObj.getLong("id")});
                        }
                    }
                } catch (Exception e1) {
                    tx.markRollback();
                    log.error(BGMD_DATALOCK, e1);
                    throw new KDBizException(e1.getMessage());
                }
            }
        }

        // Reached after either branch completes; the early returns above skip these cache clears.
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(BGMD_DATALOCK));
        BgmdDataLockCacheHelper.clearDataLock(model, businessmodel);
    }

    /**
     * Recomputes each object's mask in place for the given period and direction, without saving;
     * callers pass the objects to SaveServiceHelper.update. Both branches of the bit test give
     * getNewValue(!isUnlock, period number, old mask).
     */
    private void setNewPeriodInteger(List<DynamicObject> dynamicObjectList, Integer periodValue, Boolean isUnlock) {
        dynamicObjectList.stream().forEach(x -> {
            int oldPeriodinteger = x.getInt("periodinteger");
            if (((oldPeriodinteger >> periodValue) & 1) == 0) {
                oldPeriodinteger = BgmdDataLockUtils.getNewValue(!isUnlock, BgmdDataLockApplyEnum.getEnumByValue(periodValue).getNumber(), oldPeriodinteger);
            } else if (((oldPeriodinteger >> periodValue) & 1) == 1) {
                oldPeriodinteger = BgmdDataLockUtils.getNewValue(!isUnlock, BgmdDataLockApplyEnum.getEnumByValue(periodValue).getNumber(), oldPeriodinteger);
            }
            x.set("periodinteger", oldPeriodinteger);
        });
    }

    /**
     * 保存/更新 锁定数据
     *
     * @param modelId               模型ID
     * @param dataLockPageUserSelect 选择的查询条件(年、版本、数据
     * @param treeRoot              树结构root
     * @param usage                 左侧树类型
     */
    public void saveDataLock(long modelId, long businessModelId, DataLockPageUserSelect dataLockPageUserSelect,
            BgmdEntityTree treeRoot, String usage) {
        // 查当前范围的数据锁定记录 将原记录先查找出来 对比
        Map<String, Integer> beginLockData = getDataLockData(modelId, businessModelId, dataLockPageUserSelect);
        // 需过滤出当前实体树中有的实体
        beginLockData = beginLockData.entrySet().stream().filter(map -> treeRoot.getNodeByNumber(map.getKey()) != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // newLockData receives the mask to store per entity from the tree, and newNoLeafLockData
        // receives the entries BgmdDataLockUtils.buildLockDataMap puts there for the given usage.
        // beginLockData was rebuilt as a new map by the stream filter and holds the stored masks
        // of entities present in the tree, so removals from it leave the map from getDataLockData
        // untouched.
        Map<String, Integer> newLockData = new HashMap<>(16);
        Map<String, Integer> newNoLeafLockData = new HashMap<>(16);
        BgmdDataLockUtils.buildLockDataMap(treeRoot, newLockData, newNoLeafLockData, usage);
        // A root with no mask or a mask of 0 is dropped, so no record is written for it.
        Integer integer = newLockData.get(treeRoot.getNumber());
        if (integer == null || integer.intValue() == 0) {
            newLockData.remove(treeRoot.getNumber());// 清除所有时,将根节点去掉
        }
        List<DynamicObject> savez = new ArrayList<>();
        List<Object[]> updateList = new ArrayList<>(16);
        // Each new entity is compared with its stored mask: absent means insert, different means
        // update, and equal means no write. In every case except the insert, the entity leaves
        // beginLockData. Example: stored {A=3, B=5, C=1} and new {A=3, B=7, D=2} insert D, update
        // B to 7, skip A and leave C for the steps below.
        for (Map.Entry<String, Integer> entry : newLockData.entrySet()) {
            Integer oldInteger = beginLockData.get(entry.getKey());
            if (oldInteger == null) {
                DynamicObject datalockDoj = BusinessDataServiceHelper.newDynamicObject(BGMD_DATALOCK);
                datalockDoj.set("model", modelId);
                datalockDoj.set("businessmodel", businessModelId);
                datalockDoj.set("year", dataLockPageUserSelect.getPeriod());
                datalockDoj.set("version", dataLockPageUserSelect.getVersion());
                datalockDoj.set("datatype", dataLockPageUserSelect.getDataType());
                datalockDoj.set("audittrail", dataLockPageUserSelect.getAuditTrail());
                datalockDoj.set("entity", entry.getKey());
                datalockDoj.set("periodinteger", entry.getValue());
                savez.add(datalockDoj);
                continue;
            }
            if (!oldInteger.equals(entry.getValue())) {
                updateList.add(new Object[]{entry.getValue(), entry.getKey(), modelId, businessModelId});
            }
            beginLockData.remove(entry.getKey());
        }
        // 此时beginLockData里剩下的就都是可能需要改成0(计算后的结果)的
        // 利用无叶子节点数据处理 去掉无权限实体的已有数据
        for (Map.Entry<String, Integer> entry : newNoLeafLockData.entrySet()) {
            Integer oldInteger = beginLockData.get(entry.getKey());
            if (oldInteger == null) {
                continue;
            }
            // 置为原来的值，处理掉无权限之后的根节点数据
            updateList.add(new Object[]{oldInteger, entry.getKey(), modelId, businessModelId});
            beginLockData.remove(entry.getKey());
        }

        // Inserts, batch updates and deletes share one new transaction, and a failure in any of
        // them marks it for rollback.
        try (TXHandle tx = TX.requiresNew("saveDataLock")) {
            try {
                if (!savez.isEmpty()) {
                    SaveServiceHelper.save(savez.toArray(new DynamicObject[0]));
                }

                if (!updateList.isEmpty()) {
                    // The scope ids are concatenated into the SQL; value, entity number, model and
                    // business model are bound per batch row, so the update is restricted to this
                    // model and business model, as the rows it compares with are.
                    String sql = "update t_bgmd_datalock set "
                            + "fperiodinteger = ? where fentitynumber = ? and "
                            + "fmodelid = ? and fbusinessmodelid = ? and "
                            + "fyearid = " + dataLockPageUserSelect.getPeriod() + " and "
                            + "fversionid = " + dataLockPageUserSelect.getVersion() + " and "
                            + "fdatatypeid = " + dataLockPageUserSelect.getDataType() + " and "
                            + "faudittrailid = " + dataLockPageUserSelect.getAuditTrail();
                    DB.executeBatch(DBRoute.of("epm"), sql, updateList);
                }
                // What is left in beginLockData was stored before but is neither in the new data
                // nor kept above, so its records are deleted within the same scope.
                if (!beginLockData.isEmpty()) {
                    //需要删除的transferData
                    QFilter qFilter = new QFilter("year", "=", dataLockPageUserSelect.getPeriod())
                            .and("model", "=", modelId)
                            .and("businessmodel", "=", businessModelId)
                            .and("version", "=", dataLockPageUserSelect.getVersion())
                            .and("datatype", "=", dataLockPageUserSelect.getDataType())
                            .and("audittrail", "=", dataLockPageUserSelect.getAuditTrail());
                    qFilter.and(new QFilter("entity", "in", beginLockData.keySet()));
                    DeleteServiceHelper.delete(BGMD_DATALOCK, qFilter.toArray());
                }
            } catch (Exception e1) {
                tx.markRollback();
                log.error(BGMD_DATALOCK, e1);
                // As in lockData, a failure here is rethrown as a business exception after the
                // rollback.
                throw new KDBizException(e1.getMessage());
            }
        }
        // Both caches are cleared only when the transaction block ends without an exception.
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(BGMD_DATALOCK));
        BgmdDataLockCacheHelper.clearDataLock(modelId, businessModelId);
    }

    /**
     * Returns the lock checker that the v2 DataLockService gives for this model and business
     * model.
     */
    public IBgmdDataLockCache getDataLockCache(Long modelId, Long bizModelId) {
        return DataLockService.getInstance().getCheckerByBizModel(modelId, bizModelId);
    }

    /**
     * The checker here is chosen by the model id taken from modelCache and by a data set id.
     */
    public IBgmdDataLockCache getDataLockCache(IModelCacheHelper modelCache, Long dataSetId) {
        return DataLockService.getInstance().getChecker(modelCache.getModelobj().getId(), dataSetId);
    }

    /**
     * 锁定数据缓存
     */
    public static class BgmdDataLockCache {

    }
}
