/*
 * Updates existing dimension members of a model through an open API call and returns which member
 * numbers succeeded and which failed, with a message for each failure. $update validates the
 * request and then calls beforeUpdate, which loads preset member numbers and the requested custom
 * property values into instance fields. It loads the stored member records once and builds each
 * changed record with transObject, collecting per-member errors instead of stopping. afterUpdate
 * then reconciles the member-to-property-value rows with plain SQL, and the changed records are
 * saved in a new transaction, after which dimension, model, property and permission versions are
 * bumped. transObject and afterUpdate read the fields filled by beforeUpdate, so beforeUpdate must
 * run first.
 */
package kd.epm.eb.service.openapi.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * Instances keep per-call state in fields, and get creates a new instance each time it is called.
 */
public class MemberUpdateImpl extends AbstractImpl {


    /**
     * 获取对象
     */
    public static MemberUpdateImpl get(@NotNull final LogStats stats) {
        return new MemberUpdateImpl(stats);
    }



    private MemberUpdateImpl(final @NotNull LogStats stats) {
        super(stats);
    }

    /**
     * 成员更新
     */
    public Map<String, Object> update(@NotNull final Map<String, Object> params){
        Map<String, Object> result;
        try {
            // destory runs in the finally block, so it is called whether $update returns or
            // throws.
            result = $update(params);
        }finally {
            destory();
        }
        return result;
    }


    /**
     * Request keys passed to verify as the ones this call requires.
     */
    private static final String[] compelKeys = new String[]{"modelNumber", "dimNumber", "members"};
    public Map<String, Object> $update(@NotNull final Map<String, Object> params) {

        // verify receives the required keys and the UPDATE type, and yields the ApiObject whose
        // model, dimension and members list drive the rest of the method.
        ApiObject apiObject = verify(params, compelKeys, Type.UPDATE, true);

        Map<String, Object> result = new HashMap<>();
        // Linked collections keep results in request order. A number repeated in the request
        // appears once in success, and its later record replaces the earlier one in memberMap.
        Set<String> success = Sets.newLinkedHashSetWithExpectedSize(apiObject.members.size());
        Map<String,String> errors= Maps.newLinkedHashMapWithExpectedSize(apiObject.members.size());
        result.put("success", success);
        result.put("errors", errors);
        // With no members, the empty success and errors collections are returned without any
        // lookup or write.
        if(apiObject.members.isEmpty()) {
            return result;
        }

        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");

        verifyFunPerm(apiObject, errors, Type.UPDATE);
        // Fills PERESET, propValueMap, valueIdMap and valueNumIdMap. transObject reads PERESET and
        // afterUpdate reads the other three, so this call must come before both.
        beforeUpdate(apiObject);

        IModelCacheHelper modelCache = this.getModelCache(modelId);
        Map<String, DynamicObject> memberMap = new HashMap<>(apiObject.members.size());

        // Stored member records are loaded in one query and keyed by id, and transObject modifies
        // these objects in place rather than building new ones.
        Map<Object,DynamicObject> cacheMap = queryDynamicObject(apiObject);

        for(Map<String,Object> memObj: apiObject.members) {
            String number = StringUtils.toTrimString(memObj.get("number"));
            try{
                // A null result means an input was null and is recorded with a null message. A
                // KDBizException (unknown number, preset member, no write permission, missing
                // record or over-long text) records its message, and the loop goes on with the
                // next member.
                DynamicObject member = transObject(apiObject, memObj, modelCache, cacheMap);
                if(member != null) {
                    memberMap.put(number, member);
                    success.add(number);
                }else{
                    errors.put(number, null);
                }
            }catch (KDBizException ex) {
                errors.put(number, ex.getMessage());
            }
        }

        // Property value rows are written here, before and outside the transaction that saves the
        // member records below.
        afterUpdate(apiObject, memberMap);

        if(!memberMap.isEmpty()) {
            // requiresNew runs the save in its own transaction; an exception marks it for rollback
            // and is rethrown to the caller.
            try (TXHandle tx = TX.requiresNew("MemberUpdateApi")) {
                try {
                    SaveServiceHelper.update(memberMap.values().toArray(new DynamicObject[0]));
                } catch (Exception ex) {
                    log.error("MemberUpdateApi-error:", ex);
                    tx.markRollback();
                    throw ex;
                } finally {
                    // This finally block runs whether the save succeeded or not. It bumps the
                    // dimension version, drops the cached model, and bumps the property and
                    // permission versions so later reads reload the members.
                    CubeUtils.updateDimensionVersion(modelId, dimensionId);
                    ModelCacheContext.removeModel(modelId);
                    MemberPropCacheService.updateVersion(modelId);
                    DimMembPermVerHelper.updateVer4MembChanged(0L, modelId, dimensionId, "afterBatViewMembChanged");
                }
            }
        }
        log.info(JSON.toJSONString(result));

        return result;
    }

    private Map<Object,DynamicObject> queryDynamicObject(@NotNull final ApiObject apiObject) {
        if(apiObject.members.isEmpty()) {
            return Collections.emptyMap();
        }

        // Numbers are trimmed the same way $update and transObject read them, so the query matches
        // the numbers those methods use.
        Set<String> memberNums = new HashSet<>(apiObject.members.size());
        apiObject.members.forEach(m -> memberNums.add(StringUtils.toTrimString(m.get("number"))));


        final QFBuilder builder = new QFBuilder();
        builder.add("model", "=", apiObject.model.getLong("id"));
        builder.add("dimension", "=", apiObject.dimension.getLong("id"));
        builder.add("number", "in", memberNums);

        // Only the fields that transObject sets are loaded, together with the id.
        DynamicObject[] objs = BusinessDataServiceHelper.load(apiObject.getMemberModel(),
                "id,modifytime,modifier,name," + "simplename" + ",description,aggoprt",
                builder.toArray());

        // Keyed by the Long id, so transObject can find a record with the cached member's id.
        return Arrays.stream(objs).collect(Collectors.toMap(d->d.getLong("id"), d->d));
    }

    /**
     * 执行更新的前置处理, 不允许操作系统预置成员，以及成员自定义属性的编码获取
     */
    private void beforeUpdate(@NotNull final ApiObject apiObject) {
        if(apiObject.members.isEmpty()) {
            return;
        }
        // Members of custom dimensions are read from this table; a system dimension found by its
        // number uses its own member tree table instead.
        String tableName = "t_eb_structofdefined";
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(apiObject.dimNumber);
        if(dimEnum != null) {
            tableName = dimEnum.getMemberTreetable();
        }

        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");

        // 获取预置成员
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fnumber from ").append(tableName)
                .append(" where fmodelid = ?", modelId);
        sql.append(" and fdimensionId = ?", dimensionId);
        sql.append(" and fmembersource = ?", MemberSourceEnum.PRESET.getIndex());

        // Cleared before filling, so the set holds only the preset members of this call's model
        // and dimension.
        PERESET.clear();
        try(DataSet ds = DB.queryDataSet("queryPreset", BgBaseConstant.epm, sql)) {
            if(ds != null) {
                for(Row row : ds) {
                    PERESET.add(row.getString("fnumber"));
                }
            }
        }

        // 获取关联的自定义属性编码
        Set<String> properties = new HashSet<>();
        Set<String> propertyValue = new HashSet<>();
        // These maps are reset on each call. If no property key is sent, valueIdMap and
        // valueNumIdMap stay empty.
        valueIdMap.clear();
        valueNumIdMap.clear();
        propValueMap.clear();
        for(Map<String,Object> member : apiObject.members) {
            // The number is taken untrimmed here; afterUpdate trims it only when checking
            // memberMap.
            String memberNumber = (String) member.get("number");
            for(Map.Entry<String,Object> entry : member.entrySet()) {
                // Only keys of the form prop.<property>.number are taken, with the last part
                // compared case-insensitively. For example, prop.color.number with value red adds
                // color to properties, red to propertyValue, and color -> red under the member's
                // number in propValueMap.
                if(entry.getKey().startsWith("prop.")) {
                    String[] props = entry.getKey().split("\\.");
                    if(props.length == 3 && "number".equalsIgnoreCase(props[2])) {
                        String cusPropertyNum = props[1];
                        properties.add(cusPropertyNum);

                        Map<String, String> propValues = propValueMap.computeIfAbsent(memberNumber, f-> Maps.newHashMap());
                        // An empty string or a non-string value is stored as null, which
                        // afterUpdate treats as a request to remove the member's value for that
                        // property.
                        if(entry.getValue() instanceof String) {
                            String cusPropValueNum = (String) entry.getValue();
                            if(StringUtils.isNotEmpty(cusPropValueNum)) {
                                // 只记录非空的值
                                propertyValue.add(cusPropValueNum);
                                propValues.put(cusPropertyNum, cusPropValueNum);
                            }else{
                                propValues.put(cusPropertyNum, null);
                            }
                        }else{
                            propValues.put(cusPropertyNum, null);
                        }

                    }
                }
            }
        }

        if(!properties.isEmpty()) {
            Map<Object,DynamicObject> propertyMap = CustomPropertyUtils.getCustomProperty(modelId, dimensionId);
            if(propertyMap != null && !propertyMap.isEmpty()) {
                Set<Long> propIds = propertyMap.values().stream()
                        .map(d -> d.getLong("id"))
                        .collect(Collectors.toSet());

                // Value records are looked up by the ids of this dimension's custom properties and
                // the collected value numbers. valueNumIdMap then keys each value id by property
                // number and value number joined with an underscore, e.g. color_red.
                valueIdMap = CustomPropertyUtils.getCustomPropertyValue(propIds, propertyValue, null);
                if(valueIdMap != null && ! valueIdMap.isEmpty()) {
                    valueNumIdMap = valueIdMap.values().stream().collect(Collectors.toMap(o1 ->
                            o1.getDynamicObject("property").getString("number") + "_" + o1.getString("number"), o1 -> o1.getLong("id")));
                }
            }
        }
    }

    /**
     * Numbers of the preset members in the current dimension; transObject rejects any of these.
     */
    private final Set<String> PERESET = new HashSet<>();
    /**
     * Property value id -> value record: first the requested values, then, after afterUpdate, also
     * the values already linked to the members.
     */
    private Map<Object,DynamicObject> valueIdMap = new HashMap<>();
    /**
     * Property number + "_" + value number -> property value id.
     */
    private Map<String,Long> valueNumIdMap = new HashMap<>();
    /**
     * Member number -> property number -> requested value number, where null means clear the
     * value.
     */
    private Map<String, Map<String, String>> propValueMap = new HashMap<>();

    /**
     * 执行更新的后置处理, 成员自定义属性处理
     */
    private void afterUpdate(@NotNull final ApiObject apiObject, @NotNull final Map<String, DynamicObject> memberMap) {
        if(apiObject.members.isEmpty()) {
            return;
        }

        // Runs only when property keys were sent and at least one member passed transObject;
        // otherwise only the entity cache is cleared.
        if(!propValueMap.isEmpty() && !memberMap.isEmpty()) {

            //获取当前所有现存有效的成员属性关联值记录
            List<Object> memberIds = memberMap.values().stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            // Each row holds fid (member id), fentryid and fpropertyvalueid for a value currently
            // linked to one of the members.
            List<Map<String,Object>> memberPropValue = CustomPropertyUtils.queryAllPropertyValue(memberIds);
            Map<Long, Map<String, List<Long[]>>> existPropMap = Maps.newHashMap();

            List<Object[]> insParams = Lists.newLinkedList();
            List<Object[]> upParams = Lists.newLinkedList();
            List<Object> delParams = Lists.newLinkedList();


            IModelCacheHelper modelCacheHelper = this.getModelCache(apiObject.model.getLong("id"));

            Set<Long> propValueIds = Sets.newHashSetWithExpectedSize(memberPropValue.size());
            for(Map<String,Object> entry : memberPropValue) {
                propValueIds.add((Long) entry.get("fpropertyvalueid"));
            }
            // Values already loaded in beforeUpdate are removed, so only the unknown values of
            // existing links are fetched. valueIdMap then covers both, and valueNumIdMap is
            // rebuilt from it.
            propValueIds.removeAll(valueIdMap.keySet());
            if(!propValueIds.isEmpty()) {
                Map<Object,DynamicObject> _propValues=CustomPropertyUtils.getCustomPropertyValue(propValueIds, null);
                if(_propValues != null && ! _propValues.isEmpty()) {
                    valueIdMap.putAll(_propValues);
                }
            }
            valueNumIdMap=valueIdMap.values().stream().collect(Collectors.toMap(o ->
                    o.getDynamicObject("property").getString("number") + "_" + o.getString("number"), o -> o.getLong("id")));
            for(Map<String,Object> entry : memberPropValue) {
                Long memberId = (Long) entry.get("fid");
                Long propValueId = (Long) entry.get("fpropertyvalueid");
                DynamicObject propValue=valueIdMap.get(propValueId);
                if(propValue != null) {
                    DynamicObject prop = propValue.getDynamicObject("property");
                    String propNumber = prop.getString("number");

                    // existPropMap groups existing links as member id -> property number -> list
                    // of {value id, entry id}. A row whose value record was not found is left out.
                    Map<String, List<Long[]>> existValueMap = existPropMap.computeIfAbsent(memberId, f -> new HashMap<>());
                    List<Long[]> oldValues = existValueMap.computeIfAbsent(propNumber, f-> new ArrayList<>());
                    oldValues.add(new Long[]{propValueId, (Long)entry.get("fentryid")});
                }
            }
            if(propValueMap!=null&&!propValueMap.isEmpty()){
                for(Map.Entry<String, Map<String, String>> entry : propValueMap.entrySet()) {
                    String memberNumber = entry.getKey();
                    // Members that failed in transObject are skipped, so their property values are
                    // not touched.
                    if(!memberMap.containsKey(StringUtils.toTrimString(memberNumber))) {
                        continue;
                    }
                    Map<String, String> propMap = entry.getValue();
                    // The member is found by number in the model cache, and its id is used to find
                    // its existing links.
                    Member member = modelCacheHelper.getMember(apiObject.dimNumber, memberNumber);
                    if(member != null) {
                        Map<String, List<Long[]>> existValueMap = existPropMap.get(member.getId());
                        for(Map.Entry<String,String> propEntry : propMap.entrySet()) {
                            String propNumber = propEntry.getKey();
                            String propValueNumber = propEntry.getValue();
                            Long propValueId = valueNumIdMap.get(propNumber + "_" + propValueNumber);
                            // A non-empty value number with no matching value id is ignored. A
                            // null value number falls through with a null id and deletes the
                            // existing link.
                            if(StringUtils.isNotEmpty(propValueNumber) && IDUtils.isNull(propValueId)) {
                                // 用户传递的自定义属性的值不存在，不做处理
                                continue;
                            }

                            List<Long[]> oldValues = null;
                            if (existValueMap != null) {
                                oldValues = existValueMap.get(propNumber);
                            }
                            // With existing links, the first link is kept: it is retargeted when
                            // the id differs, or deleted when the request clears the value. Every
                            // further link for the same property is deleted, leaving at most one.
                            // Example: links {5,e1} and {7,e2} with requested id 9 give update e1
                            // -> 9 and delete e2.
                            if(oldValues != null && !oldValues.isEmpty()) {
                                Long[] existIds=oldValues.get(0);
                                Long oldPropValueId = existIds[0];
                                Long entryId = existIds[1];
                                // 存在旧的，判断id是否更新，多余的清除
                                if(IDUtils.isNotNull(propValueId)) {
                                    if(propValueId.compareTo(oldPropValueId) != 0) {
                                        upParams.add(new Object[]{propValueId,entryId});
                                    }
                                }else{
                                    delParams.add(entryId);
                                }
                                int in = oldValues.size();
                                for(int i=1; i < in; i++) {
                                    delParams.add(oldValues.get(i)[1]);
                                }
                            }else if( IDUtils.isNotNull(propValueId) ) {
                                // 没有先前的，需要执行新增操作
                                insParams.add(new Object[]{member.getId(), DBServiceHelper.genGlobalLongId(), existValueMap == null ? 1 : existValueMap.size()+1, propValueId});
                            }

                        }
                    }

                }
            }

            if(!insParams.isEmpty()||!delParams.isEmpty()||!upParams.isEmpty()) {
                // Deletes run before updates and inserts, and entry ids are bound 100 per delete
                // statement.
                if(!delParams.isEmpty()) {
                    String deleteSql = "delete from t_eb_memberpropertyvalue where fentryid in (" + SqlBatchUtils.getBatchParamsSql(100) + ")";
                    SqlBatchUtils.executeBatch(deleteSql, delParams, 100);
                }
                if(!upParams.isEmpty()) {
                    String upSql = "update t_eb_memberpropertyvalue set fpropertyvalueid = ? where fentryid = ?";
                    DB.executeBatch(BgBaseConstant.epm,upSql,upParams);
                }
                if(!insParams.isEmpty()) {
                    String insertSql = "insert into t_eb_memberpropertyvalue(fid, fentryid, fseq, fpropertyvalueid) values (?,?,?,?)";
                    DB.executeBatch(BgBaseConstant.epm,insertSql,insParams);
                }
            }
        }
        // The member entity cache is cleared whenever members were given, even when no property
        // changed.
        CacheServiceHelper.clearEntityCache(apiObject.getMemberModel());

    }

    /**
     * 构建实体
     */
    private DynamicObject transObject(ApiObject apiObject, Map<String, Object> object, IModelCacheHelper modelCacheHelper, Map<Object,DynamicObject> memberMap){
        // Returns null when an argument is null, which $update records as an error with no
        // message.
        if(apiObject == null || object == null || modelCacheHelper == null) {
            return null;
        }
        String number = StringUtils.toTrimString(object.get("number"));
        Dimension dimension = modelCacheHelper.getDimension(apiObject.dimNumber);
        // The number must name a member of the dimension in the model cache; a missing member
        // raises the not-found error.
        Member _member = dimension.getMemberByNoView(number);
        if(_member == null) {
            throw new KDBizException(ResManager.loadResFormat("维度成员编码%1不存在", "CommonApi_19", "epm-eb-mservice", number));
        }
        if(this.PERESET.contains(number)) {
            throw new KDBizException(ResManager.loadResFormat("不能更新系统预置成员(%1)", "CommonApi_40", "epm-eb-mservice", number));
        }
        // 针对更新权限的简单判断
        Long userId = UserUtils.getUserId();
        Long modelId = apiObject.model.getLong("id");
        Long busModelId = apiObject.busModelId;
        // WRITE permission is checked per member for the current user, against the model and
        // business model ids.
        if(!verifyPermission(userId, modelId, busModelId, apiObject.dimNumber, number, DimMembPermType.WRITE)) {
            throw new KDBizException(ResManager.loadResFormat("用户(%1)没有更新维度成员(%2)的写入权限", "CommonApi_39", "epm-eb-mservice", UserUtils.getUserName(), number));
        }

        String entityNumber = apiObject.getMemberModel();
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityNumber);

        // The stored record comes from the map built by queryDynamicObject. A member present in
        // the cache but not loaded there also gets the not-found error.
        DynamicObject member = memberMap.get(_member.getId());
        if(member==null){
            throw new KDBizException(ResManager.loadResFormat("维度成员编码%1不存在", "CommonApi_19", "epm-eb-mservice", number));
        }
        // Every returned record has its modify time and modifier refreshed, even when no other
        // field changes.
        member.set("id", _member.getId());
        member.set("modifytime", apiObject.getTime());
        member.set("modifier", userId);
        Object _temp;
        // Name, simple name and description follow the same rule: only a non-empty string is
        // applied, after checking that it fits the metadata length. Absent, empty or non-string
        // values keep the stored value.
        if((_temp=object.get("name")) instanceof String){
            String _name=(String)_temp;
            if(StringUtils.isNotEmpty(_name)) {
                if(!verifyMetaLength(dt, "name", _name)) {
                    throw new KDBizException(ResManager.loadResFormat("维度成员(%1)的名称长度大于元数据定义长度", "CommonApi_41", "epm-eb-mservice", number));
                }
                member.set("name", _name);
            }

        }
        // The simple name is applied only when hasSimpleName allows it for this request; the same
        // holds for aggoprt with hasAggOprt.
        if(hasSimpleName(apiObject)){
            if((_temp=object.get("simplename")) instanceof String) {
                String _simpleName = (String)_temp;
                if(StringUtils.isNotEmpty(_simpleName)) {
                    if(!verifyMetaLength(dt, "simplename", _simpleName)) {
                        throw new KDBizException(ResManager.loadResFormat("维度成员(%1)的简称长度大于元数据定义长度", "CommonApi_42", "epm-eb-mservice", number));
                    }
                    member.set("simplename", _simpleName);
                }
            }
        }

        if((_temp=object.get("description")) instanceof String){
            String _description = (String)_temp;
            if(StringUtils.isNotEmpty(_description)) {
                if(!verifyMetaLength(dt, "description", _description)) {
                    throw new KDBizException(ResManager.loadResFormat("维度成员(%1)的描述长度大于元数据定义长度", "CommonApi_47", "epm-eb-mservice", number));
                }
                member.set("description", _description);
            }
        }

        if(hasAggOprt(apiObject)){
            if((_temp=object.get("aggoprt")) instanceof String){
                String _aggSign = (String)_temp;
                AggOprtEnum oprt = AggOprtEnum.getAggOprtEnumByName(_aggSign);
                // Only ADD, SUBSTRACT and SKIP are stored, as their sign. Any other or unknown
                // name leaves aggoprt unchanged without raising an error.
                if(oprt == AggOprtEnum.ADD || oprt == AggOprtEnum.SUBSTRACT
                        || oprt == AggOprtEnum.SKIP){
                    member.set("aggoprt", oprt.getSign());
                }
            }
        }

        return member;

    }


}
