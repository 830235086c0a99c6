/*
 * Wraps member queries so that, for entities where DataEntityUtils.isIncludeShareField is true,
 * rows whose storagetype equals the share index are left out and callers see only base members. It
 * also decides which dimensions need share-member checks. For one model, it builds a map from
 * dimension number to the parent ids of share members. That map is held in ThreadCache as a Base64
 * serialized string.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class MemberServiceHelper {

    /**
     * 获取单个基础成员数据
     */
    public static DynamicObject getBaseMember(String entityNum, String fileds, QFilter filter) {
        // The share condition is ANDed onto the caller's filter, so the filter must not be null
        // for an entity with a share field.
        if (DataEntityUtils.isIncludeShareField(entityNum)) {
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        }
        return BusinessDataServiceHelper.loadSingle(entityNum, fileds, new QFilter[]{filter});
    }

    /**
     * 加载成员时，自动加上非共享成员的条件
     */
    public static DynamicObjectCollection queryBaseMember(String entity, String fileds, QFilter[] filters) {
        if (DataEntityUtils.isIncludeShareField(entity)) {
            // The share condition is attached only to the first filter, so the array needs at
            // least one element, or the index access throws.
            filters[0].and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }
        return QueryServiceHelper.query(entity, fileds, filters);
    }

    /**
     * 加载成员时，自动加上非共享成员的条件
     */
    public static DynamicObjectCollection queryBaseMember(String entity, String fileds, QFBuilder filter) {
        if (DataEntityUtils.isIncludeShareField(entity)) {
            filter.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }
        // The share condition is added to the builder before toArray, so the array passed to the
        // query already contains it.
        return QueryServiceHelper.query(entity, fileds, filter.toArray());
    }

    /**
     * 获取一个模型下的所有基础成员
     */
    public static DynamicObjectCollection getAllBaseMember(String entityNum, String fields, Object modelId) {
        // Every member of the model is selected; the share exclusion is the only other condition.
        QFilter filter = new QFilter("model", "=", modelId);
        if (DataEntityUtils.isIncludeShareField(entityNum)) {
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        }
        return QueryServiceHelper.query(entityNum, fields, new QFilter[]{filter});
    }

    /**
     * 单条件缓存获取单个成员
     */
    public static DynamicObject queryMemberFromCache(String entityNum, String selectFields, long memberId) {
        // Loads by primary key through the platform cache rather than by a filter.
        return BusinessDataServiceHelper.loadSingleFromCache(memberId, entityNum, selectFields);
    }

    /**
     * 组织、科目及自定义维度才需要检查共享成员
     */
    public static boolean needCheckShareMemb(String dimNum) {
        // True for the Entity and Account dimension numbers and for any number that matches no
        // SysDimensionEnum ignoring case, treated as a custom dimension; false for null and for
        // the other system dimensions.
        if (dimNum != null && (dimNum.equals(SysDimensionEnum.Entity.getNumber()) || dimNum.equals(SysDimensionEnum.Account.getNumber()) || SysDimensionEnum.getEnumByNumberIgnoreCase(dimNum) == null)) {
            return true;
        }
        return false;
    }

    /**
     * 获取模型下共享成员的父成员id
     * @param modelId
     * @return key是维度的编码 value是维度下共享成员的父成员id
     */
    public static Map<String, Set<Long>> getShareMembInfo(Long modelId) {
        // A cache hit deserializes a new map from the stored string, so each caller gets its own
        // copy to change.
        String cacheStr = (String) ThreadCache.get("ShareMembInfoCache"+modelId);
        if (cacheStr != null) {
            return SerializationUtils.deSerializeFromBase64(cacheStr);
        }

        Map<String, Set<Long>> parentIdsOfShareMemb = new HashMap<>();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);


        // 先获取所有共享成员的父成员及其维度
        Map<Long, String> parents = new HashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getShareMembParentInfo", "eb_dimsharemember", "parent,dimension.number as dimNum", qfBuilder.toArray(), null)) {
            for (Row row : dataSet) {
                // Keyed by parent id, so a parent with several share members collapses to one
                // entry, and the dimension of the last row read is kept.
                parents.put(row.getLong("parent"), row.getString("dimNum"));
            }
        }
        // Parents that are themselves share members are dropped: any parent id found as an id in
        // eb_dimsharemember is removed. Example: {10 to Entity, 20 to Account}, where 20 is a
        // share member id, leaves {10 to Entity}.
        if (!parents.isEmpty()) {
            // 去掉本身也是共享成员的父成员
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getShareMembInfo", "eb_dimsharemember", "id",
                    new QFilter[] {new QFilter("id", "in", parents.keySet())}, null)) {
                for (Row row : dataSet) {
                    parents.remove(row.getLong("id"));
                }
            }
            if (!parents.isEmpty()) {
                // 将父成员放到各自维度下
                parents.forEach((membId, dimNum) -> {
                    Set<Long> membIds = parentIdsOfShareMemb.get(dimNum);
                    if (membIds == null) {
                        membIds = new HashSet<>();
                        parentIdsOfShareMemb.put(dimNum, membIds);
                    }
                    membIds.add(membId);
                });
            }
        }

        // An empty result is cached too, so a model without share members is not queried again
        // under the same key.
        ThreadCache.put("ShareMembInfoCache"+modelId, SerializationUtils.serializeToBase64(parentIdsOfShareMemb));
        return parentIdsOfShareMemb;
    }

}
