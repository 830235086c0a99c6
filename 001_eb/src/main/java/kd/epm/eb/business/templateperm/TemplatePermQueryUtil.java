/*
 * Supports listing template permissions: it defines the string columns of a result row set, walks
 * organization members up to their ancestors, and filters permission records by the selected
 * organizations while gathering id-to-name-and-number entries for display. removeNotIncludeRecord
 * is the core; it uses addQuerySet to gather ids not yet in the shared baseDataMap, resolves
 * organizations from the model cache inline, and then batches lookups of users, user groups and
 * templates, feeding results through addToBaseDataMap. The caller owns baseDataMap and the record
 * collection, and both are changed in place.
 */
package kd.epm.eb.business.templateperm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;

public class TemplatePermQueryUtil {

    /**
     * Builds the column layout for a result row set; all eleven columns are strings, the model
     * column included.
     */
    public static RowMeta getRowMeta() {
        List<Field> fields = new ArrayList<>(8);
        fields.add(new Field("usertype",DataType.StringType));
        fields.add(new Field("name",DataType.StringType));
        fields.add(new Field("number",DataType.StringType));
        fields.add(new Field("model",DataType.StringType));
        fields.add(new Field("templatetype",DataType.StringType));
        fields.add(new Field("templatename",DataType.StringType));
        fields.add(new Field("templatenumber",DataType.StringType));
        fields.add(new Field("entityname",DataType.StringType));
        fields.add(new Field("entitynumber",DataType.StringType));
        fields.add(new Field("entityrange",DataType.StringType));
        fields.add(new Field("permsource",DataType.StringType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Recursively climbs the parent chain of memberId, recording the member in baseDataMap when a
     * map is given and adding each newly seen parent to ancestors and toQueryEntityIds before
     * recursing. Example: C under B under A, A's parent 0, empty set: ancestors and the list gain
     * B then A, the map gains C, B and A. If B was already in ancestors, the walk stops after
     * recording C, so ancestors shared between calls are queued once.
     */
    public static void addAncestors(Set<Long> ancestors, Dimension dimension, List<Long> toQueryEntityIds,
                              Map<Long, BasedataPojo> baseDataMap, Long memberId){
        Member member =  dimension.getMember(memberId);
        if(baseDataMap!=null){
            BasedataPojo basedataPojo = new BasedataPojo(memberId, member.getName(),  member.getNumber());
            baseDataMap.put(memberId, basedataPojo);
        }
        Long parentId = member.getParentId();

        if(parentId==null||parentId==0L){
            return;
        }else {
            if(ancestors.add(parentId)){
                toQueryEntityIds.add(parentId);
                addAncestors(ancestors,dimension,toQueryEntityIds,baseDataMap,parentId);
            }
        }
    }

    /**
     * Removes, in place, organization-type records whose expanded range contains none of
     * selectedEntityIds, then, when baseDataMap is given, fills it with names and numbers for the
     * organizations, users or user groups, and templates the kept records refer to. An empty
     * selection keeps every record; an empty collection returns at once and leaves the map
     * untouched.
     */
    public static void removeNotIncludeRecord( DynamicObjectCollection records,Map<Long,BasedataPojo> baseDataMap,
                                        Set<Long> selectedEntityIds, long modelId){
        if(records.size()==0){
            return;
        }
        // 要去掉的记录
        List<DynamicObject> toRemoveRecords = new ArrayList<>(16);
        List<Long> userID;
        Set<Long> userIds= new HashSet<>(16);
        Set<Long> applyTemplates= new HashSet<>(16);
        Set<Long> templates= new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        for(DynamicObject record:records){

            boolean retain = true;
            Long entityId = record.getLong("entityid");
            String entityRange = record.getString("entity_range");
            String entityType = record.getString("entitytype");
            // 内置实体都进行距离化为基准成员后再判断
            if(EntityTypeEnum.ENTITY.getCode().equals(entityType)&&selectedEntityIds.size()!=0) {

                // The range filter applies only to organization-type records and only when
                // something is selected, so custom-property records always stay.
                boolean contain = false;

                // A zero organization id skips the check and keeps the record.
                if(entityId!=0L) {
                    Member member =  modelCacheHelper.getMember(dimNumber, entityId);
                    // entity_range is parsed as an integer range code and combined with the
                    // member's number to get the members it covers; a non-numeric value throws
                    // NumberFormatException.
                    List<Member> members = modelCacheHelper.getMember(dimNumber,
                            member.getNumber(), Integer.parseInt(entityRange));

                    for(Member mem:members){
                        if(selectedEntityIds.contains(mem.getId())){
                            contain = true;
                            break;
                        }
                    }
                    if(!contain){
                        retain = false;
                    }
                }
            }
            if(!retain) {
                toRemoveRecords.add(record);
                continue;
            }
            if(baseDataMap!=null){
                // 收集需要面查询的基础管理
                //用户 校验人 , templateid 数据表模板,applytemplate 上报模板

                addQuerySet(baseDataMap, record, userIds, "userid");
                addQuerySet(baseDataMap, record, applyTemplates, "applytemplate");
                addQuerySet(baseDataMap, record, templates, "templateid");

                // Organization names come straight from the model cache or the custom property
                // cache, so they need no batched query; a custom property value missing from the
                // cache is simply not added.
                if(!baseDataMap.containsKey(entityId) && entityId!=0L){
                    if(EntityTypeEnum.ENTITY.getCode().equals(entityType)){
                        Member  member =  modelCacheHelper.getMember(dimNumber, entityId);
                        BasedataPojo basedataPojo = new BasedataPojo(entityId, member.getName(),  member.getNumber());
                        baseDataMap.put(entityId, basedataPojo);
                    }else if(EntityTypeEnum.DEFINED_PROPERTY.getCode().equals(entityType)){
                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(entityId);
                        if(propertyValue!=null) {
                            BasedataPojo basedataPojo = new BasedataPojo(entityId, propertyValue.getName(), propertyValue.getNumber());
                            baseDataMap.put(entityId, basedataPojo);
                        }
                    }
                }
            }
        }
        // Removal waits until after the loop because removing from records while iterating over it
        // would break the iteration.
        toRemoveRecords.forEach(records::remove);
        // userIds is only filled when baseDataMap is non-null, so the puts below always have a
        // map. Each id is looked up both as a user and as a user group; if an id resolves as both,
        // the group's name and number win because they are written second.
        if(userIds.size()!=0){
            userID = new ArrayList<>(userIds);
            List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(userID);
            for (Map<String, Object> userInfo : userInfos) {
                Long userId = ConvertUtils.toLong(userInfo.get("id"));
                BasedataPojo basedataPojo = new BasedataPojo(userId, userInfo.get("name").toString(),  userInfo.get("number").toString());
                baseDataMap.put(userId, basedataPojo);
            }
            Map<Object, DynamicObject> usrGrpObjs = getUsrGrpObjById(userID);
            for (Map.Entry<Object, DynamicObject> entry : usrGrpObjs.entrySet()) {
                Long userId =ConvertUtils.toLong( entry.getKey());
                DynamicObject userGroup = entry.getValue();
                BasedataPojo basedataPojo = new BasedataPojo(userId, userGroup.getString("name"),  userGroup.getString("number"));
                baseDataMap.put(userId, basedataPojo);
            }
        }

        // Report template ids and table template ids are queried from their own entities, one IN
        // filter each.
        if(applyTemplates.size()!=0){
            QFilter qFilter = new QFilter("id", "in", applyTemplates);
            // 查询表单名称
            DynamicObjectCollection queryTemplates = QueryServiceHelper.query("eb_applytemplate", "id, name, number",
                    new QFilter[] {qFilter});
            addToBaseDataMap(queryTemplates, baseDataMap, null);
        }
        if(templates.size()!=0){
            QFilter qFilter = new QFilter("id", "in", templates);
            // 查询表单名称
            DynamicObjectCollection queryTemplates = QueryServiceHelper.query("eb_templateentity", "id, name, number",
                    new QFilter[] {qFilter});
            addToBaseDataMap(queryTemplates, baseDataMap, null);
        }
    }

    private static void addQuerySet(Map<Long, BasedataPojo> baseDataMap, DynamicObject record, Set<Long> querySet, String fieldKey) {
        long userId = record.getLong(fieldKey);
        // Zero ids and ids already resolved are skipped, and the set drops duplicates, so each id
        // is queried once.
        if(!baseDataMap.containsKey(userId) && userId != 0L){
            querySet.add(userId);
        }
    }

    /**
     * Maps each row's id to its name and number, overwriting any earlier entry with the same id,
     * and also collects the ids into refValueIds when that set is given.
     */
    public static void addToBaseDataMap(DynamicObjectCollection baseDataCollection, Map<Long, BasedataPojo> baseDataMap,
                                        Set<Long> refValueIds){
        baseDataCollection.forEach(e->{
            long id = e.getLong("id");
            if(refValueIds!=null){
                refValueIds.add(id);
            }

            BasedataPojo basedataPojo = new BasedataPojo(id, e.getString("name"),  e.getString("number"));
            baseDataMap.put(id, basedataPojo);
        });
    }

    /**
     * 获取用户组ID以对应的用户组DynamicObject
     */
    public static Map<Object, DynamicObject> getUsrGrpObjById(List<Long> usrGrpIds) {
        // An empty list returns an empty map without touching the cache; otherwise the result is
        // keyed by id.
        return CollectionUtils.isEmpty(usrGrpIds) ? new HashMap<>(1)
                : BusinessDataServiceHelper.loadFromCache(usrGrpIds.toArray(), "bos_usrgrp");
    }

    /**
     * 获取用户id以对应的用户DynamicObject
     */
    public static Map<Object, DynamicObject> getUsrObjById(List<Long> usrIds) {

        // Same as the group lookup but against the user entity.
        return CollectionUtils.isEmpty(usrIds) ? new HashMap<>(1)
                : BusinessDataServiceHelper.loadFromCache(usrIds.toArray(), "bos_user");
    }
}
