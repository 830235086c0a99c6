/*
 * Records and looks up which dimension members are referenced by other resources, using two
 * tables: t_eb_memberquote holds one row per model, dimension, member and reference type, and
 * t_eb_memberquoteentry links each of those rows (fquoteid) to a source id with a range and extra
 * JSON. Saving, deleting and the delete-safety checks are handed to separate helper classes, while
 * the query methods build SQL with SqlBuilder and read it through DB on the epm route. filterQuote
 * is the heavy path: it loads a resource's stored references, expands ranges, variables, period
 * offsets and attribute values into concrete member ids per dimension, then keeps the resources
 * that match the requested member combinations. The instance holds no state beyond the static
 * logger.
 */
package kd.epm.eb.business.quote;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance fields, so a fresh instance from get() can be used and thrown away per call.
 */
public class MemberQuote {

    private static final Log log = LogFactory.getLog(MemberQuote.class);
    /**
     * Builds a new object on every call; nothing is cached or shared between callers.
     */
    public static MemberQuote get(){
        return new MemberQuote();
    }

    /**
     * 保存成员引用
     * @param quotes 实体-成员引用列表
     */
    public void save(List<MemberQuoteDao> quotes){
        QuoteSave.get().save(quotes);
    }



    /**
     * 验证成员引用
     * @param checkQuote 参数
     * @return 返回不可删除的成员ID，返回0说明可以删除成员
     */
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote){
        // Sized from the number of member ids being checked, since the result can hold at most
        // those ids.
        Set<Long> result = Sets.newHashSetWithExpectedSize(checkQuote.getMemberIds().size());

        // Takes the union of four independent checkers; every checker runs even when an earlier
        // one already blocked all members, and a member reported by several checkers appears once.
        result.addAll(QuoteBaseCheck.get().checkQuote(checkQuote));
        result.addAll(QuoteCheck.get().checkQuote(checkQuote));
        result.addAll(QuoteRegDataCheck.get().checkQuote(checkQuote));
        result.addAll(QuoteShrekDataCheck.get().checkQuote(checkQuote));

        return result;
    }




    /**
     * 判断成员是否有被共享数据引用
     * @param checkQuote 参数
     * @return 返回引用的成员ID，否则无
     */
    public Set<Long> checkDataQuote(@NotNull CheckQuote checkQuote){
        // Runs only the shared-data checker, so its result is a subset of what checkQuote would
        // return for the same input.
        return QuoteShrekDataCheck.get().checkQuote(checkQuote);
    }

    /**
     * 验证成员引用，并返回引用消息
     * @param checkQuote 参数
     * @return 返回消息
     */
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote){
        // Merges the four checkers in the same order as checkQuote, reassigning result because
        // merge returns the combined object.
        QuoteCheckResult result = QuoteBaseCheck.get().checkQuoteResult(checkQuote);
        result = result.merge(QuoteCheck.get().checkQuoteResult(checkQuote));
        result = result.merge(QuoteRegDataCheck.get().checkQuoteResult(checkQuote));
        result = result.merge(QuoteShrekDataCheck.get().checkQuoteResult(checkQuote));
        // Only one trailing comma is cut, at the last comma position; for example "A,B," becomes
        // "A,B", while a message without a trailing comma is left unchanged.
        if(StringUtils.isNotBlank(result.getMsg()) && result.getMsg().endsWith(",")){
            result.setMsg(result.getMsg().substring(0, result.getMsg().lastIndexOf(',')));
        }
        return result;
    }

    /**
     * 验证成员的数据引用，并返回引用消息
     * @param checkQuote 参数
     * @return 返回消息
     */
    public QuoteCheckResult checkQuoteDataResult(@NotNull CheckQuote checkQuote){
        return QuoteShrekDataCheck.get().checkQuoteResult(checkQuote);
    }

    /**
     * 删除成员引用
     * @param source 来源类型
     * @param sourceIds 实体ID
     */
    public boolean delete(int source, @NotNull Collection<Long> sourceIds){
       // Passes straight through to QuoteDelete and returns its success flag.
       return QuoteDelete.get().delete(source, sourceIds);
    }

    /**
     * 查询引用了指定成员的资源ID
     * @param modelId 体系ID
     * @param dimensionId 维度ID
     * @param memberIds 成员ID
     * @param resource 来源类型，-1表示不限
     * @return 资源ID
     */
    public Set<Long> queryQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds, int resource){
        // An empty member set returns an immutable empty set, so callers must not add to the
        // result; it also avoids an IN clause with no values.
        if (memberIds.isEmpty()){
            return Collections.emptySet();
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fsourceid from t_eb_memberquoteentry ");
        // The exists subquery limits entries to quote rows of this model and dimension whose
        // member is one of memberIds.
        sql.append("where exists (select fid from t_eb_memberquote where t_eb_memberquoteentry.fquoteid = fid and fmodelid = ?", modelId);
        sql.append(" and fdimensionid = ?", dimensionId);
        sql.append(" and ").appendIn("fmemberid", memberIds.toArray()).append(")");

        // A resource of -1 adds no source-type filter, so entries of every source type are
        // returned.
        if (resource != -1){
            sql.append(" and fsourcetype = ?", resource);
        }
        // A linked set keeps database row order and collapses a source that references several of
        // the members into one id.
        Set<Long> resourceIds = Sets.newLinkedHashSet();
        try(DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)){
            // A null data set yields the empty set rather than an error.
            if(null == ds){
                return resourceIds;
            }
            for (Row row : ds){
                resourceIds.add(row.getLong("fsourceid"));
            }
        }
        return resourceIds;
    }

    /**
     * 按成员筛选引用的资源
     * @param modelId 体系ID
     * @param busModelId 业务模型ID
     * @param resourceIds 资源ID
     * @param variableMap 变量ID与对应成员ID
     * @param members 维度ID与成员ID的组合
     * @return 符合条件的资源ID
     */
    public Set<Long> filterQuote(@NotNull Long modelId, @NotNull Long busModelId, @NotNull Set<Long> resourceIds, Map<Long, Long> variableMap, @NotNull List<Map<Long, Long>> members)
    {
        // Result set; it stays empty and is returned at once when there are no resources or no
        // member combinations to match.
        Set<Long> filterIds = new HashSet<>(resourceIds.size());
        if (resourceIds.isEmpty() || members.isEmpty()) {
            return filterIds;
        }
        SqlBuilder sql = new SqlBuilder();
        // Joins each quote row with its entries for the given resources and keeps only member,
        // variable and attribute-value references; other reference types never reach the loop
        // below.
        sql.append("select t.fid, e.fsourceid, t.fdimensionid, t.fmemberid, t.ftype, e.frange, e.fext from t_eb_memberquote t join t_eb_memberquoteentry e on t.fid  = e.fquoteid where t.fmodelid = ? and ", modelId);
        sql.appendIn("e.fsourceid", resourceIds.toArray());
        sql.append(" and t.ftype in (?, ?, ?)", MemberTypeEnum.MEMBER.getType(), MemberTypeEnum.VARIABLE.getType(), MemberTypeEnum.ATTRIBUTEVALUE.getType());

        // ONLY is the fallback range when frange is blank or cannot be converted, and a reference
        // with range ONLY counts just the member itself.
        int only = RangeEnum.ONLY.getIndex();

        // Built per source id, then per dimension id, holding the concrete member ids that source
        // references once ranges, variables and attribute values are expanded.
        Map<Long, Map<Long, Set<Long>>> resourceMap = Maps.newHashMapWithExpectedSize(resourceIds.size());
        // Maps dimension number to the view id of the business model; members with a range are
        // looked up in that view.
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(busModelId, false);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension orgDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        // Id of the Entity dimension root; any member-type row carrying this id is skipped below,
        // although the source's map has already been created by then.
        Long memberRootId = orgDim.getMember("Entity").getId();
        // varCacheMap remembers each variable loaded by id so repeated rows do not reload it;
        // leadCacheMap is handed to PeriodLeadUtils.get on every offset lookup.
        Map<Long, DynamicObject> varCacheMap = Maps.newLinkedHashMap();
        Map<String, String> leadCacheMap = Maps.newLinkedHashMap();
        int MEMBER_TYPE = MemberTypeEnum.MEMBER.getType();
        int VAR_TYPE = MemberTypeEnum.VARIABLE.getType();
        int PROP_TYPE = MemberTypeEnum.ATTRIBUTEVALUE.getType();
        //维度编码 -> 变量编码!名称 -> 成员编码
        Map<String, Map<String, String>> varValues = new HashMap<>();
        // variableMap is dereferenced here, so it must be non-null; when empty, no variable query
        // runs and varValues stays empty.
        if(!variableMap.isEmpty()) {
            DynamicObjectCollection variables = QueryServiceHelper.query("eb_periodvariable", "id,number,name,dimension.id,dimension.number", new QFilter("id", "in", variableMap.keySet()).toArray());
            for(DynamicObject variable : variables) {
                // The dimension entry is created before the dimension and member checks, so a
                // variable that fails them leaves an empty inner map.
                Map<String, String> varVal = varValues.computeIfAbsent(variable.getString("dimension.number"), f -> new HashMap<>());
                Dimension dimension = modelCache.getDimension(variable.getLong("dimension.id"));
                if(dimension == null) {
                    continue;
                }
                Member member = dimension.getMember(variableMap.get(variable.getLong("id")));
                if(member == null) {
                    continue;
                }
                // The key joins the variable number and name with '!', so number "V1" and name
                // "Cur" give "V1!Cur", mapped to the number of the member chosen for that
                // variable.
                varVal.put(variable.getString("number") + '!' + variable.getString("name"), member.getNumber());
            }
        }
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
        // Includes base views; used only to pick the view of an analyze member.
        Map<String, Long> baseViewMap = modelCache.getViewsByBusModelIncludeBase(busModelId);
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    int type = row.getInteger("ftype");
                    Long dimId = row.getLong("fdimensionid");
                    Long memberId = row.getLong("fmemberid");
                    if (MEMBER_TYPE == type) {
                        // The source entry is created even when the row is later skipped, so such
                        // a source can still appear in resourceMap.
                        Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                        int range;
                        // A blank frange or any conversion error falls back to ONLY instead of
                        // failing the whole query.
                        try {
                            String rangeStr = row.getString("frange");
                            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(rangeStr)) {
                                range = Convert.toInt(rangeStr.trim());
                            } else {
                                range = only;
                            }
                        } catch (Exception ex) {
                            range = only;
                        }
                        if (memberId.compareTo(memberRootId) == 0) {
                            continue;
                        }
                        Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                        // An ONLY reference adds the stored member id as is; any other range is
                        // expanded to a list of members through the model cache.
                        if (range == only) {
                            refMemberSet.add(memberId);
                        } else {
                            Dimension dimension = modelCache.getDimension(dimId);
                            if (dimension == null) {
                                continue;
                            }
                            // The member is resolved within the business model view; if the
                            // dimension or member is missing there, nothing is added for this row.
                            Long viewId = viewIds.get(dimension.getNumber());
                            Member member = dimension.getMember(viewId, memberId);
                            if (member == null) {
                                continue;
                            }

                            // Analyze members use a view derived from the base view map instead of
                            // the business model view.
                            if (member.isAnalyzeMember()) {
                                viewId = modelCache.getAnalyzeMemberViewId(baseViewMap.get(dimension.getNumber()), member);
                            }


                            // Returns the members covered by the range around this member; null
                            // entries are dropped before their ids are added.
                            List<Member> memberRange = modelCache.getMember(dimension.getNumber(), viewId, member.getNumber(), range);
                            refMemberSet.addAll(memberRange.stream().filter(Objects::nonNull).map(BaseCache::getId).collect(Collectors.toSet()));
                        }
                    } else if (VAR_TYPE == type) {
                        Dimension dimension = modelCache.getDimension(dimId);
                        if (dimension == null) {
                            continue;
                        }
                        // A variable that the caller resolved in variableMap adds the resolved
                        // member directly; unresolved variables take the grouptype path in the
                        // else branch.
                        Long _varRefMemberId = variableMap.get(memberId);
                        if (IDUtils.isNotNull(_varRefMemberId)) {
                            Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                            Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                            refMemberSet.add(_varRefMemberId);
                            String extStr = row.getString("fext");
                            // Offsets in fext are applied only when the dimension counts as a
                            // period dimension for PeriodLeadUtils and the resolved member exists.
                            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(extStr) && PeriodLeadUtils.hasPeriodDim(dimension.getNumber())) {
                                Member member = dimension.getMember(_varRefMemberId);
                                if (member == null) {
                                    continue;
                                }
                                String periodNumber = member.getNumber();
                                try {
                                    // fext is JSON whose "offset" value lists offsets separated by
                                    // ';'. Each one that parses is applied to the resolved period
                                    // number, and the member it leads to is added; offsets that do
                                    // not parse or lead nowhere are skipped. A JSON error is
                                    // logged, and the resolved member stays added.
                                    Map<String, String> extMap = JSONUtils.parse(extStr, Map.class);
                                    if (extMap != null) {
                                        String extInfo = extMap.get("offset");
                                        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(extInfo)) {
                                            String[] offsets = extInfo.split(";");
                                            for (String _offset : offsets) {
                                                PeriodLeadUtils.PeriodLead lead = PeriodLeadUtils.parse(_offset);
                                                if (lead == null) {
                                                    continue;
                                                }
                                                String leadNumber = PeriodLeadUtils.get(periodNumber, lead, leadCacheMap);
                                                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(leadNumber)) {
                                                    member = dimension.getMember(leadNumber);
                                                    if (member != null) {
                                                        refMemberSet.add(member.getId());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    log.error("parse-json-error:" + extStr, ex);
                                }
                            }
                        } else {
                            // The variable is loaded once per id and memoized. Only grouptype "2"
                            // is resolved here, by ReportVarUtil with varValues; other group types
                            // add nothing, and a resolution error is logged as a warning without
                            // its stack trace.
                            DynamicObject var = varCacheMap.computeIfAbsent(memberId, f -> BusinessDataServiceHelper.loadSingleFromCache(row.getLong("fmemberid"), "eb_periodvariable", "id,number,offset,grouptype"));
                            if (kd.epm.eb.common.utils.StringUtils.equals("2", var.getString("grouptype"))) {
                                try {
                                    String leadNumber = ReportVarUtil.getRealDimByVar(modelId, var.getString("number"), dimension.getNumber(), varValues);
                                    if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(leadNumber)) {
                                        Member member = dimension.getMember(leadNumber);
                                        if (member != null) {
                                            Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                                            Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                                            refMemberSet.add(member.getId());
                                        }
                                    }
                                } catch (Exception ex) {
                                    log.warn("var-trans-error" + var.getString("number"));
                                }
                            }
                        }

                    } else if (PROP_TYPE == type) {
                        // An attribute-value reference adds every member that the property cache
                        // returns for that value in the dimension.
                        List<Member> propMembers = propCache.getMembersByPropValues(dimId, memberId);
                        Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                        Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                        refMemberSet.addAll(propMembers.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                    }
                }
            }
        }

        // After collection, the BudgetPeriod and Entity dimensions are post-processed: each
        // referenced member is replaced by the members its getAllMembers returns in the business
        // model view.
        List<String> dimensionNumberStringList = Lists.newArrayList(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Entity.getNumber());

        for (Map<Long, Set<Long>> map : resourceMap.values()) {
            for (String dimensionNumberString : dimensionNumberStringList) {
                Dimension currentDimension = modelCache.getDimension(dimensionNumberString);
                if (currentDimension == null) {
                    continue;
                }
                Set<Long> memberIdLongSet = map.get(currentDimension.getId());
                if (memberIdLongSet == null || memberIdLongSet.isEmpty()) {
                    continue;
                }
                Long viewIdLong = viewIds.get(currentDimension.getNumber());
                Set<Long> finalMemberIdLongSet = new HashSet<>(16);
                for (Long memberIdLong : memberIdLongSet) {
                    Member budgetPeriodMember = currentDimension.getMember(viewIdLong, memberIdLong);
                    // Members missing from the view are dropped, so a dimension whose members are
                    // all missing ends with an empty set rather than its original ids.
                    if (budgetPeriodMember == null) {
                        continue;
                    }
                    finalMemberIdLongSet.addAll(budgetPeriodMember.getAllMembers().stream().map(item -> item.getId()).collect(Collectors.toSet()));
                }
                // Replaces the original set in place, so the matching step below sees only the
                // expanded ids for these two dimensions.
                map.put(currentDimension.getId(), finalMemberIdLongSet);
            }
        }
        // Logs the expanded map and the inputs used for matching; both of the first two lines
        // print the same map.
        log.info("ReportSDK-all-finalResourceMap" + JSON.toJSONString(resourceMap));
        log.info("ReportSDK-all-resourceMap" + JSON.toJSONString(resourceMap));
        log.info("ReportSDK-memberMap" + JSON.toJSONString(members));
        log.info("ReportSDK-variableMap" + JSON.toJSONString(variableMap));
        log.info("ReportSDK-varValues" + JSONUtils.toString(varValues));
        // A resource is kept when CollectionUtils.include accepts its dimension map for at least
        // one requested combination; every combination is still tested, and each miss is logged.
        for(Map.Entry<Long, Map<Long, Set<Long>>> entry : resourceMap.entrySet()) {
            Long resourceId = entry.getKey();
            Map<Long, Set<Long>> refMemberMap = entry.getValue();
            for(Map<Long, Long> _member : members) {
                if(CollectionUtils.include(refMemberMap, _member)) {
                    filterIds.add(resourceId);
                } else {
                    log.info("ReportSDK-memberFilter-no-include:" + resourceId);
                    log.info("ReportSDK-resourceMap" + JSON.toJSONString(refMemberMap));
                }
            }
        }
        // Removes the model cache context only after its last use; an exception earlier in the
        // method means this line is never reached.
        ModelCacheContext.remove();
        return filterIds;
    }

    /**
     * 查询按指定资源查询成员引用
     * @param resourceId 资源ID
     * @return Map<维度ID, Map<成员类型, 成员ID>>
     */
    public Map<Long, Map<String, Set<Long>>> queryQuote(@NotNull Long resourceId){
        // A null or empty id gives an immutable empty map without querying.
        if (IDUtils.isNull(resourceId))
            return Collections.emptyMap();


        // Delegates to the collection overload with a one-element list.
        return queryQuote(Collections.singletonList(resourceId));
    }

    /**
     * 查询按指定资源查询成员引用
     * @param resourceIds 资源ID
     * @return
     *      Map<维度ID, Map<成员类型, 成员ID>>
     */
    public Map<Long, Map<String, Set<Long>>> queryQuote(@NotNull Collection<Object> resourceIds){

        // An empty collection gives an immutable empty map, and no IN clause with zero values is
        // built.
        if (resourceIds.isEmpty())
            return Collections.emptyMap();

        Map<Long, Map<String, Set<Long>>> memberIdMap;
        memberIdMap = Maps.newLinkedHashMap();

        SqlBuilder sql = new SqlBuilder();
        // Selects the quote rows linked to any of the sources, so references from different
        // sources are merged into one dimension-to-type map and the source grouping is lost.
        sql.append("select t.fdimensionid, t.fmemberid, ftype from t_eb_memberquote t where exists (select fquoteid from t_eb_memberquoteentry where ")
            .appendIn("fsourceid", resourceIds.toArray())
            .append(" and t.fid = fquoteid)");

        try(DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)){
            if(null == ds){
                return memberIdMap;
            }
            for (Row row : ds){
                // ftype is read as a string and used as the type key; linked maps and sets keep
                // row order.
                Map<String, Set<Long>> memberType = memberIdMap.computeIfAbsent(row.getLong("fdimensionid"), f->Maps.newLinkedHashMap());
                Set<Long> memberIds = memberType.computeIfAbsent(row.getString("ftype"), f->Sets.newLinkedHashSet());
                memberIds.add(row.getLong("fmemberid"));
            }
        }

        return memberIdMap;
    }

    /**
     * 查询按指定资源查询成员引用
     * @param resourceIds 资源ID
     * @return
     *      Map<资源ID，Map<维度ID, Map<成员类型, 成员ID>>>
     */
    public Map<Long, Map<Long, Map<String, Set<Long>>>> queryQuoteWithResourceId(@NotNull Collection<Long> resourceIds){

        if (resourceIds.isEmpty())
            return Collections.emptyMap();

        Map<Long, Map<Long, Map<String, Set<Long>>>> quoteInfo = Maps.newLinkedHashMap();

        SqlBuilder sql = new SqlBuilder();
        // Although written as a left join, the IN filter on fsourceid keeps only quote rows that
        // have a matching entry.
        sql.append("select t.fdimensionid, t.fmemberid, fsourceid, ftype from t_eb_memberquote t left join t_eb_memberquoteentry m on t.fid = m.fquoteid where ")
                .appendIn("fsourceid", resourceIds.toArray());
        try(DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)){
            if(ds == null){
                return quoteInfo;
            }
            for (Row row : ds){
                // Groups by source id, then dimension id, then type string, so each resource's
                // references stay separate.
                Map<Long, Map<String, Set<Long>>> memberIdMap = quoteInfo.computeIfAbsent(row.getLong("fsourceid"), f->Maps.newLinkedHashMap());
                Map<String, Set<Long>> memberType = memberIdMap.computeIfAbsent(row.getLong("fdimensionid"), f->Maps.newLinkedHashMap());
                Set<Long> memberIds = memberType.computeIfAbsent(row.getString("ftype"), f->Sets.newLinkedHashSet());
                memberIds.add(row.getLong("fmemberid"));
            }
        }

        return quoteInfo;
    }

    /**
     *
     * @param templateIdSet 模板ID
     * @return 返回模板以及模板所引用的成员信息
     * Map<模板ID,Map<维度ID,List<Object[]{成员ID,范围,成员类型}>>>
     */
    public Map<Long, Map<Long, List<Object[]>>> queryTemplateQuote(@NotNull Set<Long> templateIdSet) {
        Map<Long, Map<Long, List<Object[]>>> result = Maps.newLinkedHashMap();
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return result;
        }

        // Maps template id to quote id to the set of ranges, because one quote row can be linked
        // to the same template more than once with different ranges.
        Map<Long, Map<Long, Set<Integer>>> sourceQuoteRangeMap = new HashMap<>(16);
        Set<Long> quoteIds = new HashSet<>(16);
        // 1.从关联关系表中根据模板ID找到所有的关联主表的ID
        SqlBuilder sqlBuilder1 = new SqlBuilder();
        sqlBuilder1.append("select fsourceid as sourceId, fquoteid as quoteId, frange as frange from t_eb_memberquoteentry where ");
        sqlBuilder1.appendIn("fsourceid", templateIdSet.toArray());
        try (DataSet ds = DB.queryDataSet("queryTemplateQuoteEntry", BgBaseConstant.epm, sqlBuilder1)) {

            while (ds.hasNext()) {
                Row next = ds.next();

                Long quoteId = next.getLong("quoteId");
                Long sourceId = next.getLong("sourceId");

                String range1 = next.getString("frange");
                int range = RangeEnum.ONLY.getIndex();
                if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(range1)){
                    // A blank frange means ONLY, but a non-numeric value throws
                    // NumberFormatException out of this method, unlike the fallback used in
                    // filterQuote.
                    range = Integer.parseInt(range1.trim());
                }
                Map<Long, Set<Integer>> map = sourceQuoteRangeMap.computeIfAbsent(sourceId, t -> new HashMap<>(16));
                Set<Integer> integers = map.computeIfAbsent(quoteId, t -> new HashSet<>(16));
                integers.add(range);

                quoteIds.add(quoteId);
            }
        }

        // Templates with no entry rows end the method here with an empty result.
        if (CollectionUtils.isEmpty(quoteIds)) {
            return result;
        }

        // 2.从主表中根据主表ID找到所有的维度、成员和类型
        SqlBuilder sqlBuilder2 = new SqlBuilder();
        // Only quote types '0', '1' and '7', compared as strings, are loaded; entries that point
        // to other types find no map below and are skipped.
        sqlBuilder2.append("select fid, fdimensionid as dimensionId, fmemberid as memberId, ftype as memberType from t_eb_memberquote where ftype in ('0','1','7') and ");
        sqlBuilder2.appendIn(" fid ", quoteIds.toArray());


        Map<Long, Map<String, String>> quoteMemberDimMap = new HashMap<>(16);

        try (DataSet ds = DB.queryDataSet("queryTemplateQuote", BgBaseConstant.epm, sqlBuilder2)) {
            while (ds.hasNext()) {
                Row next = ds.next();

                String dimensionId = next.getString("dimensionId");
                String memberId = next.getString("memberId");
                String memberType = next.getString("memberType");

                Long fid=next.getLong("fid");
                Map<String, String> map = new HashMap<>(16);
                map.put("dimensionId",dimensionId);
                map.put("memberId",memberId);
                map.put("memberType",memberType);
                // Keeps the dimension, member and type of each quote row as strings, keyed by
                // quote id, for the assembly step.
                quoteMemberDimMap.put(fid,map);
            }
        }


        // Builds the result: each template gets a map of dimension id to arrays of {member id
        // string, range Integer, type string}, one array per distinct range. A quote linked with
        // two ranges therefore yields two arrays, and a template whose quotes were all filtered
        // out still gets an empty map.
        for (Map.Entry<Long, Map<Long, Set<Integer>>> entry : sourceQuoteRangeMap.entrySet()) {
            Long templateId = entry.getKey();
            Map<Long, Set<Integer>> value = entry.getValue();
            Map<Long, List<Object[]>> dimMems = result.computeIfAbsent(templateId, t -> new HashMap<>(16));
            for (Map.Entry<Long, Set<Integer>> longIntegerEntry : value.entrySet()) {
                Long quoteId = longIntegerEntry.getKey();
                Map<String, String> dimMemMap = quoteMemberDimMap.get(quoteId);
                if(dimMemMap==null){
                    continue;
                }
                String dimensionId = dimMemMap.get("dimensionId");
                String memberId = dimMemMap.get("memberId");
                String memberType = dimMemMap.get("memberType");
                Set<Integer> ranges = longIntegerEntry.getValue();

                for (Integer range : ranges) {
                    // The string dimension id is converted with IDUtils.toLong so results are
                    // keyed by Long.
                    List<Object[]> mems = dimMems.computeIfAbsent(IDUtils.toLong(dimensionId), t -> new LinkedList<>());
                    mems.add(new Object[]{memberId,range,memberType});
                }

            }

        }


        return result;
    }

    /**
     * 清除成员引用
     *
     * @param modelId 体系ID
     * @param dimensionId 维度ID
     * @param memberIds 成员ID，为空时不按成员过滤
     */
    public void clearQuote(@NotNull Long modelId, @NotNull Long dimensionId, Long... memberIds)
    {
        SqlBuilder sql = new SqlBuilder();
        // Deletes only quote rows; entry rows in t_eb_memberquoteentry are not touched by this
        // statement.
        sql.append("delete from ").append("t_eb_memberquote").append(" where fmodelid = ?", modelId);
        sql.append(" and fdimensionid = ?", dimensionId);
        // A null or empty memberIds clears every matching quote row of the dimension instead of
        // selected members.
        if (memberIds != null && memberIds.length > 0) {
            sql.append(" and ").appendIn("fmemberid", memberIds);
        }
        // Only rows whose fstatus is '0' are removed; rows with any other status stay.
        sql.append(" and fstatus = '0'");
        DB.execute(BgBaseConstant.epm, sql);
    }
}
