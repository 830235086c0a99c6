/*
 * Reads, checks and cleans up the links between dimension members and custom property values,
 * which are stored in table t_eb_memberpropertyvalue with the member id in fid and the value id in
 * fpropertyvalueid. Property and value definitions are loaded through the cached business-data
 * service, while member links are read and deleted with plain SQL on the epm route.
 * queryRefCustomPropertyValue supplies checkRefCustomPropertyValue, which turns the referencing
 * members into a message that blocks deletion. clearErrorPropertyByRef gathers every linked member
 * id and uses its private overload to drop ids still present in member tables. It then deletes the
 * links of the leftover ids, along with properties, values and links orphaned from their models,
 * dimensions, properties or values.
 */
package kd.epm.eb.common.entity.property;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class CustomPropertyUtils {

    private static final Log log = LogFactory.getLog(CustomPropertyUtils.class);

    /**
     * Default select list used by both getCustomPropertyValue overloads when fields is null.
     */
    private static final String PROP_VALUE_FIELDS = "id,name,number,property.id,property.number";

    /**
     * 预算实体、科目、项目及非系统维度 支持自定义属性
     */
    public static boolean hasCustomProperty(String dimensionNumber) {
        // Entity and Account qualify at once. Any other number qualifies only when it matches no
        // system dimension enum, as a user dimension does, or when it matches Project; any other
        // system dimension returns false.
        boolean re = StringUtils.equals("Entity", dimensionNumber)
                || StringUtils.equals("Account", dimensionNumber);
        if (!re) {
            SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimensionNumber);
            re = dimEnum == null || dimEnum == SysDimensionEnum.Project ;
        }
        return re;
    }


    /**
     * 预算实体、科目、动态属性 支持自定义属性
     */
    public static boolean hasCustomPropertyByEntityNumber(String entityNumber) {
        // Exact match against three member-tree entity numbers; any other value returns false.
        return StringUtils.equals("epm_entitymembertree", entityNumber)
                ||StringUtils.equals("epm_accountmembertree",entityNumber)
                ||StringUtils.equals("epm_userdefinedmembertree",entityNumber);
    }

    /**
     * 查询维度自定义属性定义
     */
    public static Map<Object, DynamicObject> getCustomProperty(@NotNull Long modelId, @NotNull Long dimensionId){
        // Both conditions must hold, so only properties defined for this dimension within this
        // model are loaded, and only with id, name and number.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        return BusinessDataServiceHelper.loadFromCache("eb_customproperty", "id,name,number", builder.toArray());
    }

    /**
     * 查询成员的自定义属性id
     */
    public static Map<Long, Set<Long>> queryPropertyValue(Collection<Long> memberIds){
        // Null or empty input returns null rather than an empty map, so callers must check for
        // null.
        if (memberIds == null || memberIds.isEmpty()) {
            return null;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fpropertyvalueid from t_eb_memberpropertyvalue where ");
        sql.appendIn("fid", memberIds.toArray());
        Map<Long, Set<Long>> propValueMap = Maps.newHashMapWithExpectedSize(memberIds.size());
        try (DataSet ds = DB.queryDataSet("queryPropertyValueId", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Groups rows by member id, so a member linked to several values gets one set
                    // holding all of them, and duplicate rows collapse. Members with no link rows
                    // are absent from the map.
                    Set<Long> valueIds = propValueMap.computeIfAbsent(row.getLong("fid"), f -> new HashSet<>());
                    valueIds.add(row.getLong("fpropertyvalueid"));
                }
            }
        }
        return propValueMap;
    }


    /**
     * 查询成员的自定义属性id
     * @return 返回多行数据
     */
    public static List<Map<String, Object>> queryAllPropertyValue(List<Object> memberIds){
        // Follows the same null-for-empty rule as queryPropertyValue, but returns one map per link
        // row, including entry id and sequence, instead of grouping by member.
        if (memberIds == null || memberIds.isEmpty()) {
            return null;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fentryid, fseq, fpropertyvalueid from t_eb_memberpropertyvalue where ");
        sql.appendIn("fid", memberIds);
        try (DataSet ds = DB.queryDataSet("queryPropertyValueId"
                , BgBaseConstant.epm, sql)) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }

    /**
     * 查询成员的自定义属性
     * @param fields 可以为空，传空时默认查询"id,name,number,property.id,property.number"
     */
    public static Map<Object, DynamicObject> getCustomPropertyValue(@NotNull Set<Long> propValueIds, String fields){
        // An empty set returns an empty map without querying; a null set fails at the isEmpty
        // call.
        if (propValueIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Only null selects the default field list; any other string, empty included, is passed
        // through as the field list.
        if (fields == null) {
            fields = PROP_VALUE_FIELDS;
        }
        return BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue", fields,
                new QFilter[]{new QFilter("id", "in", propValueIds)});
    }

    /**
     * 查询成员的自定义属性
     * @param fields 可以为空，传空时默认查询"id,name,number,property.id,property.number"
     */
    public static Map<Object, DynamicObject> getCustomPropertyValue(@NotNull Set<Long> propIds , @NotNull Set<String> numbers, String fields){
        // If either set is empty, nothing can match, so the query is skipped.
        if (propIds.isEmpty() || numbers.isEmpty()) {
            return Collections.emptyMap();
        }
        if (fields == null) {
            fields = PROP_VALUE_FIELDS;
        }
        // The two conditions are ANDed: a value is loaded when its property is in propIds and its
        // number is in numbers. One number can therefore yield one value for each listed property
        // that has it.
        QFBuilder builder = new QFBuilder();
        builder.add("property", "in", propIds);
        builder.add("number", "in", numbers);
        return BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue", fields,
                builder.toArray());
    }

    /**
     * 是否引用自定义属性值
     * @return 返回错误信息字符串
     */
    public static String checkRefCustomPropertyValue(Set<Long> cusPropertiesValueIds){
        // The query never returns null, so isEmpty is safe to call. Each referencing member
        // becomes "name-number", and these are joined with commas, for example "A-001,B-002". Null
        // is returned when nothing references the values.
        List<Member> members = queryRefCustomPropertyValue(cusPropertiesValueIds);
        if (!members.isEmpty()) {
            List<String> msg = new ArrayList<>(members.size());
            for (Member member : members) {
                msg.add(member.getName()+'-'+member.getNumber());
            }
            return ResManager.loadResFormat("当前选择的属性值被(%1)预算维度成员引用。不能删除", "CustomPropertySetPlugin_33",
                    "epm-eb-formplugin", StringUtils.join(msg, ','));
        }
        return null;
    }


    /**
     * 是否引用自定义属性
     * @return 返回引用的成员
     */
    public static List<Member> queryRefCustomPropertyValue(Set<Long> cusPropertiesValueIds){
        // Null or empty input returns an immutable empty list without touching the database.
        if (cusPropertiesValueIds == null || cusPropertiesValueIds.isEmpty()) {
            return Collections.emptyList();
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fpropertyvalueid from t_eb_memberpropertyvalue where ");
        sql.appendIn("fpropertyvalueid", cusPropertiesValueIds.toArray());
        // Keyed by member id in first-seen order; the collected value-id sets are not used
        // further, only the keys feed the member lookup.
        Map<Long, Set<Long>> memberIds = new LinkedHashMap<>(cusPropertiesValueIds.size());
        try (DataSet ds = DB.queryDataSet("queryRef", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Set<Long> cusPropertyIds = memberIds.computeIfAbsent(row.getLong("fid"), f -> new HashSet<>());
                    cusPropertyIds.add(row.getLong("fpropertyvalueid"));
                }
            }
        }
        if (memberIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<Member> members = new ArrayList<>(memberIds.size());
        // The same id filter is run against three member trees and results are appended in the
        // order Entity, Account, user-defined. Ids from other dimensions are not looked up, and an
        // id found in more than one tree would be added once per tree.
        QFilter filter = new QFilter("id", "in", memberIds.keySet());
        //预算实体
        queryRefMember(SysDimensionEnum.Entity.getMemberTreemodel(), filter, members);
        //科目
        queryRefMember(SysDimensionEnum.Account.getMemberTreemodel(), filter, members);
        //动态属性
        queryRefMember("epm_userdefinedmembertree", filter, members);
        return members;
    }


    /**
     * 查询指定成员实体中符合过滤条件的成员
     */
    private static void queryRefMember(String entityNumber, QFilter filter, List<Member> members){
        // Appends to the caller's list rather than returning a new one, so results from successive
        // calls accumulate.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryUserDef",
                entityNumber, "id,name,number", new QFilter[]{filter}, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    members.add(new Member(row.getLong("id"), row.getString("name"), row.getString("number")));
                }
            }
        }
    }


    /**
     * 根据成员id删除相关的属性值
     */
    public static void deletePropertyByRef(Collection<Long> memberIds){
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from t_eb_memberpropertyvalue where ");
        // Copying into a HashSet drops duplicate member ids before the IN list is built.
        sql.appendIn("fid", new HashSet<>(memberIds).toArray());
        DB.execute(BgBaseConstant.epm, sql);
    }

    /**
     * 清理成员已不存在的属性值关联，以及失效的自定义属性和属性值
     */
    public static void clearErrorPropertyByRef(){
        LogStats stats = new LogStats("member-log:");
        stats.addInfo("begin-clearErrorPropertyByRef.");
        // The set collapses the duplicate fid values from members that have several property
        // values.
        Set<Long> memberIds = Sets.newLinkedHashSet();
        try (DataSet ds = DB.queryDataSet("queryPropertyMemberIds", BgBaseConstant.epm, "select fid from t_eb_memberpropertyvalue")) {
            if (ds != null) {
                for (Row row : ds) {
                    memberIds.add(row.getLong("fid"));
                }
            }
        }
        // With no links at all, the method returns here, so the orphan deletes below and the final
        // log line are skipped.
        if (memberIds.isEmpty()) {
            return;
        }
        stats.addInfo("memberIds size = "+memberIds.size());
        //按系统维度顺序查询
        for (SysDimensionEnum _enum : SysDimensionEnum.values()){
            clearErrorPropertyByRef(_enum.getMemberTreetable(), memberIds);
            stats.addInfo("dimNumber = "+_enum.getNumber()+",after memberIds size = "+memberIds.size());
        }
        //动态属性
        clearErrorPropertyByRef("epm_userdefinedmembertree", memberIds);
        stats.addInfo("dimNumber = userdefinedmembertree,after memberIds size = "+memberIds.size());
        //删除memberIds里剩下的id(就是实际没有用到的)
        stats.addInfo("delete error members Ref size = "+memberIds.size());
        //真正删除
        deletePropertyByRef(memberIds);
        // The order matters: properties of missing models and dimensions go first, then values
        // whose property is gone, then links whose value is gone. Each delete sees the rows
        // removed by the one before it.
        DB.execute(BgBaseConstant.epm, "delete from t_eb_customproperty where fmodelid not in (select fid from t_eb_model)");
        DB.execute(BgBaseConstant.epm, "delete from t_eb_customproperty where fdimensionid not in (select fid from t_eb_dimension)");
        DB.execute(BgBaseConstant.epm, "delete from t_eb_custompropertyvalue where fpropertyid not in (select fid from t_eb_customproperty)");
        DB.execute(BgBaseConstant.epm, "delete from t_eb_memberpropertyvalue where fpropertyvalueid not in (select fid from t_eb_custompropertyvalue)");
        stats.addInfo("end-clearErrorPropertyByRef.");
        log.info(stats.toString());
    }

    /**
     * 从memberIds中移除在该表中仍存在的成员,剩下的即为已经没有的
     * */
    private static void clearErrorPropertyByRef(String tableName, @NotNull Set<Long> memberIds){
        // An empty table name, an empty set or a missing table leaves memberIds untouched. Any ids
        // in a skipped table therefore stay in the set and are later treated as having no member.
        if (StringUtils.isEmpty(tableName) || memberIds.isEmpty()) {
            return;
        }

        if(!SqlBatchUtils.hasTable(tableName)){
            return;
        }

        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from ").append(tableName);
        // Up to 1000 ids are filtered with an IN list. Larger sets read every fid in the table
        // instead, which gives the same result because removing an absent id does nothing.
        if (memberIds.size() <= 1000) {
            sql.append(" where ");
            sql.appendIn("fid", memberIds.toArray());
        }
        try (DataSet ds = DB.queryDataSet("queryMemberIds", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    memberIds.remove(row.getLong("fid"));
                }
            }
        }
    }


    /**
     * 查询引用指定属性值的维度成员,按层级、序号、编码排序
     */
    public static List<kd.epm.eb.common.cache.impl.Member> getPropertyMemberSort(String dimNumber, Long viewId, Long modelId,Long propertyId,String propertyValueNumber){
        List<kd.epm.eb.common.cache.impl.Member> members = new ArrayList<>(10);
        // The cached dimension is used later to turn table numbers back into member objects for
        // the given view.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = orCreate.getDimension(dimNumber);
        String tableName = SysDimensionEnum.getMemberTableByNumber(dimNumber);
        // An unknown dimension number yields no member table, and an empty mutable list is
        // returned.
        if(org.apache.commons.lang3.StringUtils.isEmpty(tableName)){
            return members;
        }

        QFilter propertyIdFilter = new QFilter("property","=",propertyId);
        QFilter numberFilter = new QFilter("number","=",propertyValueNumber);
        // Resolves the value by property id plus value number; only its id is needed for the link
        // query.
        DynamicObject query = BusinessDataServiceHelper.loadSingleFromCache("eb_custompropertyvalue", "id",
                new QFilter[] { propertyIdFilter, numberFilter });
        if(query == null){
            return members;
        }
        // The table name is concatenated into the SQL, while the value id is bound as a parameter.
        String sql = "select fnumber from "+tableName+" where fid in (select fid from t_eb_memberpropertyvalue where fpropertyvalueid = ?)";
        DataSet dataSet = DB.queryDataSet("getCustomPropertyMember", DBRoute.of("epm"), sql,new Object[]{query.getLong("id")});
        try{
            while(dataSet.hasNext()){
                Row next = dataSet.next();
                String number = next.getString("fnumber");
                // Numbers that the view does not contain give null and are dropped.
                kd.epm.eb.common.cache.impl.Member member = dimension.getMember(viewId, number);
                if(member != null){
                    members.add(member);
                }
            }
        }finally {
            if(dataSet != null){
                dataSet.close();
            }
        }
        // Sorts by level ascending, then seq ascending, then number ignoring case. For example,
        // members at levels 3 and 2 put level 2 first; at equal level and seq 5, "b01" and "A02"
        // order as "A02" then "b01".
        return members.stream().sorted((o1, o2) -> {
            int level=  o1.getLevel() - o2.getLevel();
            if(level == 0){
                int seq = o1.getSeq() - o2.getSeq();
                if(seq == 0){
                    return o1.getNumber().compareToIgnoreCase(o2.getNumber());
                }else{
                    return seq;
                }
            }else{
                return level;
            }
        }).collect(Collectors.toList());
    }

}
