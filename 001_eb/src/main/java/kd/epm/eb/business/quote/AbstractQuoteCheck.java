/*
 * Holds static tables of reference-check settings and the shared helpers that subclasses use to
 * find and report where dimensions, views, members or rules are referenced. Three maps, filled
 * once by the static initializer, each map a member type code to an ordered list of Object[] rows,
 * and each row's slots are read through the INDEX_* constants. Subclasses implement checkQuote and
 * checkQuoteResult. They can call getChildren first to widen the member ids with leaf members,
 * then call buildMsgInfo to turn the found references into readable text. A per-instance model
 * cache helper is reused as long as calls stay on the same model id.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.compress.utils.Lists;
import org.jetbrains.annotations.NotNull;

/**
 * 成员引用检查基类，用于检查成员是否存在引用，用于删除时判断
 */
public abstract class AbstractQuoteCheck {

    public static final Log log = LogFactory.getLog(AbstractQuoteCheck.class);

    /**
     * Keyed by MemberTypeEnum.getType(). The linked map keeps member types in the order they were
     * first registered, and each list keeps its rows in registration order, so checks that walk
     * the map see entries in the order the static block wrote them.
     */
    private final static Map<Integer, List<Object[]>> register = Maps.newLinkedHashMap();

    /**
     * 成员对象的检查配置
     * */
    protected static Map<Integer, List<Object[]>> getRegister(){
        // Returns the shared map itself, not a copy, so any entry a caller adds is seen by every
        // later check.
        return register;
    }

    /**
     * 成员对象以及扩展表格的检查配置
     * */
    private final static Map<Integer, List<Object[]>> regEb = Maps.newLinkedHashMap();

    /**
     * 成员对象以及扩展表格的检查配置
     * */
    protected static Map<Integer, List<Object[]>> getRegEb(){
        // Holds only the Report rows against t_eb_report columns; they are kept apart from the
        // general member table.
        return regEb;
    }

    /**
     * 维度：成员对象的检查配置
     * */
    private final static Map<Integer, List<Object[]>> regMbg = Maps.newLinkedHashMap();

    // 检查配置参数数组中各项的位置
    protected static final int INDEX_RESOURCE_TYPE = 0;
    protected static final int INDEX_ENTITY_NUMBER = 1;
    protected static final int INDEX_TABLE = 2;
    protected static final int INDEX_MAIN_TABLE = 3;
    /**
     * Slot for a fully qualified implementation class name as a String. It is null for every row
     * added through the shorter register overloads.
     */
    protected static final int INDEX_CLASS = 4;
    protected static final int INDEX_FIELD = 5;
    protected static final int INDEX_PK_FIELD = 6;
    /**
     * Slot for the int passed as checkType. The shorter overloads always store 0; only rows given
     * a custom class here pass 1.
     */
    protected static final int INDEX_CHECK_TYPE = 7;

    /**
     * 维度：成员对象的检查配置
     * */
    protected static Map<Integer,List<Object[]>> getRegMbg(){
        // Like the other getters, hands out the live map, so changes made through it affect all
        // users.
        return regMbg;
    }



    static {
        /**
         * 维度成员或者下级成员被科目引用
         * 科目指标和维度成员是多对多关系
         * */
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Account,
                SysDimensionEnum.Metric.getMemberTreemodel(), "t_eb_accountmetric", "fmetric");

        /**
         * 维度成员或者下级成员被视图引用
         * 表1
         * 这里不需要检查维度，判断这张表即可
         * */
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ViewMember, null, "t_eb_viewmember", "fmemberid,fdimensionid");

        /**
         * 维度成员或者下级成员被视图浏览引用
         * 表2 维度成员和视图是多对多
         * 这里不需要判断维度，判断这张表就可以 省去从成员判断他是哪个维度的
         * */
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.DimView, null,"t_eb_viewmember", "fmemberid", "fviewid");

        /**
         * 维度被用户自定义属性引用
         * 这里不需要检查维度，判断这张表即可
         * */
        register(getRegMbg(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.CustomProperty , "epm_dimension", "t_eb_customproperty", "fdimensionid");

        // Dimension-level rows pass a null entity number, so the reference is identified by the
        // table and column alone, with no member tree model.
        register(getRegMbg(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.DimView , null, "t_eb_dimensionview", "fdimensionid");

        // A dimension used in a business model is found through the dimension column of the view
        // entry table.
        register(getRegMbg(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.BusinessModel , null, "t_eb_viewentry", "fdimensionid");

        /**
         * 维度下的视图被维度浏览引用
         * 多对多
         * 维度下的视图与视图是1:n
         * */
        register(getRegMbg(), MemberTypeEnum.VIEW, MemberQuoteResourceEnum.DimView , null, "t_eb_dimensionview", "fparentid");

        // Same table as the dimension row above, but matched on the view column, so deleting a
        // view is checked separately from deleting its dimension.
        register(getRegMbg(), MemberTypeEnum.VIEW, MemberQuoteResourceEnum.BusinessModel , null, "t_eb_viewentry", "fviewid");

        /**
         * 维度成员或者下级成员被任务单-保存状态引用
         * 多对多
         * */
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.TaskList, SysDimensionEnum.Entity.getMemberTreemodel(), "t_eb_tasksave",
                "forgid", "ftasklistid");

        /**
         * 维度视图被任务单（冻结，发布状态）引用
         * */
        register(getRegMbg(), MemberTypeEnum.VIEW, MemberQuoteResourceEnum.TaskList, null, "t_eb_tasklist", "forgview");

        /**
         * 维度视图被任务冻结单过程使用
         * */
        register(getRegMbg(), MemberTypeEnum.VIEW, MemberQuoteResourceEnum.TaskRelease, null, "t_eb_taskprocess", "forgviewid");

        // A view used by a report scheme is matched through that table's org view column.
        register(getRegMbg(), MemberTypeEnum.VIEW, MemberQuoteResourceEnum.RptScheme, null, "t_eb_rptscheme", "forgviewid");

        /**
         * 维度成员或者下级成员被报表方案引用
         * */
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RptScheme, SysDimensionEnum.Entity.getMemberTreemodel(), "t_eb_templateorg",
                "forgid", "fschemeid");

        /**
         * 维度成员或者下级成员被多维方案引用
         * */
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.SchemeAssign, SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "t_eb_schemeassign", "fyearid");
        // One table can hold several dimensions in different columns, so each column gets its own
        // row with the matching tree model: year, data type and version here.
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.SchemeAssign, SysDimensionEnum.DataType.getMemberTreemodel(), "t_eb_schemeassign", "fdatatypeid");
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.SchemeAssign, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_schemeassign", "fversionid");


        /***
         * 维度成员被报表过程引用之后不能删除
         *
         */
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_reportprocess","fversion");

        //Report entity 单独处理
        register(getRegEb(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Entity.getMemberTreemodel(), "t_eb_report","fentityid");
        // These Report rows go into regEb rather than regMbg, one row for each t_eb_report column
        // that stores a member of a different dimension.
        register(getRegEb(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Year.getMemberTreemodel(), "t_eb_report","ffyid");
        register(getRegEb(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Period.getMemberTreemodel(), "t_eb_report","fperiodid");
        register(getRegEb(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Currency.getMemberTreemodel(), "t_eb_report","fcurrencyid");
        register(getRegEb(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Scenario.getMemberTreemodel(), "t_eb_report","fsceneid");

        /**
         * 维度成员或者下级成员被报表币种转换方案引用
         * */
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Convert, SysDimensionEnum.Currency.getMemberTreemodel(), "t_eb_currencyconvertschem", "fcurrencyraw");

        /**
         * 维度成员或者下级成员被报表币种转换方案引用
         * */
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Convert, SysDimensionEnum.Currency.getMemberTreemodel(), "t_eb_currencyconvertschem", "fcurrencyrate");


        /***
         *  滚动配置使用维度成员
         *
         */
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RollInit, SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "t_eb_rollconfig", "fstartdate");
        // The rolling config table stores version members in three columns, so Version appears
        // three times, once per column.
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RollInit, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_rollconfig","frollversion");
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RollInit, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_rollconfig", "factversion");
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RollInit, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_rollconfig", "fversion");
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RollInit, SysDimensionEnum.DataType.getMemberTreemodel(), "t_eb_rollconfig", "fdatatype");

        /**
         * 维度被集成引用
         * */
        register(getRegMbg(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.Integration_Mapping, null, "t_eb_integration_map", "fdimtarget");

        register(getRegMbg(), MemberTypeEnum.VIEW, MemberQuoteResourceEnum.Integration_Mapping, null, "t_eb_integration_map", "fdimview");

        /**
         * 维度成员或者下级成员被接收参数引用
         * */
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ReceiveParam, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_receiveparameter", "fversionid");

        /**
         * 维度成员或者下级成员被版本控制引用
         * */
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlVersion, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_controlversion", "fversion");
        // From here on, rows go into register instead of regMbg; each row names the single column
        // to check for its dimension.
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlVersion, SysDimensionEnum.DataType.getMemberTreemodel(), "t_eb_controlversion", "fdatatype");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlVersion, SysDimensionEnum.AuditTrail.getMemberTreemodel(), "t_eb_controlversion", "faudittrail");

        /**
         * 维度成员或者下级成员被控制规则引用
         * */
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlRule, SysDimensionEnum.Metric.getMemberTreemodel(), "t_eb_dimmaterulebill", null, "fmetricfield", "fdetailid" );

        /**
         * 维度成员或者下级成员被控制对象 - 科目引用
         * */
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, SysDimensionEnum.Account.getMemberTreemodel(), "t_eb_controlruleaccount", "faccountid");

        /**
         * 维度成员或者下级成员被控制对象 - 用户自定义维度引用
         * */
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, "epm_userdefinedmembertree", "t_eb_controlruledefineds", "fuserdefinedid1");
        // The user-defined dimension columns 1 to 7 are registered one by one, all against the
        // same entity number.
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, "epm_userdefinedmembertree", "t_eb_controlruledefineds", "fuserdefinedid2");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, "epm_userdefinedmembertree", "t_eb_controlruledefineds", "fuserdefinedid3");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, "epm_userdefinedmembertree", "t_eb_controlruledefineds", "fuserdefinedid4");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, "epm_userdefinedmembertree", "t_eb_controlruledefineds", "fuserdefinedid5");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, "epm_userdefinedmembertree", "t_eb_controlruledefineds", "fuserdefinedid6");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, "epm_userdefinedmembertree", "t_eb_controlruledefineds", "fuserdefinedid7");

        /**
         * 维度成员或者下级成员被控制映射引用
         * */
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlMapping, null, "t_eb_membermapping", "fdimmemberid");

        // The RULE member type has just this one row in the static block, matching rule ids in the
        // rule execution case table.
        register(getRegister(), MemberTypeEnum.RULE, MemberQuoteResourceEnum.RuleCase, null, "t_eb_ruleexeccase_rule", "fruleid");
        /**
         * 维度成员或者下级成员被控制记录引用
         * */
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.BGCONTROLRECORD, SysDimensionEnum.Entity.getMemberTreemodel(), "", "forgunitid");
        // These control-record rows share one resource type and differ only in the column and
        // dimension tree model they check.
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.BGCONTROLRECORD, SysDimensionEnum.Account.getMemberTreemodel(), "", "faccountid");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.BGCONTROLRECORD, SysDimensionEnum.Year.getMemberTreemodel(), "", "fyearid");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.BGCONTROLRECORD, SysDimensionEnum.Period.getMemberTreemodel(), "", "fperiodid");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.BGCONTROLRECORD, SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "", "fbgperiodid");
        /**
         * 维度成员或者下级成员被使用在集成回写收件人中。
         */
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RECIPIENT_MAPPING, SysDimensionEnum.Entity.getMemberTreemodel(), "t_eb_recipientmapentry", "forg");

        //预警方案
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.WARNNINGSCHEMA, SysDimensionEnum.Entity.getMemberTreemodel(), "t_eb_warnningentity", "fentity");
        //预警目标类型
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.WARNNINGTARGT, null, "t_eb_warnningtargetentity", null, "kd.epm.eb.business.quote.impl.WarnningTargetQuoteCheckImpl","fmember", null, 0);
        // 子系统管控策略删除维度成员
        register(getRegMbg(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.MAINSUBMODEL_BASE, null, "t_eb_mainsubmodel", null,
                "kd.epm.eb.business.quote.impl.MainSubModelBaseQuoteCheckImpl", "fcontroltype", null, 1);
        // This Template row names ReportQuoteCheckImpl. getQuoteTypeMsg looks for exactly this
        // resource and class pair and then switches to the report-instance message.
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Template, null, "t_eb_template", "",
                "kd.epm.eb.business.quote.impl.ReportQuoteCheckImpl","", null, 1);
        register(getRegMbg(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.MAINSUBMODEL_BASE, null, "t_eb_mainsubmodel", null,
                "kd.epm.eb.business.quote.impl.MainSubModelBaseQuoteCheckImpl", "fcontroltype", null, 1);
    }


    /**
     * Builds one config row and appends it to the list for the member type, creating the list on
     * first use. The array order must match the INDEX_* constants, because readers pick values by
     * position. Example: Template plus ReportQuoteCheckImpl ends up with the class at slot 4 and
     * checkType 1 at slot 7.
     */
    protected static void register(@NotNull Map<Integer, List<Object[]>> register, @NotNull MemberTypeEnum memberType, @NotNull MemberQuoteResourceEnum resource,
                                   String entityNumber, @NotNull String table, String mainTable, String customClass, @NotNull String field, String pkField, int checkType) {
        List<Object[]> params = register.computeIfAbsent(memberType.getType(), f -> Lists.newArrayList());
        params.add(new Object[]{resource, entityNumber, table, mainTable, customClass, field, pkField, checkType});
    }

    protected static void register(@NotNull Map<Integer, List<Object[]>> register, @NotNull MemberTypeEnum memberType, @NotNull MemberQuoteResourceEnum resource,
                                   String entityNumber, @NotNull String table, String mainTable, @NotNull String field, String pkField) {
        // Overload for a row with a main table and a key column; it adds no custom class and
        // passes checkType 0.
        register(register, memberType, resource, entityNumber, table, mainTable, null, field, pkField, 0);
    }

    protected static void register(@NotNull Map<Integer, List<Object[]>> register, @NotNull MemberTypeEnum memberType, @NotNull MemberQuoteResourceEnum resource,
                                   String entityNumber, @NotNull String table, @NotNull String field) {
        // Shortest overload: only a table and a column, with main table, class and key column left
        // null and checkType 0.
        register(register, memberType, resource, entityNumber, table, null, null, field, null, 0);
    }

    protected static void register(@NotNull Map<Integer, List<Object[]>> register, @NotNull MemberTypeEnum memberType, @NotNull MemberQuoteResourceEnum resource,
                                   String entityNumber, @NotNull String table, @NotNull String field, @NotNull String pkField) {
        // Overload for many-to-many link tables, where pkField names the column holding the
        // referencing record's id, such as fviewid or ftasklistid.
        register(register, memberType, resource, entityNumber, table, null, null, field, pkField, 0);
    }

    /**
     * Per-instance cache of the last model helper used. It is replaced whenever a call asks for a
     * different model id.
     */
    private IModelCacheHelper modelCache = null;
    protected IModelCacheHelper getModelCache(@NotNull Long modelId) {
        // Reloads on first use or when the cached model id differs. Example: cached model 10 and a
        // call for 11 gives getOrCreate(11); a following call for 11 reuses it.
        if (modelCache == null || modelCache.getModelobj().getId().compareTo(modelId) != 0) {
            modelCache = ModelCacheContext.getOrCreate(modelId);
        }

        return modelCache;
    }

    /**
     * Subclasses supply the actual lookup; this base class only registers settings and offers the
     * helpers below.
     */
    public abstract Set<Long> checkQuote(@NotNull CheckQuote checkQuote);

    public abstract QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote);

    /**
     * Hook used by buildQuoteInfo for entities that have a number property. It delegates to
     * loadMap, so a subclass can override how referencing records are loaded.
     */
    protected DynamicObjectCollection loadResourceMap(String entityNumber, Set<Long> resourceIds) {
        return loadMap(entityNumber, resourceIds);
    }

    protected  DynamicObjectCollection loadMap(@NotNull String entityNumber, Set<Long> ids) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Asks for name only when the entity's metadata declares it, so the query never requests a
        // field the entity lacks.
        if (dataEntityType.getProperty("name") != null){
            return loadMap(entityNumber, "id, number,name", ids);
        }else{
            return loadMap(entityNumber, "id, number", ids);
        }
    }

    protected DynamicObjectCollection loadMap(@NotNull String entityNumber, @NotNull String fields, Set<Long> ids) {
        // Null or empty ids return an empty collection without querying, which saves a database
        // call and avoids an empty "in" filter.
        if (ids == null || ids.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(entityNumber, fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * memberIds maps each referencing id to a member id. resourceMap maps either of those ids to
     * resource type codes and their referencing record ids. An unknown member type code throws
     * IllegalStateException, and a null template appends nothing.
     */
    protected void buildMsgInfo(CheckQuote checkQuote, Object[] checkParam, StringBuilder builder, int memberType, Map<Long, Long> memberIds, Map<Long, Map<Integer, Set<Long>>> resourceMap) {
        MemberTypeEnum memberTypeEnum = MemberTypeEnum.getEnum(memberType);
        if (memberTypeEnum == null) {
            throw new IllegalStateException();
        }
        String baseMsg = getQuoteTypeMsg(checkParam, memberTypeEnum);
        if (baseMsg == null) {
            return;
        }
        // Members are looked up in the cached dimension tree, while dimensions, views and rules
        // are read from the database by their form key.
        if (MemberTypeEnum.MEMBER == memberTypeEnum) {
            buildDimMemberInfo(checkQuote, builder, baseMsg, memberIds, resourceMap);
        } else {
            buildOtherInfo(checkQuote, builder, baseMsg, memberIds, resourceMap, memberTypeEnum);
        }
    }

    private void buildDimMemberInfo(CheckQuote checkQuote, StringBuilder builder, String baseMsg, Map<Long, Long> memberIds, Map<Long, Map<Integer, Set<Long>>> resourceMap) {
        if (memberIds.isEmpty()) {
            return;
        }
        List<String> allMembers = new ArrayList<>(memberIds.size());
        // The dimension comes from the model cache using the check's model and dimension ids. If
        // it is missing, nothing is appended at all.
        Dimension dimension = getModelCache(checkQuote.getModelId()).getDimension(checkQuote.getDimensionId());
        if (dimension == null) {
            return;
        }
        for (Map.Entry<Long, Long> quote : memberIds.entrySet()) {
            Long quoteId = quote.getKey();
            Long memberId = quote.getValue();
            if (dimension == null) {
                continue;
            }
            // Members that the cached dimension cannot resolve are left out of the message without
            // raising an error.
            Member member = dimension.getMember(memberId);
            if (member == null) {
                continue;
            }
            // References are first looked up by the quote id, then by the member id itself.
            // Example: quote 5 to member 7 with no entry for 5 uses the references stored under 7.
            Map<Integer, Set<Long>> resTypeMap = resourceMap.get(quoteId);
            if (resTypeMap == null || resTypeMap.isEmpty()) {
                resTypeMap = resourceMap.get(memberId);
            }
            if (resTypeMap == null || resTypeMap.isEmpty()) {
                continue;
            }
            // The template carries %1 and %2 placeholders. The member label is given as
            // number_name, and the joined reference description is the second value.
            allMembers.add(StringUtils.replace(baseMsg, member.getNumber() + '_' + member.getName(), buildQuoteInfo(checkQuote, resTypeMap)));
        }
        if (!allMembers.isEmpty()) {
            // Output is the dimension name, then the per-member texts joined by ", ", then a
            // trailing comma. Callers that chain several calls get comma-separated segments.
            builder.append(dimension.getName()).append(StringUtils.join(allMembers, ", ")).append(',');
        }
    }

    /**
     * For each resource type, finds the entity behind the enum and loads the referencing records.
     * It renders each type as name_numbers, or as a fixed phrase for some types, and joins the
     * types with "; ". It returns an empty string when nothing could be rendered.
     */
    private String buildQuoteInfo(CheckQuote checkQuote, Map<Integer, Set<Long>> resTypeMap) {
        List<String> allTypes = new ArrayList<>();
        for (Map.Entry<Integer, Set<Long>> type : resTypeMap.entrySet()) {
            MemberQuoteResourceEnum resourceEnum = MemberQuoteResourceEnum.getEnum(type.getKey());
            if (resourceEnum == null) {
                continue;
            }
            String entityNumber = resourceEnum.getEntityNumber();
            if (StringUtils.isEmpty(entityNumber)) {
                // A resource type with no entity number cannot be displayed, so the whole check
                // fails with a business exception that shows the type code.
                throw new KDBizException(ResManager.loadResFormat("维度成员引用检查错误，不明确的引用基础数据来源类别(%1)",
                        "AbstractQuoteCheck_0", "epm-eb-business", new Object[]{resourceEnum.getType()}));
            }
            if(resourceEnum ==MemberQuoteResourceEnum.Template
                    && getModelCache(checkQuote.getModelId()).getModelobj().isModelByEB()){
                // In models flagged by isModelByEB, templates are read from eb_templateentity_bg
                // instead of the enum's entity.
                entityNumber = "eb_templateentity_bg";
            }
            DynamicObjectType doType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (doType.getProperty("number") != null) {
                DynamicObjectCollection resourceMap = loadResourceMap(entityNumber, type.getValue());
                // If none of the records are found, only the resource type's name is listed, so
                // the reference is still reported.
                if (resourceMap.isEmpty()) {
                    allTypes.add(resourceEnum.getName());
                    continue;
                }
                List<String> numbers = new ArrayList<>(resourceMap.size());
                for (DynamicObject resource : resourceMap) {
                    //任务单显示任务单名称
                    if(MemberQuoteResourceEnum.TaskList.getType() == type.getKey()){
                        // Task lists show their names. That depends on loadMap having selected
                        // name, which it does only when the entity declares a name property.
                        numbers.add(resource.getString("name"));
                    }else{
                        numbers.add(resource.getString("number"));
                    }
                }
                //子系统管控策略显示子体系名称，而非“子系统管控策略”
                if(MemberQuoteResourceEnum.MAINSUBMODEL_BASE.getType() == type.getKey()){
                    // Strategy references are reported as a localized phrase that embeds the
                    // loaded numbers, rather than the type name followed by numbers.
                    allTypes.add(ResManager.loadResFormat("子体系【%1】的管控策略", "MainSubModel_001", "epm-eb-business", StringUtils.join(numbers, ',')));
                } else{
                    allTypes.add(resourceEnum.getName() + '_' + StringUtils.join(numbers, ','));
                }
            } else if (doType.getProperty("code") != null) {
                DynamicObjectCollection resourceMap;
                if (doType.getProperty("name") != null) {
                    // Entities keyed by code instead of number get code, plus name when present,
                    // so task lists can still show names.
                    resourceMap = loadMap(entityNumber, "id, code,name", type.getValue());
                } else {
                    resourceMap = loadMap(entityNumber, "id, code", type.getValue());
                }
                if (resourceMap.isEmpty()) {
                    // Unlike the number branch, a code entity with no matching records is left out
                    // of the description entirely.
                    continue;
                }
                List<String> numbers = new ArrayList<>(resourceMap.size());
                for (DynamicObject resource : resourceMap) {
                    //对于任务单，用名称
                    if(MemberQuoteResourceEnum.TaskList.getType() == type.getKey()){
                        numbers.add(resource.getString("name"));
                    }else{
                        numbers.add(resource.getString("code"));
                    }
                }
                allTypes.add(resourceEnum.getName() + '_' + StringUtils.join(numbers, ','));
            } else {
                // With neither number nor code on the entity, the reference is reported against
                // the current model, formatted as type{label:modelName-modelNumber}.
                Model model = getModelCache(checkQuote.getModelId()).getModelobj();
                String modelMsg = ResManager.loadKDString("体系", "BasedataEnum_3", "epm-eb-business");
                allTypes.add(resourceEnum.getName() + '{' + modelMsg + ':'  + model.getName() + '-' + model.getNumber() + '}');
            }
        }
        if (!allTypes.isEmpty()) {
            return StringUtils.join(allTypes, "; ");
        }
        return "";
    }

    /**
     * Same flow as buildDimMemberInfo, but labels come from a database query by form key, and no
     * dimension name is put in front of the output.
     */
    private void buildOtherInfo(CheckQuote checkQuote, StringBuilder builder, String baseMsg, Map<Long, Long> memberIds, Map<Long, Map<Integer, Set<Long>>> resourceMap, MemberTypeEnum memberType) {
        if (memberIds.isEmpty()) {
            return;
        }
        List<String> allMembers = new ArrayList<>(memberIds.size());
        // Member ids are copied into a set first, so an id that several quotes point to is queried
        // only once.
        Map<Long, Map<String, Object>> objects = getObjectInfo(memberType, new HashSet<>(memberIds.values()));
        for (Map.Entry<Long, Long> quote : memberIds.entrySet()) {
            Long quoteId = quote.getKey();
            Long memberId = quote.getValue();
            Map<String, Object> _object = objects.get(memberId);
            if (_object == null) {
                continue;
            }
            Map<Integer, Set<Long>> resTypeMap = resourceMap.get(quoteId);
            if (resTypeMap == null || resTypeMap.isEmpty()) {
                resTypeMap = resourceMap.get(memberId);
            }
            if (resTypeMap == null || resTypeMap.isEmpty()) {
                continue;
            }
            // Uses the queried number and name as the label. A row missing from the query was
            // already skipped above.
            allMembers.add(StringUtils.replace(baseMsg, (String) _object.get("number") + '_' + _object.get("name"), buildQuoteInfo(checkQuote, resTypeMap)));
        }
        if (!allMembers.isEmpty()) {
            builder.append(StringUtils.join(allMembers, ", ")).append(',');
        }
    }

    /**
     * Queries id, number and name for the given ids from the member type's form and returns them
     * keyed by id. The algo key is "query" plus the enum name, and try-with-resources closes the
     * DataSet.
     */
    private Map<Long, Map<String, Object>> getObjectInfo(MemberTypeEnum memberType, Set<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Map<String, Object>> objects = Maps.newHashMapWithExpectedSize(memberIds.size());
        if (memberType == null) {
            throw new IllegalStateException();
        }
        String entityNumber = memberType.getFormKey();
        // Example: the VIEW type gives the algo key "queryVIEW".
        String algoKey = "query" + memberType.name();
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey,entityNumber, "id, number, name", new QFilter[]{new QFilter("id", "in", memberIds)}, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    Map<String, Object> object = new HashMap<>();
                    object.put("id", row.getLong("id"));
                    object.put("number", row.getString("number"));
                    object.put("name", row.getString("name"));
                    objects.put(row.getLong("id"), object);
                }
            }
        }
        return objects;
    }

    /**
     * Picks the message template. Members get the member-or-child phrase, or a report-instance
     * variant for the Template row with ReportQuoteCheckImpl. Every other type gets its enum name
     * followed by the generic referenced-by phrase.
     */
    private String getQuoteTypeMsg(Object[] checkParam, MemberTypeEnum memberTypeEnum) {
        if (memberTypeEnum == null) {
            throw new IllegalStateException();
        }
        String msg;
        if (MemberTypeEnum.MEMBER == memberTypeEnum) {
            msg = ResManager.loadKDString("成员(%1)或者下级成员被(%2)引用",
                    "QuoteCheck_0", "epm-eb-business");
            // The class comparison reads the INDEX_CLASS slot, so rows registered without a class
            // never get the report-instance wording.
            if (checkParam != null && checkParam[INDEX_RESOURCE_TYPE] == MemberQuoteResourceEnum.Template
                    && StringUtils.equals((String)checkParam[INDEX_CLASS],"kd.epm.eb.business.quote.impl.ReportQuoteCheckImpl")) {
                msg = ResManager.loadKDString("成员(%1)或者下级成员被(%2)关联生成的报表实例引用",
                        "QuoteCheck_9", "epm-eb-business");
            }
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(memberTypeEnum.getName()).append(ResManager.loadResFormat("(%1)被(%2)引用",
                    "QuoteCheck_7", "epm-eb-business"));
            msg = sb.toString();
        }

        return msg;
    }

    /**
     * 下级成员检查
     * */
    protected void getChildren(@NotNull CheckQuote checkQuote) {
        // Removes null and 0 from the caller's own member id set before anything else. This runs
        // even when the method then returns early, so the caller always sees the cleaned set.
        checkQuote.getMemberIds().remove(null);
        checkQuote.getMemberIds().remove(0L);
        // Expansion happens only for member checks that ask for children and still have ids left
        // after cleaning.
        if (checkQuote.getMemberIds().isEmpty() || !checkQuote.isCheckChild()) {
            return;
        }
        if (checkQuote.getMemberTypeEnum() != MemberTypeEnum.MEMBER) {
            return;
        }

        // isInitChild guards the expansion so it runs once per CheckQuote, even if several checks
        // call this method.
        if(!checkQuote.isInitChild()){
            IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
            // This local helper hides the modelCache field. A missing model or dimension fails
            // with a business exception that shows the bad id.
            if (modelCache == null || modelCache.getModelobj() == null) {
                throw new KDBizException(ResManager.loadResFormat("维度成员引用检查失败，错误的体系Id(%1)",
                        "QuoteCheck_2", "epm-eb-business", checkQuote.getModelId()));
            }
            Dimension dimension = modelCache.getDimension(checkQuote.getDimensionId());
            if (dimension == null) {
                throw new KDBizException(ResManager.loadResFormat("维度成员引用检查失败，错误的维度Id(%1)",
                        "QuoteCheck_3", "epm-eb-business", checkQuote.getDimensionId()));
            }

            View view = null;
            if(IDUtils.isNotNull(checkQuote.getViewId())) {
                view = dimension.getView(checkQuote.getViewId());
            }

            // A view id that resolves to a view takes leaf members from that view's tree.
            // Otherwise leaf members come from the whole dimension, so the result can differ for
            // the same member ids.
            List<Member> members = (view != null ? view.getLeafMembers(checkQuote.getMemberIds()) : dimension.getLeafMembers(checkQuote.getMemberIds()));
            if (members != null && !members.isEmpty()) {

                Set<Long> _memberIds =  Sets.newLinkedHashSet();

                members.forEach(_member->  _memberIds.add(_member.getId()));

                // The original ids are copied before the leaves are added to the same set.
                // Example: ids {100} with leaves {101,102} give oldMemberIds {100} and memberIds
                // {100,101,102}.
                checkQuote.setOldMemberIds(new LinkedHashSet<>(checkQuote.getMemberIds()));
                Set<Long> tmpIds = checkQuote.getMemberIds();
                tmpIds.addAll(_memberIds);
            }
            // Set even when no leaf members were found, so later calls on this CheckQuote skip the
            // cache lookup.
            checkQuote.setInitChild(true);
        }

    }

    /**
     * Maps a check table name to the column that holds its view id. The only entry is
     * t_eb_tasksave to forgviewid.
     */
    public static final Map<String, String> TABLE_VIEW;
    public static final int MAX_RESULT_SIZE = 5000;

    static {
        // This static block comes after the registration block in the source, so it runs second. A
        // Hashtable refuses null keys and values, so later puts must supply both.
        TABLE_VIEW = new Hashtable<>();

        TABLE_VIEW.put("t_eb_tasksave", "forgviewid");
    }


}
