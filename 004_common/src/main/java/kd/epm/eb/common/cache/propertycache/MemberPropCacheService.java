/*
 * Builds and caches, per model id, a snapshot of the model's custom member properties, their
 * values and the member numbers each value is attached to. Loading goes queryProps, then
 * skipDirtyData, queryPropValues, queryPropRelation, buildMap and setGlobalOrder, and the result
 * is stamped with a version string kept in the shared Cache under the key prefix plus the model
 * id. getOrCreate compares that stamp with the current shared version and reloads on mismatch.
 * Writers invalidate by removing the shared key through updateVersion or rebulid, so the next
 * reader generates a fresh id that no cached snapshot can match.
 */
package kd.epm.eb.common.cache.propertycache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.apache.commons.collections.CollectionUtils;

public class MemberPropCacheService {

    private static final Log log = LogFactory.getLog(MemberPropCacheService.class);

    private static final long MODEL_MAX_SIZE = 8L;
    private static final long MODEL_OVER_TIME = 2L;
    /**
     * Holds at most eight model snapshots, each dropped two hours after its last read. A miss, or
     * a refresh with the default loader, builds the entry through initMemberProp.
     */
    private static volatile LoadingCache<Long, MemberPropCache> loadingCache = CacheBuilder.newBuilder()
            .maximumSize(MODEL_MAX_SIZE)
            .expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS) // 访问后 2小时 过期
            .build(new CacheLoader<Long, MemberPropCache>() {
                @Override
                public MemberPropCache load(Long modelId) {
                    return initMemberProp(modelId);
                }
            });

    //版本缓存
    public static final String CACHE_MEMBER_PROP_VERSION_KEY = "epm:cacheMemberProp:version";

    static {
        // Guava evicts expired entries only during cache activity, so this single-thread task
        // calls cleanUp every 30 minutes, starting 10 minutes after class load, to release idle
        // models. A failure to schedule is only logged, and the cache still works.
        try {
            ScheduledExecutorService scheduledExecutor = Executors
                    .newSingleThreadScheduledExecutor();
            scheduledExecutor
                    .scheduleAtFixedRate(() -> {
                                log.info("定时清理自定义属性缓存");
                                loadingCache.cleanUp();
                            }
                            , 10, 30, TimeUnit.MINUTES);
        } catch (Exception e) {
            log.warn("定时清理自定义属性缓存任务失败", e);
        }
    }

    /**
     * The first get may itself run a full load; the version check afterwards catches changes made
     * by other nodes or threads since that snapshot was built.
     */
    public static MemberPropCache getOrCreate(Long modelId) {
        MemberPropCache propCache;
        try {
            propCache = loadingCache.get(modelId);
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
        // If the shared key was removed, this call creates and stores a new id, so any cached
        // snapshot now differs from it.
        String versionNum = getVersionFromRedis(modelId);
        // Example: the snapshot holds version "A", updateVersion removed the key, and this read
        // generated "B"; since "A" is not "B", the entry is reloaded and the new snapshot records
        // "B".
        if (propCache != null && !propCache.getVersionId().equals(versionNum)) {
            // With the default CacheLoader, refresh runs load in the calling thread, so the
            // following get returns the rebuilt snapshot. Load errors in refresh are logged by
            // Guava and not thrown, leaving the old value in place.
            loadingCache.refresh(modelId);
            try {
                propCache = loadingCache.get(modelId);
            } catch (ExecutionException ex) {
                log.error(ex.getMessage(), ex);
                throw new RuntimeException(ex);
            }
        }
        return propCache;
    }

    /**
     * Returns the stored version for the model, or creates, stores and returns a new generated id
     * when none is stored. The key is the prefix joined directly to the model id.
     */
    private static String getVersionFromRedis(Long modelId) {
        String versionStr = Cache.get().get(CACHE_MEMBER_PROP_VERSION_KEY + modelId);
        if (StringUtils.isNotEmpty(versionStr)) {
            return versionStr;
        }
        String newVersionNum = DBServiceHelper.genStringId();
        Cache.get().set(CACHE_MEMBER_PROP_VERSION_KEY + modelId, newVersionNum);
        return newVersionNum;
    }

    /**
     * Clearing the key first makes the reload inside initMemberProp generate and record a new
     * version, so other readers comparing against the shared key also see a change.
     */
    public static void rebulid(Long modelId) {
        clearVersionKey(modelId);
        loadingCache.refresh(modelId);
    }

    /**
     * 通知刷新数据版本
     */
    public static void updateVersion(Long modelId, List<Long> propIds) {
        // A null or empty list of property ids leaves the version untouched; any non-empty list
        // invalidates the whole model, not just those properties.
        if (propIds == null || propIds.size() == 0) {
            return;
        }
        clearVersionKey(modelId);
    }

    /**
     * 通知刷新数据版本
     */
    public static void updateVersion(Long modelId) {
        clearVersionKey(modelId);
    }

    private static void clearVersionKey(Long modelId) {
        Cache.get().remove(CACHE_MEMBER_PROP_VERSION_KEY + modelId);
    }

    /**
     * 初始化自定义属性
     */
    private static MemberPropCache initMemberProp(Long modelId) {
        // The version is read before any data query, so if another caller clears it during the
        // load, this snapshot keeps the older id and a later getOrCreate reloads it.
        String versionId = getVersionFromRedis(modelId);
        List<CustomProperty> props = queryProps(modelId);
        props = skipDirtyData(modelId, props);//过滤掉维度已不存在的属性

        List<CustomPropertyValue> propValues = queryPropValues(props);
        List<CustomPropRelation> propRelations = queryPropRelation(propValues);

        Map<String, CustomPropertyValue> propertyValueMap = Maps.newHashMapWithExpectedSize(propValues.size());
        Map<String, Set<String>> propertyValueRefMemberMap = Maps.newHashMapWithExpectedSize(propValues.size());

        // Fills both maps in place and must run after queryPropValues, because every value needs
        // its property to build its key.
        buildMap(modelId, props, propValues, propRelations, propertyValueMap, propertyValueRefMemberMap);
        // Runs on the same value objects that the maps and the snapshot hold, so the order numbers
        // are visible through all of them.
        setGlobalOrder(propValues);

        MemberPropCache memberPropCache = new MemberPropCache(modelId, props, propValues, propRelations, propertyValueMap, propertyValueRefMemberMap);
        memberPropCache.setVersionId(versionId);
        return memberPropCache;
    }

    /**
     * 过滤掉脏数据
     */
    private static List<CustomProperty> skipDirtyData(Long modelId, List<CustomProperty> propertyList) {
        // buildMap dereferences each property's dimension without a null check, so properties
        // whose dimension is missing from the model cache must be removed here first.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<CustomProperty> newPropList = Lists.newArrayListWithExpectedSize(propertyList.size());
        for (CustomProperty propValue : propertyList) {
            Dimension dimension = modelCache.getDimension(propValue.getDimId());
            if (dimension != null) {
                newPropList.add(propValue);
            }
        }
        return newPropList;
    }

    /**
     * groupingBy keeps list order inside each group, and values arrive sorted by dseq, so each
     * property's values are numbered from 1 by dseq. Example: values with dseq 5, 9 and 12 get
     * orders 1, 2 and 3.
     */
    private static void setGlobalOrder(List<CustomPropertyValue> propValues) {
        Map<Long, List<CustomPropertyValue>> collect = propValues.stream()
                .collect(Collectors.groupingBy(k -> k.getProp().getId()));
        for (Map.Entry<Long, List<CustomPropertyValue>> entry : collect.entrySet()) {
            int seq = 1;
            for (CustomPropertyValue customPropertyValue : entry.getValue()) {
                customPropertyValue.setGlobalOrder(seq++);
            }

        }
    }

    private static void buildMap(Long modelId, List<CustomProperty> props, List<CustomPropertyValue> propValues, List<CustomPropRelation> propRelations
            , Map<String, CustomPropertyValue> propertyValueMap, Map<String, Set<String>> propertyValueRefMemberMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Maps each property value id to the ids of its members in row order; the set drops
        // duplicate member ids.
        Map<Long, Set<Long>> collectMap = new LinkedHashMap<>(16);
        for (CustomPropRelation customPropRelation : propRelations) {
            Set<Long> memNums = collectMap.computeIfAbsent(customPropRelation.getPropValueId(), v -> new LinkedHashSet<>());
            memNums.add(customPropRelation.getMemberId());
        }
        for (CustomPropertyValue propValue : propValues) {
            CustomProperty prop = propValue.getProp();
            Long dimId = prop.getDimId();
            Dimension dimension = modelCache.getDimension(dimId);
            propValue.setLongNumber(prop.getNumber() + "!" + propValue.getNumber());//属性编码!属性值编码
            // Example: dimension "Entity", property "Region" and value "East" give long number
            // "Region!East" and key "Entity!Region!East". A later value with the same key replaces
            // the earlier one in propertyValueMap.
            String key = dimension.getNumber() + "!" + propValue.getLongNumber();
            propertyValueMap.put(key, propValue);
            Set<Long> memberIds = collectMap.get(propValue.getId());
            Set<String> memNums;
            if (CollectionUtils.isNotEmpty(memberIds)) {
                memNums = Sets.newHashSetWithExpectedSize(memberIds.size());
                for (Long memberId : memberIds) {
                    Member member = modelCache.getMember(dimension.getNumber(), memberId);
                    // Members that the model cache no longer has are skipped, so the set can be
                    // smaller than the number of relation rows.
                    if (member == null)
                        continue;
                    memNums.add(member.getNumber());
                }
            } else {
                // Values with no attached members still get an empty set, so lookups by key find
                // an entry rather than null.
                memNums = new HashSet<>(1);
            }
            propertyValueRefMemberMap.put(key, memNums);
        }
    }

    private static List<CustomProperty> queryProps(Long modelId) {
        List<CustomProperty> properties = new ArrayList<>(10);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        // Reads every property of the model ordered by dseq; with no rows the list is empty and
        // the later steps build an empty snapshot.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("MemberPropCacheService.reload", "eb_customproperty", "id,number,name,dimension,dseq,version",
                qf.toArray(), "dseq")) {
            if (dataSet != null && !dataSet.isEmpty()) {
                while (dataSet.hasNext()) {
                    CustomProperty customProperty = new CustomProperty();
                    Row next = dataSet.next();
                    customProperty.setId(next.getLong("id"));
                    customProperty.setNumber(next.getString("number"));
                    customProperty.setName(next.getString("name"));
                    customProperty.setDimId(next.getLong("dimension"));
                    customProperty.setVersion(next.getLong("version"));
                    customProperty.setDseq(next.getInteger("dseq"));
                    properties.add(customProperty);
                }
            }
        }
        return properties;
    }

    private static List<CustomPropertyValue> queryPropValues(List<CustomProperty> list) {
        List<CustomPropertyValue> customPropertyValues = new ArrayList<>(10);
        // Returning early avoids querying with an empty "in" filter.
        if (list.size() == 0) {
            return customPropertyValues;
        }
        // Indexes properties by id so each value row can be linked to its property object instead
        // of holding only the id.
        Map<Long, CustomProperty> propMap = list.stream().collect(Collectors.toMap(CustomProperty::getId, e -> e));
        QFBuilder qf = new QFBuilder("property", "in", propMap.keySet());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("MemberPropCacheService.queryPropValues", "eb_custompropertyvalue", "id,number,name,dseq,property",
                qf.toArray(), "dseq")) {
            if (dataSet != null && !dataSet.isEmpty()) {
                while (dataSet.hasNext()) {
                    CustomPropertyValue customPropertyValue = new CustomPropertyValue();
                    Row next = dataSet.next();
                    customPropertyValue.setId(next.getLong("id"));
                    customPropertyValue.setNumber(next.getString("number"));
                    customPropertyValue.setName(next.getString("name"));
                    customPropertyValue.setDseq(next.getInteger("dseq"));
                    customPropertyValue.setProp(propMap.get(next.getLong("property")));
                    customPropertyValues.add(customPropertyValue);
                }
            }
        }
        return customPropertyValues;
    }

    private static List<CustomPropRelation> queryPropRelation(List<CustomPropertyValue> list) {
        List<CustomPropRelation> propRelations = new ArrayList<>(10);
        if (list.size() == 0) {
            return propRelations;
        }
        // Builds one placeholder per value id; the parameters below are the same ids in the same
        // order. The early return above avoids an empty "in ()" list.
        String sql = "select fid,fentryid,fpropertyvalueid from t_eb_memberpropertyvalue where fpropertyvalueid in (" + SqlBatchUtils.getBatchParamsSql(list.size()) + ")";
        Object[] params = list.stream().map(CustomPropertyValue::getId).toArray();
        try (DataSet dataSet = DB.queryDataSet("MemberPropCacheService.queryPropRelation", DBRoute.of("epm"), sql, params)) {
            if (dataSet != null && !dataSet.isEmpty()) {
                while (dataSet.hasNext()) {
                    CustomPropRelation customPropRelation = new CustomPropRelation();
                    Row next = dataSet.next();
                    customPropRelation.setId(next.getLong("fentryid"));
                    // In this table fid is the member id, fentryid identifies the relation row and
                    // fpropertyvalueid points to the property value.
                    customPropRelation.setMemberId(next.getLong("fid"));
                    customPropRelation.setPropValueId(next.getLong("fpropertyvalueid"));
                    propRelations.add(customPropRelation);
                }
            }
        }
        return propRelations;
    }
}
