/*
 * Static helper for querying and maintaining the dimension members of a model. Most lookups filter
 * a member entity by model, dimension, an optional view, numbers or ids, and return the rows as
 * maps keyed by member number, or as cached DynamicObjects. One group of methods decides whether
 * entity members have an inner organisation on their path. The public check methods either query
 * each member on its own or, for larger inputs, load ancestor rows in bulk, evaluate them in
 * checkNumber and merge the result with descendant checks. addCosmicMember and deleteCosmicMember
 * create or remove a hidden "._inv" child member together with its view member, then refresh
 * versions, caches, events and cube members. The class keeps no state beyond its constants.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.eventbus.event.VirtualMemberAddEvent;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.mq.publisher.VirtualMemberAddPublisher;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 维度成员服务
 */
public class MemberServiceHelper {

    /**
     * Default select list. queryAllChildSet falls back to it when no fields are given, the short
     * queryByNums overload and queryUserDefinedSysMember use it, and view queries extend it with
     * memberid.
     */
    public final static String FIELDS = "id, name, number, longnumber, parent, isleaf, dimension.id";

    private static final String SELECT_FIELDS = "id,number,longnumber,isinnerorg";
    private static final String LONG_NUMBER_FIELD = "longnumber";
    private static final String IS_INNER_ORG_FIELD = "isinnerorg";
    /**
     * Appended to a long number to match every descendant with a like filter. For example,
     * "Entity!A" + "!%" matches "Entity!A!B" and "Entity!A!B!C" but not "Entity!AB", because the
     * separator is part of the pattern.
     */
    private static final String LIKE_SUFFIX = "!%";
    /**
     * 待校验长编码数量少于此值时逐个校验
     */
    private static final int DEFAULT_LONG_NUMBER_SIZE = 10;

    /**
     * These are the only entity model numbers that checkEntityMembersPathInnerOrg accepts; any
     * other value makes it throw before querying.
     */
    private static final Set<String> ENTITY_MODEL = new HashSet<String>(){
        {
            add("epm_entitymembertree");
            add("eb_viewmember");
        }
    };

    /**
     * 查询某一维度下某一成员的所有子集成员
     *
     * @param modelId
     * @param dimensionNumber
     * @param parentId
     * @param orderBys
     * @return
     */
    public static Collection<Map<String, Object>> queryAllChildSet(Long modelId, String dimensionNumber,
       Long parentId, String fields, String orderBys) {
        // The mutable empty list is returned unchanged when the model id is null or 0, the
        // dimension number is empty, the dimension cannot be found or has id 0, or the parent row
        // has no long number.
        Collection<Map<String, Object>> datas = new ArrayList<>();
        if (modelId == null || modelId == 0L || StringUtils.isEmpty(dimensionNumber)) {
            return datas;
        }

        Dimension dimesnion;
        Map<String, Object> object = BgDimensionServiceHelper.queryDimension(modelId, dimensionNumber);
        if (object == null) {
            return datas;
        } else {
            dimesnion = Dimension.loadFromMap(object);
        }

        if (dimesnion == null || dimesnion.getId().longValue() == 0L) {
            return datas;
        }
        // The first query uses model, dimension and id to find the parent member and reads only
        // its long number. Only the first row of the data set is consumed.
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("dimension", "=", dimesnion.getId()));
        builder.add(new QFilter("id", "=", parentId));
        Row row;
        String longNumber = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("memberQueryDataSet",
           dimesnion.getMemberModel(), "longnumber", builder.toArrays(), null, 1)) {
            if (ds != null && ds.hasNext()) {
                row = ds.next();
                longNumber = row.getString("longnumber");
            }

            // When the parent is missing, longNumber stays null and the method returns the empty
            // list without running a second query.
            if (StringUtils.isNotEmpty(longNumber)) {
                // The builder is reused, so it must be cleared first; otherwise the id filter for
                // the parent would still apply and limit the result to the parent row.
                builder.clear();
                builder.add(new QFilter("model", "=", modelId));
                // The filter matches the parent itself (equality) or any descendant at any depth
                // (the like pattern). For parent "Account!A" the rows "Account!A", "Account!A!B"
                // and "Account!A!B!C" come back. Only model and long number are filtered here.
                builder.add(new QFilter(LONG_NUMBER_FIELD, "=", longNumber).or(new QFilter(LONG_NUMBER_FIELD, "like", longNumber + LIKE_SUFFIX)));
                try (DataSet dss = QueryServiceHelper.queryDataSet("memberQueryDataSet",
                   dimesnion.getMemberModel(), StringUtils.isNotEmpty(fields) ? fields : FIELDS, builder.toArrays(), orderBys)) {
                    if (dss != null) {
                        datas = CommonServiceHelper.transDataSet(dss);
                    }
                }
            }
        }

        return datas;
    }

    /**
     * 根据维度编码查询一组维度成员
     *
     * @param modelId
     * @param dimensionMap
     * @param views
     * @param members      key=dimensionNumber value=memberNumber
     * @return key=dimensionNumber value=map(key=memberNumber value=member)
     */
    public static Map<String, Map<String, Map<String, Object>>> queryByNumber(Long modelId, Map<String, Dimension> dimensionMap,
       Map<String, Long> views, Map<String, Set<String>> members) {

        // A null model id, or a missing or empty dimension or member map, gives an immutable empty
        // map, so callers must not add to that result.
        if (modelId == null
           || dimensionMap == null || dimensionMap.isEmpty()
           || members == null || members.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Map<String, Map<String, Object>>> memberMaps = Maps.newHashMapWithExpectedSize(members.size());
        Map.Entry<String, Set<String>> entry;

        Dimension dimension;
        Long viewId;
        Map<String, Map<String, Object>> memberMap;
        Iterator<Map.Entry<String, Set<String>>> iter = members.entrySet().iterator();

        while (iter.hasNext()) {
            entry = iter.next();
            dimension = dimensionMap.get(entry.getKey());
            // The view id is looked up by the dimension's own number, not by the input key. With
            // no views map, members are read from the dimension's member model.
            viewId = views != null ? views.get(dimension.getNumber()) : null;
            // Each dimension runs one query for all of its requested numbers. The result is stored
            // under the same key used in the members map.
            memberMap = queryByNums(modelId, dimension, viewId, entry.getValue());
            if (memberMap != null) {
                memberMaps.put(entry.getKey(), memberMap);
            }
        }

        return memberMaps;
    }

    /**
     * Convenience overload that selects FIELDS and adds no extra filters.
     */
    public static Map<String, Map<String, Object>> queryByNums(Long modelId, Dimension dimension, Long viewId, Set<String> nunbers) {

        return queryByNums(modelId, dimension, viewId, nunbers, FIELDS, null);
    }

    public static Map<String, Map<String, Object>> queryByNums(Long modelId, Dimension dimension, Long viewId, Set<String> members, String fields, List<QFilter> qFilters) {

        if (modelId == null || dimension == null || members == null || members.isEmpty()) {
            return Collections.emptyMap();
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        // A view id of null or 0 means no view, so the query is not restricted by view.
        if (viewId != null && viewId != 0) {
            builder.add(new QFilter("view", "=", viewId));
        }
        builder.add(new QFilter("number", "in", members));
        if (qFilters != null && !qFilters.isEmpty()) {
            // Extra caller filters are added after the model, dimension, view and number filters.
            builder.add(qFilters);
        }
        String memberModel = dimension.getMemberModel();
        // When a view is given, rows are read from the view member entity instead of the
        // dimension's member model. The caller's field list is replaced by FIELDS plus memberid.
        if (viewId != null && viewId != 0) {
            memberModel = "eb_viewmember";
            fields = FIELDS + ", memberid";
        }

        Map<String, Map<String, Object>> filledMembers = Maps.newHashMapWithExpectedSize(members.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberByNumber", memberModel,
           fields, builder.toArrays(), null)) {
            if (ds != null) {
                Collection<Map<String, Object>> _members = CommonServiceHelper.transDataSet(ds);
                // For view rows, "id" is overwritten with memberid, so callers receive the base
                // member's id rather than the view row's id. A String memberid is parsed to Long;
                // any other value is copied as it is.
                if (viewId != null && viewId != 0) {
                    for (Map<String, Object> m : _members) {
                        Object mids = m.get("memberid");
                        if (mids instanceof String) {
                            m.put("id", Long.valueOf((String) mids));
                        } else {
                            m.put("id", mids);
                        }
                    }
                }
                // Rows are keyed by number. If two rows share a number, the later one replaces the
                // earlier one. No matching rows give an empty mutable map.
                for (Map<String, Object> m : _members) {
                    filledMembers.put((String) m.get("number"), m);
                }
            }
        }

        return filledMembers;
    }

    public static Map<String, Map<Object, DynamicObject>> queryByIds(Map<String, Dimension> dimensionMap, Map<String, Set<Long>> members) {

        // With no dimensions or no members, the result is a new mutable empty map.
        if (dimensionMap == null || dimensionMap.isEmpty() || members == null || members.isEmpty()) {
            return new HashMap<>();
        }

        Map.Entry<String, Set<Long>> entry = null;
        Map<Object, DynamicObject> memberMap = null;
        Dimension dimension = null;
        Map<String, Map<Object, DynamicObject>> memberMaps = Maps.newHashMapWithExpectedSize(members.size());

        Iterator<Map.Entry<String, Set<Long>>> dim = members.entrySet().iterator();
        while (dim.hasNext()) {
            entry = dim.next();
            dimension = dimensionMap.get(entry.getKey());
            // Every dimension key in members must have a Dimension in dimensionMap; otherwise a
            // NullPointerException naming that key stops the whole batch.
            if (dimension == null) {
                throw new NullPointerException("query member error(dimension is null). dimension number = " + entry.getKey());
            }
            // The single-dimension overload returns null for an empty id set. Such dimensions are
            // left out of the result instead of being mapped to an empty map.
            memberMap = queryByIds(dimension, entry.getValue());
            if (memberMap != null) {
                memberMaps.put(entry.getKey(), memberMap);
            }
        }

        return memberMaps;
    }

    /**
     * 根据id查询成员
     *
     * @param dimension 维度
     * @param ids       成员ids
     * @return key=id value=member
     */
    public static Map<Object, DynamicObject> queryByIds(Dimension dimension, Set<Long> ids) {
        // Null is returned, not an empty map, when the dimension is null or the id set is null or
        // empty.
        Map<Object, DynamicObject> members = null;

        if (dimension == null || ids == null || ids.isEmpty()) {
            return members;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "in", ids));
        // Members are read through the business data cache from the dimension's member model,
        // filtered only by id.
        members = BusinessDataServiceHelper.loadFromCache(dimension.getMemberModel(), builder.toArrays());

        return members;
    }

    public static Map<Object, DynamicObject> queryByIds(String dimensionNumber, Set<Long> ids) {
        // Works like the Dimension overload, but resolves the member model from the dimension
        // number through SysDimensionEnum. It returns null for empty input.
        Map<Object, DynamicObject> members = null;

        if (StringUtils.isEmpty(dimensionNumber) || ids == null || ids.isEmpty()) {
            return members;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "in", ids));
        members = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.getMemberTreemodelByNumber(dimensionNumber), builder.toArrays());

        return members;
    }

    /**
     * 查询模型下用户自定义来源的维度成员
     *
     * @param bizModel
     * @return key=维度编码 value=map(key=成员编码 value=成员)
     */
    public static Map<String, Map<String, Member>> queryUserDefinedSysMember(BizModel bizModel) {
        Map<String, Map<String, Member>> userMembers = new HashMap<>();

        if (bizModel == null) {
            return userMembers;
        }

        // Members are read from the user-defined member tree, limited to this model and to rows
        // whose membersource equals the character '1'.
        String userDefined = null;
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", bizModel.getId()));

        userDefined = "epm_userdefinedmembertree";
        builder.add(new QFilter("membersource", "=", Character.valueOf('1')));

        Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(userDefined,
           FIELDS,
           builder.toArrays());

        if (members != null && !members.isEmpty()) {
            Member member = null;
            Map<String, Member> memberMap = null;
            // Rows are grouped first by dimension number and then by member number. A repeated
            // member number within one dimension keeps the last row loaded.
            for (Iterator<DynamicObject> iter = members.values().iterator(); iter.hasNext(); ) {
                member = Member.loadFromDynamicObject(iter.next());
                if (userMembers.containsKey(member.getDimension().getNumber())) {
                    memberMap = userMembers.get(member.getDimension().getNumber());
                } else {
                    memberMap = new HashMap<>();
                    userMembers.put(member.getDimension().getNumber(), memberMap);
                }
                memberMap.put(member.getNumber(), member);
            }
        }

        return userMembers;
    }

    /**
     * Four queries are run in order and their rows are appended to one list: leaf rows of the
     * user-defined tree with membersource "1", then the Version member "VNone", the Currency
     * member "CNone" and the InternalCompany member "ICNone". Each row carries id, number and
     * dimension.number.
     */
    public static List<Map<String,Object>> queryNoneMember(Long cubeId) {


        List<Map<String,Object>> members = new LinkedList<>();

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", cubeId));
        builder.add(new QFilter("membersource", "=", "1"));
        builder.add(new QFilter("isleaf", "=", "1"));
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryNoneMember", "epm_userdefinedmembertree",
           "id, number, dimension.number",
           builder.toArrays(), null)) {


            List<Map<String,Object>> memberList = CommonServiceHelper.transDataSet(ds);
            if (!(memberList==null || memberList.isEmpty())) {
                members.addAll(memberList);
            }
        }

        // The builder is cleared before each later query so that filters from the previous query
        // do not carry over.
        builder.clear();
        builder.add(new QFilter("model", "=", cubeId));
        builder.add(new QFilter("number", "=", "VNone"));
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryNoneMember",
           SysDimensionEnum.Version.getMemberTreemodel(),
           "id, number, dimension.number",
           builder.toArrays(), null)) {

            List<Map<String,Object>> memberList = CommonServiceHelper.transDataSet(ds);
            if (!(memberList==null || memberList.isEmpty())) {
                members.addAll(memberList);
            }
        }

        builder.clear();
        builder.add(new QFilter("model", "=", cubeId));
        builder.add(new QFilter("number", "=", "CNone"));
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryNoneMember",
           SysDimensionEnum.Currency.getMemberTreemodel(),
           "id, number, dimension.number",
           builder.toArrays(), null)) {
            List<Map<String,Object>> memberList = CommonServiceHelper.transDataSet(ds);
            if (!(memberList==null || memberList.isEmpty())) {
                members.addAll(memberList);
            }
        }

        builder.clear();
        builder.add(new QFilter("model", "=", cubeId));
        builder.add(new QFilter("number", "=", "ICNone"));
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryNoneMember",
           SysDimensionEnum.InternalCompany.getMemberTreemodel(),
           "id, number, dimension.number",
           builder.toArrays(), null)) {

            List<Map<String,Object>> memberList = CommonServiceHelper.transDataSet(ds);
            if (!(memberList==null || memberList.isEmpty())) {
                members.addAll(memberList);
            }
        }

        return members;
    }

    /**
     * 获取非实体维度：版本、币别、内部公司)的缺省成员id
     *
     * @param cubeId 报表id
     * @return members key=dimension number value=member id
     */
    public static Map<String, Long> queryNoneMemberIds(Long cubeId) {
        // A null or 0 cube id returns this mutable empty map. Otherwise the result is wrapped as
        // unmodifiable.
        Map<String, Long> memberMap = new HashMap<>();

        if (cubeId == null || cubeId == 0L) {
            return memberMap;
        }

        List<Map<String, Object>> members = queryNoneMember(cubeId);
        if (members != null) {
            // Rows are keyed by dimension number. When several rows share a dimension, the later
            // row in queryNoneMember's order wins, so several user-defined leaves in one dimension
            // leave only the last id.
            for (Map<String, Object> member : members) {
                memberMap.put((String) member.get("dimension.number"), (Long) member.get("id"));
            }
        }

        return Collections.unmodifiableMap(memberMap);
    }

    /**
     * 获取默认的维度成员
     *
     * @return
     */
    public static Map<String, Set<String>> getDefaultMember() {

        Map<String, Set<String>> memberMap = new HashMap<>();

        return memberMap;
    }

    /**
     * 获取指标维中的汇总成员
     *
     * @param modelId
     * @return
     */
    public static Set<String> getAggregateMember(Long modelId) {
        // Returns the numbers of Metric members in the model whose isagg is "1". A null or 0 model
        // id gives an empty set.
        Set<String> memberSet = new HashSet<>();

        if (modelId == null || modelId == 0L) {
            return memberSet;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("isagg", "=", "1"));

        try(DataSet ds = QueryServiceHelper.queryDataSet("queryMetricAggMember",
           SysDimensionEnum.Metric.getMemberTreemodel(),
           "id, number,isagg",
           builder.toArrays(), null)) {

            if (ds != null) {
                Row row = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    memberSet.add(row.getString("number"));
                }
            }
        }

        return memberSet;
    }

    /**
     * 获取科目维中的TEXT,date等字段
     *
     * @param modelId
     * @return
     */
    public static Set<String> getNotAggregateMemberByAccount(Long modelId) {
        Set<String> memberSet = new HashSet<>();

        if (modelId == null || modelId == 0L) {
            return memberSet;
        }

        // Account members are selected when their datatype index is TEXT, DATE, RATE or ENUM. Only
        // their numbers are collected.
        Set<String> filter = new HashSet<String>();
        filter.add(MetricDataTypeEnum.TEXT.getIndex());
        filter.add(MetricDataTypeEnum.DATE.getIndex());
        filter.add(MetricDataTypeEnum.RATE.getIndex());
        filter.add(MetricDataTypeEnum.ENUM.getIndex());
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("datatype", "in", filter));

        try(DataSet ds = QueryServiceHelper.queryDataSet("queryMetricAggMember",
           SysDimensionEnum.Account.getMemberTreemodel(),
           "id, number",
           builder.toArrays(), null)) {

            if (ds != null) {
                Row row = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    memberSet.add(row.getString("number"));
                }
            }
        }

        return memberSet;
    }

    /**
     * 获取指标维中金额、非金额数值类型的成员
     *
     * @param modelId
     * @return
     */
    public static Set<String> getAggregateMemberByMetric(Long modelId) {
        Set<String> memberSet = new HashSet<>();

        if (modelId == null || modelId == 0L) {
            return memberSet;
        }

        // Metric members are selected when their datatype index is CURRENCY or NONMONETARY.
        Set<String> filter = new HashSet<String>();
        filter.add(MetricDataTypeEnum.CURRENCY.getIndex());
        filter.add(MetricDataTypeEnum.NONMONETARY.getIndex());

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("datatype", "in", filter));

        try(DataSet ds = QueryServiceHelper.queryDataSet("queryMetric",
           SysDimensionEnum.Metric.getMemberTreemodel(),
           "id, number",
           builder.toArrays(), null)) {

            if (ds != null) {
                Row row = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    memberSet.add(row.getString("number"));
                }
            }
        }

        return memberSet;
    }

    /**
     * Turns a long number into a dotted path of back-quoted segments. For example, "A!B!C" becomes
     * "`A`.`B`.`C`". A null long number throws a business exception.
     */
    public static String getMdx(String longNumber) {
        if (longNumber == null) {
            throw new KDBizException(ResManager.loadKDString("维度成员的长编码不能为空", "MemberServiceHelper_20", "epm-eb-common", new Object[0]));
        }

        String mdxNumber = null;
        String[] strings = longNumber.split("!");
        if (strings != null) {
            StringBuilder mdx = new StringBuilder();
            // Each segment is wrapped in back quotes and followed by a dot. An empty string
            // becomes "``". Trailing separators are dropped by split, so "A!" becomes "`A`".
            for (int i = 0, count = strings.length; i < count; i++) {
                mdx.append("`").append(strings[i]).append("`").append(".");
            }
            // The final dot added by the loop is removed here.
            if (mdx.length() > 0) {
                mdx.setLength(mdx.length() - 1);
            }
            mdxNumber = mdx.toString();
        } else {
            mdxNumber = "`" + longNumber + "`";
        }
        return mdxNumber;
    }

    /**
     * 获取不允许汇总的指标维成员
     *
     * @param cubeId
     * @return
     */
    public static Set<String> getNotAggMember(Long cubeId, IModelCacheHelper modelCacheHelper) {
        // Unlike most query methods here, this one returns null rather than an empty set for a
        // null or 0 cube id.
        if (cubeId == null || cubeId == 0L) {
            return null;
        }

        Set<String> notAgg = new HashSet<>();

        // With a cache helper, the leaf members of every dimension in the cache are examined, not
        // only Metric. Without a helper, the Metric member tree is queried directly.
        if (modelCacheHelper != null) {
            List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList();
            for (kd.epm.eb.common.cache.impl.Dimension temp : dimensionList) {
                kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(temp.getNumber());
                if (dimension != null) {
                    for (kd.epm.eb.common.cache.impl.Member member : dimension.getLeafMembers()) {
                        String hasAgg = member.getPropertyValue("hasAgg");
                        String aggType = member.getPropertyValue("aggType");
                        // A member that has a hasAgg property is judged by member.hasAgg(). Only
                        // when that property is empty does an aggType property equal to "5" mark
                        // the member as not aggregating.
                        if (StringUtils.isNotEmpty(hasAgg)) {
                            if (!member.hasAgg()) {
                                notAgg.add(member.getNumber());
                            }
                        } else {
                            if (StringUtils.isNotEmpty(aggType) && aggType.equals("5")) {
                                notAgg.add(member.getNumber());
                            }
                        }
                    }
                }
            }
        } else {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", cubeId));
            // The database path takes every Metric member whose isagg is '0', leaf or not.
            builder.add(new QFilter("isagg", "=", Character.valueOf('0')));

            Map<Object, DynamicObject> metrics = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.Metric.getMemberTreemodel(), "number", builder.toArrays());
            if (metrics != null) {
                for (DynamicObject metric : metrics.values()) {
                    notAgg.add(metric.getString("number"));
                }
            }
        }

        return notAgg;
    }

    /**
     * 获取非数值类型的指标成员
     *
     * @param cubeId
     * @return
     */
    public static Set<String> getOtherMember(Long cubeId, IModelCacheHelper modelCacheHelper) {
        return getOtherMember(cubeId, modelCacheHelper, true);
    }

    /**
     * 获取非数值类型的指标成员ID
     *
     * @param cubeId
     * @return
     */
    public static Set<Long> getOtherMemberIds(Long cubeId, IModelCacheHelper modelCacheHelper) {
        return getOtherMember(cubeId, modelCacheHelper, false);
    }

    /**
     * isReturnNumber selects what the set holds: member numbers (String) or ids (Long). The raw
     * LinkedHashSet keeps the insertion order.
     */
    private static Set getOtherMember(Long cubeId, IModelCacheHelper modelCacheHelper, boolean isReturnNumber) {
        Set returnSet = new LinkedHashSet();
        if (cubeId == null || cubeId == 0L) {
            return returnSet;
        }
        // A member counts as non-numeric when its data type is TXT, DATETP or ENUMTP, compared by
        // their OIndex values.
        Set<String> dataType = new HashSet<>();
        dataType.add(DataTypeEnum.TXT.getOIndex());
        dataType.add(DataTypeEnum.DATETP.getOIndex());
        dataType.add(DataTypeEnum.ENUMTP.getOIndex());

        // The cache path looks only at leaf members of the Metric dimension. The database path
        // returns every Metric member with a matching datatype.
        if (modelCacheHelper != null) {
            kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
            if (dimension != null) {
                for (kd.epm.eb.common.cache.impl.Member member : dimension.getLeafMembers()) {
                    if (dataType.contains(member.getDatatype())) {
                        if (isReturnNumber) {
                            returnSet.add(member.getNumber());
                        } else {
                            returnSet.add(member.getId());
                        }
                    }
                }
            }
        } else {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", cubeId));
            builder.add(new QFilter("datatype", "in", dataType));

            Map<Object, DynamicObject> metrics = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.Metric.getMemberTreemodel(), "id, number", builder.toArrays());
            if (metrics != null) {
                for (DynamicObject metric : metrics.values()) {
                    if (isReturnNumber) {
                        returnSet.add(metric.getString("number"));
                    } else {
                        returnSet.add(metric.getLong("id"));
                    }
                }
            }
        }

        return returnSet;
    }

    /**
     * 对维度长编码解析获取中间各级维度成员编码
     *
     * @param longNumber 形如 `MEM!001!002!003`
     * @return 去掉首尾两级后的编码，如[001, 002]；少于三级时返回空集合
     */
    public static Set<String> longNumberTokenizer(String longNumber) {
        // Split on "!" and keep every segment except the first and the last. For example,
        // "MEM!001!002!003" gives {001, 002}. A value with fewer than three segments gives an
        // empty set.
        Set<String> nodeNumberSet = new HashSet<>(16);

        String[] split = longNumber.split("!");
        int splitLength = split.length;
        if (splitLength < 3) {
            return nodeNumberSet;
        }

        for (int i = 1; i < splitLength; i++) {
            if (i != splitLength - 1) {
                nodeNumberSet.add(split[i]);
            }
        }

        return nodeNumberSet;
    }

    /**
     * 校验实体维度成员及其所有父层级连内部组织标识
     *
     * @param modelId           模型id
     * @param entityModelNumber 实体模型
     * @param longNumber        实体维度成员长编码
     * @return true:所有父层级含有内部组织 false:所有父层级无内部组织
     */
    public static Map<String, Boolean> checkEntityMemberPathInnerOrg(Long modelId, String entityModelNumber, String longNumber) {
        // The single long number is put into a new mutable set because the batched path may remove
        // entries from it.
        Set<String> longNumberSet = new HashSet<>(16);
        longNumberSet.add(longNumber);
        Map<String, Boolean> entityMembersPathInnerOrg = checkEntityMembersPathInnerOrg(modelId, entityModelNumber, longNumberSet);
        return entityMembersPathInnerOrg;
    }

    /**
     * 批量校验实体维度成员及其所有父层级连内部组织标识
     *
     * @param modelId           模型id
     * @param entityModelNumber 实体模型
     * @param longNumberSet     实体维度成员长编码结合
     * @return true:所有父层级含有内部组织 false:所有父层级无内部组织
     */
    public static Map<String, Boolean> checkEntityMembersPathInnerOrg(Long modelId, String entityModelNumber, Set<String> longNumberSet) {
        // A null model id, an entity model outside ENTITY_MODEL or an empty set throws a business
        // exception.
        boolean bol = IDUtils.isNull(modelId)
           || !ENTITY_MODEL.contains(entityModelNumber)
           || longNumberSet.isEmpty();
        if (bol) {
            throw new KDBizException(ResManager.loadKDString("参数错误，查询失败。", "MemberServiceHelper_1", "epm-eb-cube", new Object[0]));
        }
        QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
        // If the model has no entity member below the Entity root (long number "Entity!..."), an
        // empty map is returned. The input long numbers then get no entry at all.
        QFilter existsChildFilter = new QFilter(LONG_NUMBER_FIELD, QCP.like, SysDimensionEnum.Entity.getNumber().concat(LIKE_SUFFIX));
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(modelFilter).add(existsChildFilter);
        if (!QueryServiceHelper.exists(entityModelNumber, qfBuilder.toArray())) {
            return new HashMap<>();
        }

        // Inputs with fewer than DEFAULT_LONG_NUMBER_SIZE entries are checked one by one.
        // simpleCheckNumber clears the shared builder itself.
        QFilter isLeafFilter = new QFilter("isleaf", QCP.equals, true);
        if (longNumberSet.size() < DEFAULT_LONG_NUMBER_SIZE) {
            return simpleCheckNumber(entityModelNumber, longNumberSet, modelId, isLeafFilter, qfBuilder);
        }

        // The batched path starts by loading the long numbers of all leaf members in the model.
        qfBuilder.clear();
        qfBuilder.add(modelFilter).add(isLeafFilter);

        //找到所有的叶子节点
        DynamicObjectCollection allLeafChildDy = QueryServiceHelper.query(entityModelNumber, "id, " + LONG_NUMBER_FIELD, qfBuilder.toArray());
        Set<String> set = new HashSet<>();
        for (DynamicObject dy : allLeafChildDy) {
            set.add(dy.getString(LONG_NUMBER_FIELD));
        }

        //校验入参中有多少叶子节点
        Set<String> childSet = new HashSet<>(16);
        // childSet keeps the input long numbers that are leaves. They can be judged from their
        // ancestors alone.
        set.forEach(longNumber -> {
            if (longNumberSet.contains(longNumber)) {
                childSet.add(longNumber);
            }
        });
        //找到叶子节点的parent
        DynamicObjectCollection childDy = queryParent(childSet, qfBuilder, modelFilter, entityModelNumber);
        //校验三级节点叶子节点
        Map<String, Boolean> map = checkChildNumber(childDy, childSet);

        // This removes the leaves from the caller's own set, so after a batched call the passed
        // set holds only the non-leaf or unknown long numbers.
        longNumberSet.removeAll(childSet);
        if (longNumberSet.isEmpty()) {
            return map;
        }
        //找到需要校验的parent
        DynamicObjectCollection parentDy = queryParent(longNumberSet, qfBuilder, modelFilter, entityModelNumber);
        //除三级节点外余下成员是否存在子节点
        Map<String, Boolean> map1 = checkParentNumber(entityModelNumber, parentDy, longNumberSet, modelFilter);
        // Leaf results are added to the parent results. The key sets do not overlap, because the
        // leaves were removed from longNumberSet before the second lookup.
        map1.putAll(map);
        return map1;
    }

    /**
     * 基础成员单个校验
     *
     * @param entityModelNumber 实体模型
     * @param longNumberSet     成员长编码
     * @param modelId           模型
     * @param isleafFilter      是否叶子节点
     * @param qfBuilder         公共
     * @return 校验结果
     */
    private static Map<String, Boolean> simpleCheckNumber(
       String entityModelNumber, Set<String> longNumberSet,
       Long modelId, QFilter isleafFilter, QFBuilder qfBuilder) {
        Map<String, Boolean> resultMap = new HashMap<>(16);
        qfBuilder.clear();
        // Each key is mapped to whether an inner organisation exists among its middle ancestors,
        // or among its descendants when it is not a leaf.
        for (String longNumber : longNumberSet) {
            qfBuilder.clear();
            // A new model filter is built on each pass because the and calls below modify the
            // QFilter in place. Reusing one filter would pile up conditions from earlier long
            // numbers.
            QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
            QFilter longNumberFilter = new QFilter(LONG_NUMBER_FIELD, QCP.equals, longNumber);
            qfBuilder.add(modelFilter).add(longNumberFilter).add(isleafFilter);
            // Checks whether this exact long number is a leaf row in the model. Only non-leaves
            // have their descendants included.
            boolean isleafExists = QueryServiceHelper.exists(entityModelNumber, qfBuilder.toArray());
            Set<String> nodeNumberSet = longNumberTokenizer(longNumber);
            QFilter orFilter = null;
            // A long number with fewer than three segments has no middle ancestors. Only its
            // descendants are tested, for example "Entity!A!%" for "Entity!A".
            if (nodeNumberSet.isEmpty()) {
                modelFilter.and(LONG_NUMBER_FIELD, QCP.like, longNumber.concat(LIKE_SUFFIX));
            } else {
                // Middle ancestors are matched by number anywhere in the model, not by position in
                // the path. For a non-leaf "Entity!A!B!C", any inner organisation among A, B or
                // below "Entity!A!B!C!" gives true.
                orFilter = new QFilter("number", QCP.in, nodeNumberSet);
                if (!isleafExists) {
                    orFilter.or(LONG_NUMBER_FIELD, QCP.like, longNumber.concat(LIKE_SUFFIX));
                }
            }
            if (orFilter != null) {
                modelFilter.and(orFilter);
            }
            // Whichever branch applied, a row counts only when its isinnerorg is true. The result
            // is whether such a row exists.
            modelFilter.and(IS_INNER_ORG_FIELD, QCP.equals, true);
            resultMap.put(longNumber, QueryServiceHelper.exists(entityModelNumber, modelFilter.toArray()));
        }
        return resultMap;
    }

    /**
     * 校验父层级是否含有内部组织
     *
     * @param entityModelNumber entity
     * @param dys               父节点集合
     * @param numberSet         去除第三层级之外的所有子节点成员长编码
     * @param modelQFilter      公共过滤条件
     * @return 除了叶子节点的成员判断结果
     */
    private static Map<String, Boolean> checkParentNumber(String entityModelNumber,
                                                          DynamicObjectCollection dys, Set<String> numberSet, QFilter modelQFilter) {
        //校验父层级是否有 "isinnerorg" = true
        Map<String, Boolean> parentMap = checkNumber(dys, numberSet);
        //多个父层级都为false，则需要去查数据库，看子成员是否存在isinnerorg = true
        QFilter innerorgFilter = new QFilter("isinnerorg", "=", true);
        // One builder is reused for each long number and cleared after each exists query, so
        // filters do not accumulate.
        QFBuilder qfBuilder = new QFBuilder();
        for (String childNumber : numberSet) {
            // The like pattern on childNumber plus "!%" tests whether any descendant of this
            // member is an inner organisation.
            QFilter longNumberFilter = new QFilter(LONG_NUMBER_FIELD, QCP.like, childNumber.concat(LIKE_SUFFIX));
            qfBuilder.add(modelQFilter).add(longNumberFilter).add(innerorgFilter);
            boolean exists = QueryServiceHelper.exists(entityModelNumber, qfBuilder.toArray());
            //保存子成员和父成员查询结果
            parentMap.merge(childNumber, exists, (oldValue, newValue) -> newValue || oldValue);
            qfBuilder.clear();
        }
        return parentMap;
    }

    /**
     * 校验三级子集节点是否存在内部组织
     *
     * @param childSet 初始入参中三级子集节点长编码
     * @return 校验结果
     */
    private static Map<String, Boolean> checkChildNumber(
       DynamicObjectCollection query, Set<String> childSet) {
        // Leaves need only the ancestor evaluation, so this delegates unchanged.
        return checkNumber(query, childSet);
    }

    /**
     *
     * 根据父层级判断子节点是否含有内部组织; 注意：本方法只可以判断第三级节点下的成员是否含有内部组织
     *
     * @param dys       含有内部组织的所有父层级成员
     * @param numberSet 待判断的成员编码
     * @return
     */
    private static Map<String, Boolean> checkNumber(DynamicObjectCollection dys,
                                                    Set<String> numberSet) {
        // 首先判断初始成员编码的parent是否有内部组织,每个初始id设置一个父层id列表
        Map<String, List<DynamicObject>> map = new HashMap<>(16);
        // If no ancestor rows were loaded, the result is empty, so the members get no entry rather
        // than false.
        if (dys.isEmpty()) {
            return new HashMap<>(8);
        }
        for (String childNumber : numberSet) {
            Set<String> tempSet = new HashSet<>(16);
            String[] split = childNumber.split("!");
            int splitLength = split.length;
            // Members with fewer than three segments have no middle ancestors and are left out of
            // the result.
            if (splitLength < 3) {
                continue;
            }
            for (int i = 1; i < splitLength; i++) {
                if (i != splitLength - 1) {
                    tempSet.add(split[i]);
                }
            }
            //找到初始成员的所有父成员,注意初始成员均为叶子节点，方可获取长编码的父层级编码
            List<DynamicObject> orDefault = map.getOrDefault(childNumber, new ArrayList<>());
            //一个初始成员的父层级
            List<DynamicObject> number = dys.stream()
               .filter(dy -> tempSet.contains(dy.getString("number")))
               .collect(Collectors.toList());
            if (orDefault.isEmpty()) {
                // All matching ancestors are kept. Each key is visited once because numberSet is
                // a set, so the else branch is not reached. If no ancestor matches, the list is
                // empty.
                orDefault.addAll(number);
                map.put(childNumber, orDefault);
            } else {
                map.get(childNumber).addAll(number);
            }
        }

        //判断父层级集合是否含有内部组织
        Map<String, Boolean> numberMap = new HashMap<>(numberSet.size());
        Set<Map.Entry<String, List<DynamicObject>>> entries = map.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entity : entries) {
            List<DynamicObject> value = entity.getValue();
            // A member is true when at least one matched ancestor has isinnerorg set. For example,
            // "Entity!A!B!C" with rows A (false) and B (true) gives true, and no matched rows give
            // false.
            long isinnerorg = value.stream().filter(dy -> dy.getBoolean("isinnerorg")).count();
            numberMap.put(entity.getKey(), isinnerorg > 0L);
        }
        return numberMap;
    }

    /**
     * 获取所有成员长编码中的父层级成员编码
     *
     * @param longNumbers 长编码
     * @return 所有父层级编码
     */
    private static Set<String> getParentNumberFromLongNumber(Set<String> longNumbers) {
        // Collects the middle segments of all long numbers into one set. For example, {"E!A!B",
        // "E!A!C!D"} gives {A, C}. The set is used for a single "number in" query.
        Set<String> numberSet = new HashSet<>(16);
        for (String number : longNumbers) {
            String[] split = number.split("!");
            int splitLength = split.length;
            if (splitLength < 3) {
                continue;
            }
            //重复的成员编码会自动被set去重
            for (int i = 1; i < splitLength; i++) {
                if (i != splitLength - 1) {
                    numberSet.add(split[i]);
                }
            }
        }
        return numberSet;
    }

    /**
     * 获取指定模型下的内部/外部组织架构
     *
     * @param modelId 模型标识
     * @param isInner 是否内部组织
     * @return 维度成员
     */
    public static DynamicObject getInnOrOutOrg(@NotNull Long modelId, boolean isInner) {

        QFBuilder builder = new QFBuilder();

        // The query is limited to this model and to the number "ICEntity" when isInner is true, or
        // "ICOEntity" otherwise.
        builder.add("model", "=", modelId);
        builder.add("number", "=", isInner ? "ICEntity" : "ICOEntity");

        return QueryServiceHelper.queryOne("epm_icmembertree", "id,longnumber,isleaf,dimension,model", builder.toArrays());
    }

    /**
     * 获取指定模型下的内部与外部组织架构
     *
     * @param modelId 模型标识
     * @return 维度成员
     */
    public static Map<String, DynamicObject> getInnAndOutOrg(@NotNull Long modelId) {
        Set<String> numbers = new HashSet<>();
        numbers.add("ICEntity");
        numbers.add("ICOEntity");
        QFBuilder builder = new QFBuilder();

        builder.add("model", "=", modelId);
        builder.add("number", "in", numbers);

        DynamicObjectCollection objs = QueryServiceHelper.query("epm_icmembertree", "id,number,longnumber,isleaf,dimension,model", builder.toArrays());
        // Rows are keyed by number. Collectors.toMap throws IllegalStateException if two rows
        // share a number, and a missing root simply has no key.
        return objs.stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj -> obj));
    }

    /**
     * 根据成员查询父层级
     *
     * @param longNumberSet     入参成员
     * @param qfBuilder         公共
     * @param modelFilter       公共
     * @param entityModelNumber 公共
     * @return 父层级
     */
    private static DynamicObjectCollection queryParent(Set<String> longNumberSet, QFBuilder qfBuilder,
                                                       QFilter modelFilter, String entityModelNumber) {
        //找到需要校验的parent
        Set<String> tokenizer = getParentNumberFromLongNumber(longNumberSet);
        // The caller's builder is cleared and refilled, so whatever it held before is lost.
        // Ancestors are matched by number within the model, with their isinnerorg flag loaded.
        qfBuilder.clear();
        QFilter numberFilter = new QFilter("number", QCP.in, tokenizer);
        qfBuilder.add(modelFilter).add(numberFilter);
        return QueryServiceHelper.query(entityModelNumber, "id,number,longnumber,isinnerorg", qfBuilder.toArray());
    }

    /**
     * 抛出成员不存在的报错信息
     *
     * @param dimNumber  维度.
     * @param memNumber  成员编码.
     * @param dimViewId  维度视图Id.
     */
    public static void memberNotExist(String dimNumber, String memNumber, Long dimViewId) {
        DynamicObject dynamicObject = null;
        // The view name is added to the message only when a view id is given and the view row is
        // found. Both branches throw, so this method never returns normally.
        if (IDUtils.isNotNull(dimViewId) && (dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dimViewId, "eb_dimensionview", "name")) != null) {
            throw new KDBizException(ResManager.loadResFormat("维度%1中编码为：%2的维度成员在对应的维度视图%3中不存在，请检查。", "MemberServiceHelper_2", "epm-eb-spread", dimNumber, memNumber, dynamicObject.getString("name")));
        } else {
            throw new KDBizException(ResManager.loadResFormat("维度%1中编码为：%2的维度成员不存在，请检查。", "MemberServiceHelper_3", "epm-eb-spread", dimNumber, memNumber));
        }
    }



    public static kd.epm.eb.common.cache.impl.Member addCosmicMember(kd.epm.eb.common.cache.impl.Member member, Long dataSetId) {

        kd.epm.eb.common.cache.impl.Dimension dimension = member.getDimension();
        // The hidden member's number is the original number with "._inv" appended. For example,
        // "A01" becomes "A01._inv". It must fit the number field of the dimension's member tree,
        // or a business exception is thrown.
        String number = member.getNumber() + "._inv";
        String dimensionNumber = dimension.getNumber();
        if (!MetaUtils.verifyMetaLength(
           SysDimensionEnum.getMemberTreemodelByNumber(dimensionNumber),
           "number", number)) {
            throw new KDBizException(ResManager.loadKDString("维度成员编码过长，不允许审批调整", "Fn_3",
               "epm-eb-formplugin", new Object[0]));
        }
        Long dimensionId = dimension.getId();
        String memberModel = dimension.getMemberModel();
        Model model = dimension.getModel();
        Long modelId = model.getId();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());

        // The dataset's view mapping decides which dimension view, if any, also gets a view member
        // for the hidden member.
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(dataSetId);
        Long viewId = viewsByDataSet.get(dimensionNumber);

        DynamicObject viewMemberDy = null;
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("dimension", "=", dimensionId));
        qFilter.and(new QFilter("number", "=", member.getNumber()));
        String fields = "id,view,level,longnumber";
        // For an analyze member, the view member is found by number without a view filter, and its
        // view replaces the dataset's view id. Otherwise a view member is looked up only when the
        // dataset maps a view. With no view, viewMemberDy stays null and no view member is
        // created.
        if (member.isAnalyzeMember()) {
            viewMemberDy = BusinessDataServiceHelper.loadSingle("eb_viewmember", fields, qFilter.toArray());
            viewId = viewMemberDy.getLong("view_id");
        } else if (IDUtils.isNotNull(viewId)) {
            qFilter.and(new QFilter("view", "=", viewId));
            viewMemberDy = BusinessDataServiceHelper.loadSingle("eb_viewmember", fields, qFilter.toArray());
        }

        // If the cache already holds the hidden member in this view, it is returned at once.
        // Nothing is saved and no versions, events or cubes are touched.
        kd.epm.eb.common.cache.impl.Member cosmicMember = modelCache.getMember(dimensionNumber, viewId, number);
        if (cosmicMember != null) {
            return cosmicMember;
        }

        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        // A hidden member already in the dimension (for example, created earlier for another view)
        // is reloaded and reused. Then only the missing view member is added.
        kd.epm.eb.common.cache.impl.Member baseCosmicMember = dimension.getMember(number);
        DynamicObject cosmicMemberDy = null;
        if (baseCosmicMember == null) {
            // The new row copies most values from the original member's stored row. It becomes the
            // original's child: level plus 1, and long number "parent!number". For example,
            // "Account!A01" gives "Account!A01!A01._inv".
            DynamicObject memberDy = BusinessDataServiceHelper.loadSingle(member.getId(), memberModel);
            cosmicMemberDy = BusinessDataServiceHelper.newDynamicObject(memberModel);
            cosmicMemberDy.set("id", kd.epm.eb.common.ebcommon.common.util.GlobalIdUtil.genGlobalLongId());
            cosmicMemberDy.set("number", number);
            cosmicMemberDy.set("parent", member.getId());
            // The name gets the same suffix and is cut to its first 255 characters if it is
            // longer.
            String name = memberDy.get("name") + "._inv";
            if (name.length() > 255) {
                name = name.substring(0, 255);
            }
            cosmicMemberDy.set("name", name);
            cosmicMemberDy.set("description", memberDy.get("description"));
            cosmicMemberDy.set("simplename", memberDy.get("simplename"));
            cosmicMemberDy.set("status", memberDy.get("status"));
            cosmicMemberDy.set("creator", userId);
            cosmicMemberDy.set("modifier", userId);
            cosmicMemberDy.set("createtime", now);
            cosmicMemberDy.set("modifytime", now);
            cosmicMemberDy.set("aggoprt", AggOprtEnum.ADD.getSign());
            cosmicMemberDy.set("storagetype", StorageTypeEnum.STORAGE.getIndex());
            cosmicMemberDy.set("model", memberDy.get("model"));
            cosmicMemberDy.set("dimension", memberDy.get("dimension"));
            cosmicMemberDy.set("level", memberDy.getInt("level")+1);
            cosmicMemberDy.set("dseq", 1);
            cosmicMemberDy.set("longnumber", memberDy.getString("longnumber") + '!' + number);
            cosmicMemberDy.set("isleaf", "1");
            cosmicMemberDy.set("enable", "0");
            cosmicMemberDy.set("disable", "1");
            cosmicMemberDy.set("disabledate", memberDy.getDate("disabledate"));
            cosmicMemberDy.set("membersource", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
            cosmicMemberDy.set("customvalues", memberDy.get("customvalues"));
            boolean hasProperty = false;
            // Account members also copy dataset, account type and debit/credit direction. Entity
            // members copy the currency, set every organisation and exchange flag to '0', and set
            // executor and owner to 0.
            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                cosmicMemberDy.set("dataset", memberDy.get("dataset"));
                cosmicMemberDy.set("accounttype", memberDy.get("accounttype"));
                cosmicMemberDy.set("drcrdirect", memberDy.get("drcrdirect"));
                hasProperty = true;
            } else if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                cosmicMemberDy.set("currency", memberDy.get("currency"));
                cosmicMemberDy.set("mergernode", '0');
                cosmicMemberDy.set("isinnerorg", '0');
                cosmicMemberDy.set("isouterorg", '0');
                cosmicMemberDy.set("isexchangerate", '0');
                cosmicMemberDy.set("executor", 0L);
                cosmicMemberDy.set("owner", 0L);
                hasProperty = true;
            }

            // Non-preset dimensions also copy datatype. Any of these branches turns on copying of
            // the property entries.
            if (!dimension.isPreset()) {
                cosmicMemberDy.set("datatype", memberDy.get("datatype"));
                hasProperty = true;
            }
            try {
                //复制属性
                if (hasProperty) {
                    // Each property entry is copied with a new id, keeping only seq and
                    // propertyvalue.
                    DynamicObjectCollection propertyentry = memberDy.getDynamicObjectCollection("propertyentry");
                    DynamicObjectCollection propertyentryCopy = cosmicMemberDy.getDynamicObjectCollection("propertyentry");
                    for (DynamicObject property : propertyentry) {
                        DynamicObject propertyCopy = new DynamicObject(propertyentryCopy.getDynamicObjectType());
                        propertyCopy.set("id", kd.epm.eb.common.ebcommon.common.util.GlobalIdUtil.genGlobalLongId());
                        propertyCopy.set("seq", property.get("seq"));
                        propertyCopy.set("propertyvalue", property.get("propertyvalue"));
                        propertyentryCopy.add(propertyCopy);
                    }
                }
            } catch(Exception e) {
                // 属性复制失败时忽略，继续保存成员
            }

            SaveServiceHelper.save(new DynamicObject[]{cosmicMemberDy});
        } else {
            cosmicMemberDy = BusinessDataServiceHelper.loadSingle(baseCosmicMember.getId(), memberModel);
        }

        //主维度视图
        if (viewMemberDy != null) {
            // The view member hangs under the original member's view member in the same view.
            // Through memberid it points to the hidden member's row, and its long number extends
            // the view member's long number.
            DynamicObject viewMember = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            viewMember.set("id", GlobalIdUtil.genGlobalLongId());
            viewMember.set("number", cosmicMemberDy.get("number"));
            viewMember.set("name", cosmicMemberDy.get("name"));
            viewMember.set("parent", viewMemberDy.get("id"));
            viewMember.set("model", modelId);
            viewMember.set("dimension", dimensionId);
            viewMember.set("view", viewId);
            viewMember.set("membersource", "0");
            viewMember.set("isleaf", "1");
            viewMember.set("enable", "0");
            viewMember.set("disable", "1");
            viewMember.set("level", viewMemberDy.getInt("level") + 1);
            viewMember.set("dseq", 1);
            viewMember.set("longnumber", viewMemberDy.getString("longnumber") + '!' + number);
            viewMember.set("memberid", cosmicMemberDy.get("id"));
            viewMember.set("aggoprt", AggOprtEnum.ADD.getSign());
            viewMember.set("modifydate", now);
            viewMember.set("modifier", userId);
            viewMember.set("status", "C");
            SaveServiceHelper.save(new DynamicObject[]{viewMember});
        }
        //维度成员版本信息更新
        CubeUtils.updateDimensionVersion(modelId, dimensionId);

        //缓存成员版本
        MemberPropCacheService.updateVersion(modelId);

        //通过mq通知其他服务新增了虚拟成员
        VirtualMemberAddEvent virtualMemberAddEvent = new VirtualMemberAddEvent();
        // The event carries the model id and, per dimension, the original member's number.
        virtualMemberAddEvent.setModelId(modelId);
        // the event maps the member to its virtual member (it appends "._inv" itself): it is given the member's number
        virtualMemberAddEvent.putVirtualMemberMap(dimensionNumber, member.getNumber());
        VirtualMemberAddPublisher.publishMessage(virtualMemberAddEvent);

        // The rest of the method uses a helper obtained with the extra true argument for the cube
        // updates and the final lookup.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getId(), true);

        List<kd.epm.eb.common.cache.impl.Dataset> datasets;
        // For Account, only the given dataset's cube is updated. For any other dimension, every
        // dataset of the model is updated.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();
            kd.epm.eb.common.cache.impl.Dataset dataSet = datasetServiceHelper.getDataSet(dataSetId);

            datasets = Collections.singletonList(dataSet);
        } else {
            datasets = DatasetServiceHelper.getAllDatasets(modelCacheHelper.getModelobj().getId());
        }

        for (kd.epm.eb.common.cache.impl.Dataset dataset : datasets) {
            try {
                // A failure on any dataset is rethrown as a business exception carrying only its
                // message, and the remaining datasets are not updated.
                ShrekCubeServiceHelper.updateCube(modelCacheHelper.getModelobj(), dataset, modelCacheHelper, ShrekConfigServiceHelper.getBgMDConfig());
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
        }

        // The final lookup uses dimension and number without a view, unlike the view-specific
        // lookup that decides the early return.
        return modelCacheHelper.getMember(dimensionNumber, number);
    }



    public static void deleteCosmicMember(kd.epm.eb.common.cache.impl.Member member) {

        kd.epm.eb.common.cache.impl.Dimension dimension = member.getDimension();
        String dimensionNumber = dimension.getNumber();
        Long dimensionId = dimension.getId();
        String memberModel = dimension.getMemberModel();
        Model model = dimension.getModel();
        Long modelId = model.getId();

        // The member row is deleted by id, then every view member in the same model and dimension
        // that points to it through memberid is deleted.
        DeleteServiceHelper.delete(memberModel, new QFilter[]{new QFilter("id", "=", member.getId())});
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("dimension", "=", dimensionId));
        qFilter.and(new QFilter("memberid", "=", member.getId()));
        DeleteServiceHelper.delete("eb_viewmember", qFilter.toArray());

        // The returned helper is not used here.
        ModelCacheContext.getOrCreate(model.getId(), true);

        DynamicObject modelDy = BusinessDataServiceHelper.loadSingle(model.getId(), "epm_model");

        // The drop call takes a list of member numbers; here it holds only the deleted member's
        // number.
        List<String> members = new ArrayList(10);
        members.add(member.getNumber());

        // The change event is posted asynchronously with null as its third argument, so this
        // method does not wait for listeners.
        EventBusUtil.asyncPost(new MemberChangeEvent(modelId, dimensionId, null));

        // Cube members are dropped only when needDMLOlap returns true for the stored model row.
        if (ShrekOlapServiceHelper.needDMLOlap(modelDy)) {
            List<kd.epm.eb.common.cache.impl.Dataset> deleteDataSets;
            deleteDataSets = new ArrayList(10);
            // For Account in a model where isModelByBGMD is true, only the member's own dataset is
            // affected. Otherwise getDatasetsForDelete supplies the datasets and replaces the
            // empty list.
            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber) && model.isModelByBGMD()) {
                Long datasetId = member.getDatasetId();
                DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();
                kd.epm.eb.common.cache.impl.Dataset dataSet = datasetServiceHelper.getDataSet(datasetId);
                deleteDataSets.add(dataSet);
            } else {
                deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(modelDy, dimensionNumber);
            }

            ShrekOlapServiceHelper.dropCubeMembers(model, deleteDataSets, dimensionNumber, members);
        }

    }
}
