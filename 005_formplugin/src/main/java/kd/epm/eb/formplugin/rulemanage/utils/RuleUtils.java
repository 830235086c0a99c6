package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleErrorPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import java.util.Collection;
import java.util.HashMap;
import kd.bos.bill.OperationStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.EnumUtils;
import org.apache.commons.lang3.tuple.Pair;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.LeafFeature;
import java.math.BigInteger;
import java.util.Objects;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import com.google.common.collect.Maps;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CollUtils;
import com.google.common.collect.Sets;
import kd.bos.context.RequestContext;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.MutexPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.orm.EbExecutecase;
import kd.epm.eb.common.orm.EbExecutecaseRule;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import org.apache.commons.collections.ListUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import java.util.HashSet;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import java.util.Arrays;
import java.util.Collections;
import kd.bos.entity.EntityMetadataCache;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleSaveUtils;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.pojo.DynamicAlertException;
import kd.epm.eb.common.utils.base.AssertUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.apache.commons.lang3.BooleanUtils;
import com.fasterxml.jackson.databind.JsonNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import java.util.stream.Stream;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.rule.edit.FuzzyMatchingPojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;

/**
 * Static helpers for validating, cloning, fetching and deleting rule definitions
 * used by the rule management form.
 *
 * 规则工具类
 *
 * Utility class for rule management, including helpers that set the hint text for formula tools
 * and that turn member conditions into formula pojo lists.
 */
public class RuleUtils {

    /**
     * Logger shared by the static methods: fixErrorData logs per-rule and batch failures here, and
     * release logs the ids of the partner rules it deletes.
     */
    private static final Log log = LogFactory.getLog(RuleUtils.class);

    /**
     * 自增id得页面缓存key
     */
    public static final String epm_rule_auto_increment = "epm_rule_auto_increment";
    /**
     *  modelid
     */
    public static final String modelid = "modelid";

    // parentPage
    public static final String parentpageid = "parentpageid";
    // 互斥页面formid
    public static final String formId = "formId";

    /**
     * 规则互斥锁的cache的key
     */
    public static final String RULE_MUTEX_KEY_STRING = "RULE_MUTEX_KEY_STRING";

    /**
     * edit
     */
    public static final String SUFFIX_EDIT = ".edit";

    /**
     * 产生引用关系
     * @param modelLong 模型标识
     */
    public static void createMemberReference(Long modelLong) {
        // 获取模型下所有的规则
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid"})
                .whereEqual("fmodel", modelLong)
                .toRowList();
        // A model without rules has no references to rebuild, so nothing is saved.
        if(CollectionUtils.isEmpty(ebBizrulesetList)) {
            return;
        }
        // 遍历
        for(EbBizruleset ebBizruleset : ebBizrulesetList){
            /**
             * run 出现异常就不做任何事件 继续执行
             */
            LambdaUtils.run(() -> {
                // 构建规则
                List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ebBizruleset.getIdLong()));
                // Each rule is reloaded on its own inside LambdaUtils.run with an error handler
                // that does nothing. A rule that fails to load, convert or save is skipped
                // silently, and the loop goes on with the remaining rules.
                if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
                    return;
                }
                List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(ruleManageRowPojoList);
                // getMemberQuoteDaoList returns scope and formula references together. An empty
                // result means the rule points at no member that resolves, so there is nothing to
                // save for it.
                if(CollectionUtils.isEmpty(memberQuoteDaoList)){
                    return;
                }
                // 产生引用
                QuoteSave.get().save(memberQuoteDaoList);
            }, throwable -> LambdaUtils.doNothing());
        }
    }

    /**
     * 获取所有存在异常的规则
     * @param ebBizrulesetMap 所有的业务规则
     * @param ebBizruleformulaaccList 所有的规则公式
     * @return 所有异常的规则
     */
    public static Map<String, RuleErrorPojo> getRuleErrorPojoMap(Map<String, EbBizruleset> ebBizrulesetMap, List<EbBizruleformulaacc> ebBizruleformulaaccList) {
        // Returns null, not an empty map, when no rules are given; getTipNotificationStringList
        // treats null and empty the same way, so the caller shows no alert.
        if(MapUtils.isEmpty(ebBizrulesetMap)) {
            return null;
        }

        // 构建返回对象
        Map<String, RuleErrorPojo> ruleErrorPojoMap = new LinkedHashMap<>(16);

        // 取第一个规则
        EbBizruleset firstEbBizruleset = ebBizrulesetMap.values().iterator().next();
        // 获取模型标识
        Long modelLong = firstEbBizruleset.getModelLong();
        // All rules are taken to belong to one model, read from whichever rule the map yields
        // first. If that rule has no model id, the whole check returns null and no errors are
        // reported.
        if(modelLong == null) {
            return null;
        }
        // 获取模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelLong, true);
        // First pass, over each rule's use scope. A RuleErrorPojo is created by computeIfAbsent
        // only when that rule's first missing dimension or member is found. Rules without problems
        // never appear in the result, and a rule with several problems gets a single entry whose
        // lists grow.
        for(Map.Entry<String,EbBizruleset> entry : ebBizrulesetMap.entrySet()) {
            // 获取规则id
            String ruleIdString = entry.getKey();
            // The map key is the rule id as a string; the same key is rebuilt from the formula
            // rows in the second pass so both passes add to one entry per rule.
            EbBizruleset ebBizruleset = entry.getValue();
            // 维度及维度成员为空
            if(StringUtils.isBlank(ebBizruleset.getUsescopeString())) {
                continue;
            }
            // The use scope is stored as a JSON array of FormulaCondition, one entry per
            // dimension, each holding the members selected for that dimension.
            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ebBizruleset.getUsescopeString(), new TypeReference<List<FormulaCondition>>() {
            });
            for(FormulaCondition formulaCondition : formulaConditionList) {
                // 校验维度是否存在
                Dimension dimension = modelCache.getDimension(formulaCondition.getDimensionNumber());
                if(dimension == null) {
                    // A dimension that the model cache no longer has is recorded with the id and
                    // number stored in the condition, so the message can still name it. Its
                    // members are not looked at, since they cannot be resolved without the
                    // dimension.
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k->new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    // The dimension list starts null and is created on first use, so rules with
                    // only member errors keep a null dimension list.
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new LinkedList<>();
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionIdLong(formulaCondition.getDimension());
                    dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                    dimensionPojoList.add(dimensionPojo);
                } else {
                    List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                    // A dimension that exists but has no selected members has nothing else to
                    // check here.
                    if(CollectionUtils.isEmpty(memberConditionList)){
                        continue;
                    }
                    // 校验维度成员是否存在
                    for(MemberCondition memberCondition : memberConditionList){
                        // 维度成员是属性或模板变量，跳过
                        if(memberCondition.isProp() || TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(),dimension.getNumber())){
                            continue;
                        }
                        // Only plain member numbers reach this lookup, because property conditions
                        // and template variables were skipped just above. A number the dimension
                        // no longer knows becomes a MemberPojo whose DimensionPojo carries the
                        // dimension number, shown later as dimension->member.
                        Member member = dimension.getMember(memberCondition.getNumber());
                        if(member == null) {
                            RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k->new RuleErrorPojo());
                            ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                            ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                            List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                            if(memberPojoList == null) {
                                memberPojoList = new LinkedList<>();
                                ruleErrorPojo.setMemberPojoList(memberPojoList);
                            }
                            DimensionPojo dimensionPojo = new DimensionPojo();
                            dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                            MemberPojo memberPojo = new MemberPojo();
                            // The member id is converted with ObjUtils.getLong because the
                            // condition stores it in its own type; only the number is needed for
                            // the message.
                            memberPojo.setMemberIdLong(ObjUtils.getLong(memberCondition.getId()));
                            memberPojo.setDimensionPojo(dimensionPojo);
                            memberPojo.setMemberNumberString(memberCondition.getNumber());
                            memberPojoList.add(memberPojo);
                        }
                    }
                }
            }
        }

        // Second pass, over the fixed-dimension JSON of every formula member row. Each row's rule
        // is found by turning its rule id into a string, which matches the string keys of the map
        // built by checkExistErrorBoolean with the same model and rule type filter.
        for(EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
            if(StringUtils.isBlank(ebBizruleformulaacc.getDimenstionjsonfixString())) {
                continue;
            }
            // The JSON is parsed with fastjson into FormulaMemberDto; rows with blank JSON or an
            // empty array are skipped.
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(ebBizruleformulaacc.getDimenstionjsonfixString(), FormulaMemberDto.class);
            if(CollectionUtils.isEmpty(formulaMemberDtoList)) {
                continue;
            }
            String ruleIdString = ObjUtils.getString(ebBizruleformulaacc.getRuleidLong());
            EbBizruleset ebBizruleset = ebBizrulesetMap.get(ruleIdString);
            for(FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                // Variables, whether flagged on the DTO or recognised as template variables of the
                // dimension, hold no concrete member and so cannot be missing.
                if(Boolean.TRUE.equals(formulaMemberDto.getVariable()) || TemplateVarCommonUtil.checkIsVar(formulaMemberDto.getNumber(), formulaMemberDto.getDimNumber())) {
                    continue;
                }
                // 校验维度是否存在
                Dimension dimension = modelCache.getDimension(formulaMemberDto.getDimNumber());
                if(dimension == null) {
                    // The formula JSON carries only the dimension number, so the DimensionPojo
                    // recorded here has no id, unlike the one recorded in the scope pass.
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k->new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new LinkedList<>();
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionNumberString(formulaMemberDto.getDimNumber());
                    dimensionPojoList.add(dimensionPojo);
                } else {
                    // 校验维度成员是否存在
                    Member member = dimension.getMember(formulaMemberDto.getNumber());
                    if(member == null) {
                        // Recorded as in the scope pass, but the member id comes straight from the
                        // DTO and the dimension number from the cached dimension.
                        RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k->new RuleErrorPojo());
                        ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                        ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                        List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                        if(memberPojoList == null) {
                            memberPojoList = new LinkedList<>();
                            ruleErrorPojo.setMemberPojoList(memberPojoList);
                        }
                        DimensionPojo dimensionPojo = new DimensionPojo();
                        dimensionPojo.setDimensionNumberString(dimension.getNumber());
                        MemberPojo memberPojo = new MemberPojo();
                        memberPojo.setMemberIdLong(formulaMemberDto.getId());
                        memberPojo.setDimensionPojo(dimensionPojo);
                        memberPojo.setMemberNumberString(formulaMemberDto.getNumber());
                        memberPojoList.add(memberPojo);
                    }
                }
            }
        }

        // Optional enrichment: the business model name of each error is read by raw SQL and copied
        // onto it. All of this sits inside LambdaUtils.run, so a failed query leaves the names
        // empty and the error map is still returned.
        LambdaUtils.run(() -> {
            if(MapUtils.isEmpty(ruleErrorPojoMap)){
                return;
            }
            // Only positive ids are queried; null or zero business model ids cannot match a row,
            // and when none remain the enrichment ends without touching the database.
            Set<Long> bizctrlrangeIdLongSet = ruleErrorPojoMap.values().stream()
                    .map(RuleErrorPojo::getBizctrlrangeIdLong)
                    .filter(item -> item != null && item > 0)
                    .collect(Collectors.toSet());
            if(CollectionUtils.isEmpty(bizctrlrangeIdLongSet)){
                return;
            }
            // 模型范围
            Map<String, Map<String, Object>> businessmodelRowMap = DbUtils.getColumnRowMap(
                    "t_eb_businessmodel",
                    DBRoute.of("epm"),
                    StrUtils.format("select fid,fname from t_eb_businessmodel where fid in {}", DbUtils.getInValueString(bizctrlrangeIdLongSet)),
                    null,
                    "fid"
            );
            if(MapUtils.isEmpty(businessmodelRowMap)){
                return;
            }
            // getColumnRowMap keys the rows by the fid column as a string, so each Long id is
            // converted before the lookup. Errors with no business model, or whose row is missing,
            // keep a blank name and their message skips that line.
            for(RuleErrorPojo ruleErrorPojo : ruleErrorPojoMap.values()){
                Long bizctrlrangeIdLong = ruleErrorPojo.getBizctrlrangeIdLong();
                if(bizctrlrangeIdLong == null){
                    continue;
                }
                Map<String, Object> businessmodelMap = businessmodelRowMap.get(ObjUtils.getString(bizctrlrangeIdLong));
                if(MapUtils.isEmpty(businessmodelMap)){
                    continue;
                }
                ruleErrorPojo.setBizctrlrangeNameString(ObjUtils.getString(businessmodelMap.get("fname")));
            }
        });

        // An empty map comes back when every rule checks out; null only comes from the early exits
        // above.
        return ruleErrorPojoMap;
    }

    /**
     * 构建异常提示消息
     * @param ruleErrorPojoMap 所有异常的规则
     * @return 异常提示消息
     */
    public static List<String> getTipNotificationStringList(Map<String, RuleErrorPojo> ruleErrorPojoMap) {
        // Null in, null out; checkExistErrorBoolean then opens no alert.
        if(MapUtils.isEmpty(ruleErrorPojoMap)) {
            return null;
        }
        // 按规则编码排序
        List<RuleErrorPojo> ruleErrorPojoArrayList = new ArrayList<>(ruleErrorPojoMap.values());
        // The list size serves as the sort key for numbers that cannot be parsed. With three
        // errors, a blank rule number sorts with key 3, after a rule whose number ends in 2 and
        // before one ending in 7.
        final int ruleErrorPojoArrayListSizeInt = ruleErrorPojoArrayList.size();
        ruleErrorPojoArrayList = ruleErrorPojoArrayList.stream()
                .sorted(
                        Comparator.comparing(ruleErrorPojo -> {
                            String ruleNumberString = ruleErrorPojo.getRuleNumberString();
                            if(StringUtils.isBlank(ruleNumberString)){
                                return ruleErrorPojoArrayListSizeInt;
                            }
                            // Only the last colon-separated segment is compared. A number such as
                            // "Account:4001:0012" keys on "0012", then on 12 once the zeros are
                            // stripped, so rules sort by their sequence part as numbers rather
                            // than as text.
                            String[] itemNumberStringArray = ruleNumberString.split(":");
                            if(ArrayUtils.isEmpty(itemNumberStringArray)){
                                return ruleErrorPojoArrayListSizeInt;
                            }
                            ruleNumberString = itemNumberStringArray[itemNumberStringArray.length - 1];
                            // 去除前缀0.
                            ruleNumberString = ruleNumberString.replaceAll("^(0+)","");
                            if(!NumberUtils.isCreatable(ruleNumberString)){
                                return ruleErrorPojoArrayListSizeInt;
                            }
                            return NumberUtils.createInteger(ruleNumberString);
                        })
                ).collect(Collectors.toList());
        // Four fixed guidance lines come first, loaded as localized resources, before any per-rule
        // lines; the list therefore always has at least four entries when returned.
        List<String> tipNotificationStringList = new ArrayList<>(16);
        tipNotificationStringList.add(ResManager.loadKDString("下列业务规则有问题，数据修复方案", "RuleManageQueryOp_1", "epm-eb-formplugin", new Object[]{}));
        tipNotificationStringList.add(ResManager.loadKDString("如果不需要对应的规则,在规则列表中删除对应的规则即可", "RuleManageQueryOp_3", "epm-eb-formplugin", new Object[]{}));
        tipNotificationStringList.add(ResManager.loadKDString("如果仍需要对应的规则,则请先创建以下维度或维度成员", "RuleManageQueryOp_2", "epm-eb-formplugin", new Object[]{}));
        tipNotificationStringList.add(ResManager.loadKDString("注：允许下列业务规则以只读方式打开以便截图保存", "RuleManageQueryOp_8", "epm-eb-formplugin", new Object[]{}));
        // For each rule in sorted order: a heading numbered from 1 with the rule number, then the
        // business model name when known, then at most one line listing missing dimensions and at
        // most one listing missing members.
        for(int i = 0;i < ruleErrorPojoArrayListSizeInt;i++) {
            RuleErrorPojo ruleErrorPojo = ruleErrorPojoArrayList.get(i);
            List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
            tipNotificationStringList.add(ResManager.loadResFormat("%1.业务规则:%2", "RuleManageQueryOp_4", "epm-eb-formplugin", i + 1, ruleErrorPojo.getRuleNumberString()));
            if(StringUtils.isNotBlank(ruleErrorPojo.getBizctrlrangeNameString())){
                tipNotificationStringList.add(ruleErrorPojo.getBizctrlrangeNameString());
            }
            if(CollectionUtils.isNotEmpty(dimensionPojoList)) {
                // Dimension numbers are gathered into a set so repeats from the scope and formula
                // passes collapse into one mention; a set gives no fixed order, so the order
                // inside the line may vary.
                String dimensionString = String.join(",",dimensionPojoList.stream().map(DimensionPojo::getDimensionNumberString).collect(Collectors.toSet()));
                tipNotificationStringList.add(ResManager.loadResFormat("维度不存在:%1","RuleManageQueryOp_6","epm-eb-formplugin",dimensionString));
            }
            // 只有维度异常的规则没有成员列表
            List<MemberPojo> withoutVariableMemberPojoList = ruleErrorPojo.getMemberPojoList() == null ? new ArrayList<>() : ruleErrorPojo.getMemberPojoList().stream()
                    .filter(item -> !Boolean.TRUE.equals(item.getVariableBoolean())
                            && !Boolean.TRUE.equals(item.getPropBoolean())
                            && StringUtils.isNotBlank(item.getMemberNumberString()))
                    .collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(withoutVariableMemberPojoList)) {
                // Each missing member is shown as dimension number, "->", member number, for
                // example "Entity->E001", and repeats collapse through a set.
                String memberString = String.join(",",withoutVariableMemberPojoList.stream().map(item -> item.getDimensionPojo().getDimensionNumberString() + "->" + item.getMemberNumberString()).collect(Collectors.toSet()));
                tipNotificationStringList.add(ResManager.loadResFormat("维度成员不存在:%1","RuleManageQueryOp_7","epm-eb-formplugin",memberString));
            }

        }
        return tipNotificationStringList;
    }

    /**
     * 检测是否存在异常的规则，存在则弹出提示
     * @param modelIdLong 模型标识
     * @param formView 表单视图
     * @return 是否存在异常的规则
     */
    public static boolean checkExistErrorBoolean(Long modelIdLong, IFormView formView) {
        // Loads the rules of the model whose rule type is not '1', keyed by id as a string, which
        // is the key getRuleErrorPojoMap uses to find the rule of a formula row.
        Map<String, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fperiodoffset", "fusescope", "fnumber","fbizctrlrangeid", "fmodel"})
                // 主规则
                .whereAppend(new String[]{"fmodel", "= ?", "and", "fruletype<> '1'"})
                // modelId
                .paramNumber(new Number[]{modelIdLong})
                // 执行
                .toStringRowMap("fid");
        // The subquery repeats the same model and rule type filter, so every formula row loaded
        // belongs to a rule in the map above.
        List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class)
                .field(new String[]{"fruleid", "fmemberkey", "fdimenstionjsonfix"})
                .whereAppend(new String[]{"fruleid", "in","(","select","fid","from","t_eb_bizruleset","where","fmodel","= ?", "and", "fruletype", "<> '1')"})
                .paramNumber(new Number[]{modelIdLong})
                .toRowList();

        // 校验公式关联维度及维度成员
        Map<String, RuleErrorPojo> ruleErrorPojoMap = getRuleErrorPojoMap(ebBizrulesetMap, ebBizruleformulaaccList);

        // 构建消息提示
        List<String> tipNotificationStringList = getTipNotificationStringList(ruleErrorPojoMap);

        // 消息提示框
        if(!CollectionUtils.isEmpty(tipNotificationStringList) && formView != null) {
            // 构建提示对象
            DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
            // The alert opens only when there are messages and a view. With a null view the method
            // returns false even if errors exist, so the result means "an alert was shown" rather
            // than "errors exist".
            dynamicAlertPojo.setTitleString(ResManager.loadKDString("维度及维度成员检测结果","RuleManageQueryOp_9","epm-eb-formplugin", new Object[]{}));
            dynamicAlertPojo.setMessageString(String.join("\n",tipNotificationStringList));
            dynamicAlertPojo.setOperationTypeString("know");
            // 提示
            DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
            // The alert's "know" operation type gives it a single acknowledge action; the caller
            // learns from true that the user has been told.
            return true;
        }
        return false;
    }


    /**
     * Validates the request, then opens the rule editor form eb_rulemanage5 with the OpenRulePojo
     * serialized as JSON under its class name. Checks run in this order and each failure throws
     * KDBizException: the chosen business model must have a dataset, the Account root must have
     * children, and, except for NEW and PREVIEW, 1 to 50 rules must be selected, with unique
     * numbers, all existing, and either all batch-generated or none.
     */
    public static void openRule(IFormView formView, OpenRulePojo openRulePojo) {
        // scheme 是业务模型?
        // 如果是, 则校验是否有数据集, 如果没有数据集, 提示打开失败
        if (ObjUtils.notNullOrZero(openRulePojo.getBusinessModelIdLong())) {
            // Only runs when a business model id is set; null or zero skips the dataset check
            // entirely.
            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(openRulePojo.getBusinessModelIdLong());
            if (CollectionUtils.isEmpty(dataSetIdLongList)) {
                throw new KDBizException(ResManager.loadKDString("选择的业务模型无数据集。", "RuleManagePlugin2_114", "epm-eb-formplugin"));
            }
        }

        LambdaUtils.run(() -> {
            // Without a model id the account check cannot run and is skipped.
            if (ObjUtils.nullOrZero(openRulePojo.getModelIdLong())) {
                return;
            }
            // The member looked up has the Account dimension's own number, the root of the Account
            // tree; no children under it means the model has no account members. A model without
            // that root member skips the check.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openRulePojo.getModelIdLong());
            // 体系名为Account的科目
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Account.getNumber());
            if (accountMember == null) {
                return;
            }
            List<Member> accountChildrenMemberList = accountMember.getChildren();
            if (CollectionUtils.isEmpty(accountChildrenMemberList)) {
                throw new KDBizException(ResManager.loadKDString("选择的体系无科目成员", "RuleManagePlugin2_116", "epm-eb-formplugin"));
            }
        });


        // NEW and PREVIEW work on no stored rule, so the selection checks below are skipped for
        // them.
        if (!StringUtils.equalsAny(openRulePojo.getTypeString(), OpenRulePojoTypeEnum.NEW.name(), OpenRulePojoTypeEnum.PREVIEW.name())) {

            // 只允许选择1-50条业务规则

            if (CollectionUtils.isEmpty(openRulePojo.getRuleIdLongList())) {
                // Every other open type needs at least one selected rule id.
                throw new KDBizException(ResManager.loadKDString("请选择至少一条业务规则", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
            }
            // More than 50 ids are refused; exactly 50 is still allowed.
            if (openRulePojo.getRuleIdLongList().size() > 50) {
                throw new KDBizException(ResManager.loadKDString("请不要一次选择超过50条规则", "BizRuleGroupListPlugin2_46", "epm-eb-formplugin"));
            }

            // 编码不允许有重复
            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fnumber", "frulebatch")
                    .whereIn("fid", openRulePojo.getRuleIdLongList())
                    .toRowList();
            // Grouping the loaded rows by number finds numbers shared by more than one selected
            // rule; each such number appears once in the message.
            Set<String> moreThanOneRuleNumberStringSet = ebBizrulesetList.stream().collect(Collectors.groupingBy(item -> item.getNumberString()))
                    .entrySet().stream().filter(item -> item.getValue().size() > 1)
                    .map(item -> item.getKey()).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(moreThanOneRuleNumberStringSet)) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的规则不止一个", "RuleManagePlugin3_35", "epm-eb-formplugin", StrUtils.join(",", moreThanOneRuleNumberStringSet)));
            }
            // 规则都存在
            Set<Long> existRuleIdLongSet = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
            // CollectionUtils.subtract leaves the requested ids that have no row. Requesting 1, 2
            // and 3 when only 1 and 3 exist reports 2.
            Collection<Long> subtractCollection = CollectionUtils.subtract(openRulePojo.getRuleIdLongList(), existRuleIdLongSet);
            if (CollectionUtils.isNotEmpty(subtractCollection)) {
                throw new KDBizException(ResManager.loadResFormat("ID为%1的业务规则不存在", "RuleManagePlugin3_9", "epm-eb-formplugin", StrUtils.join(",", subtractCollection)));
            }
            // 批量生成的规则请单独打开
            LambdaUtils.run(() -> {
                // Rules with a non-zero rule batch id are batch-generated. A selection mixing them
                // with ordinary rules is refused; an all-batch selection switches the type to
                // RULE_BATCH, and because this happens before the pojo is serialized below, the
                // editor opens in batch mode.
                Pair<List<EbBizruleset>, List<EbBizruleset>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(ebBizrulesetList, item -> ObjUtils.notNullOrZero(item.getRulebatchLong()));
                List<EbBizruleset> ruleBatchEbBizrulesetList = matchedAndNotMatchedListPair.getLeft();
                if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
                    return;
                }
                // The message lists only the batch-generated numbers, which are the ones that must
                // be opened on their own.
                if (CollectionUtils.isNotEmpty(matchedAndNotMatchedListPair.getRight())) {
                    String messageString = ruleBatchEbBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                    throw new KDBizException(ResManager.loadResFormat("批量生成的规则请单独打开%1", "RuleManagePlugin3_43", "epm-eb-formplugin", messageString));
                }

                openRulePojo.setTypeString(OpenRulePojoTypeEnum.RULE_BATCH.name());
            });
        }


        Map<String, Object> openParameter = new HashMap<>(16);
        // The form to open is fixed; everything that varies travels in the serialized
        // OpenRulePojo.
        openParameter.put("formId", "eb_rulemanage5");
        // 打开规则的一些参数
        openParameter.put(OpenRulePojo.class.getName(), JsonUtils.getJsonString(openRulePojo));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        IFormView parentView = formView.getParentView();
        // The new form's parent page is the caller's parent view, or the empty string when the
        // caller has none.
        showParameter.setParentPageId(parentView == null ? "" : parentView.getPageId());

        // A fresh page id makes each call open a new page instead of reusing an existing one.
        showParameter.setPageId(StrUtils.getSimpleUuidIdString());
        // The form always opens in edit status; read-only and preview behaviour is left to the
        // pojo's type and flags.
        showParameter.setStatus(OperationStatus.EDIT);
        // The show type is looked up by the enum name in the pojo; an unknown or blank name falls
        // back to a main new tab.
        ShowType showType = EnumUtils.getEnum(ShowType.class, openRulePojo.getShowTypeString());
        if (showType == null) {
            // 默认MainNewTabPage
            showType = ShowType.MainNewTabPage;
        }
        showParameter.getOpenStyle().setShowType(showType);
        // The caption is chosen by the first matching case: PREVIEW, then NEW or COPY, then EDIT,
        // then RULE_BATCH, then READ_ONLY or the read-only flag, else the modify caption. An EDIT
        // request that also carries the read-only flag therefore still gets the edit caption.
        LambdaUtils.run(() -> {
            if (OpenRulePojoTypeEnum.PREVIEW.name().equals(openRulePojo.getTypeString())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-预览", "BizRuleGroupListPlugin2_51", "epm-eb-formplugin"));
                return;
            }
            if (OpenRulePojoTypeEnum.NEW.name().equals(openRulePojo.getTypeString())
                    || OpenRulePojoTypeEnum.COPY.name().equals(openRulePojo.getTypeString())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-新增", "BizRuleGroupListPlugin2_2", "epm-eb-formplugin"));
                return;
            }
            if (OpenRulePojoTypeEnum.EDIT.name().equals(openRulePojo.getTypeString())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-编辑", "BizRuleGroupListPlugin2_44", "epm-eb-formplugin"));
                return;
            }
            if (OpenRulePojoTypeEnum.RULE_BATCH.name().equals(openRulePojo.getTypeString())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-批量生成的规则", "BizRuleGroupListPlugin2_50", "epm-eb-formplugin"));
                return;
            }
            if (OpenRulePojoTypeEnum.READ_ONLY.name().equals(openRulePojo.getTypeString())
                    || Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-只读模式", "BizRuleGroupListPlugin2_52", "epm-eb-formplugin"));
                return;
            }
            showParameter.setCaption(ResManager.loadKDString("业务规则-修改", "BizRuleGroupListPlugin2_42", "epm-eb-formplugin"));
            return;
        });
        // Unlike setParentPageId above, this custom parameter holds the caller's own page id, so
        // the editor can reach the form that opened it.
        showParameter.setCustomParam("parentpageid", formView.getPageId());
        formView.showForm(showParameter);
    }

    /**
     * 修复模型下规则的错误数据
     *
     * @param modelIdLong 模型id
     */
    public static void fixErrorData(Long modelIdLong) {
        // Removing the model from the cache first makes getOrCreate rebuild it, so the repairs
        // below read current dimensions and members.
        ModelCacheContext.removeModel(modelIdLong);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();
        // Every update in this method runs in one required transaction; any exception is logged,
        // the transaction is marked for rollback and the same exception is rethrown to the caller.
        try (TXHandle tx = TX.required()) {
            try {
                // 补全业务模型为空的规则
                LambdaUtils.run(() -> {
                    // Repair 1: rules whose fbizmodels column is empty get the dataset id of their
                    // account member written into it.
                    List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                            .field("fid", "fbizmodels")
                            .whereEqual("fmodel", modelIdLong)
                            .toRowList();
                    if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                        return;
                    }
                    // Only the exact values "" and " " count as empty here; a null column value
                    // does not match and is left alone.
                    List<String> stringArrayList = Lists.newArrayList("", " ");
                    ebBizrulesetList = ebBizrulesetList.stream()
                            .filter(item -> stringArrayList.contains(item.getBizmodelsString()))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                        return;
                    }
                    // The ids of the empty rules are rebuilt one by one below, since the dataset
                    // is derived from each rebuilt rule row.
                    List<Long> ruleIdLongList = ebBizrulesetList.stream()
                            .map(EbBizruleset::getIdLong).collect(Collectors.toList());
                    DbBatchPojo dbBatchPojo = new DbBatchPojo();
                    dbBatchPojo.setDbRoute(DBRoute.of("epm"));
                    // Plain SQL batch on the epm route, not the ORM, so the update bypasses entity
                    // save logic.
                    dbBatchPojo.setSqlString("update t_eb_bizruleset set fbizmodels=? where fid=?");
                    dbBatchPojo.setParamArrayList(new ArrayList<>(16));
                    for (Long ruleIdLong : ruleIdLongList) {
                        // Each rule is rebuilt separately and a failure is only logged, so one
                        // broken rule does not stop the others from being repaired.
                        try {
                            List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLong));
                            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                                continue;
                            }
                            // The parameter order, dataset id as a string first and rule id
                            // second, matches the two placeholders of the update SQL;
                            // getDatesetIdLong may give null, which is stored as produced by
                            // ObjUtils.getString.
                            dbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(ObjUtils.getString(getDatesetIdLong(modelIdLong, ruleManageRowPojoList.get(0))), ruleIdLong));
                        } catch (Throwable throwable) {
                            log.error(throwable);
                        }
                    }
                    // When no rule yields parameters, no SQL is sent.
                    if (CollectionUtils.isEmpty(dbBatchPojo.getParamArrayList())) {
                        return;
                    }
                    DbUtils.executeBatch(dbBatchPojo);
                });
                // The model's cached rules are dropped before listRule so the DTOs below are built
                // from the database as it is after repair 1.
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
                // Only enabled rules (status '1') whose rule type is not '1' are examined.
                QFilter qFilter = new QFilter("model", "=", modelIdLong)
                        .and(new QFilter("status", "=", "1"))
                        .and(new QFilter("ruletype", "!=", "1"));
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);
                // Every rule may produce several change records, one per check that finds
                // something; they are merged per rule afterwards.
                for (RuleDto ruleDto : ruleDtoList) {
                    //region 检查规则左边的度量维成员不能带有集合类型的汇总方式
                    Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                    // Check 2 reads the first Metric member of the left side, so every listed rule
                    // is expected to have a Metric entry on its left. An aggregating metric with
                    // an executing range other than LEAF is marked to be switched to LEAF.
                    Member leftMetricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), leftMemberNumberStringMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next());
                    if (leftMetricMember != null && leftMetricMember.hasAgg() && LeafFeature.LEAF != ruleDto.getNewLeafFeature()) {
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        ruleErrorDataPojo.setLeafFeature(LeafFeature.LEAF);
                    }
                    //endregion
                    //region 规则左边和右边的维度不一致
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    if (CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)) {
                        continue;
                    }
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberStringSet.iterator().next());
                    if (leftAccountMember == null) {
                        continue;
                    }
                    // The dataset's dimension list comes from DatasetServiceHelper, not from the
                    // model cache, and only dimension numbers are compared.
                    List<kd.epm.eb.common.model.Dimension> leftDimensionList = datasetServiceHelper.listDimensionByDatasetId(leftAccountMember.getDatasetId());
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());
                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    // The right members map is keyed by formula member key, one entry per
                    // right-hand formula item, each holding member numbers per dimension.
                    for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()) {
                        Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                        if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                            continue;
                        }
                        // Only the first account member of the item is used to choose its dataset.
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
                        if (accountMember == null) {
                            continue;
                        }
                        List<kd.epm.eb.common.model.Dimension> rightDimensionList = datasetServiceHelper.listDimensionByDatasetId(accountMember.getDatasetId());
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());
                        // Dimensions only on the left get their None member added to the use scope
                        // unless the left side already names a member there. Left {Account,
                        // Entity, Project} against right {Account, Entity} leaves Project; if its
                        // short number is PJ, member PJNone is added with range ONLY.
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
                        //左边跟右边交集比较，左边多右边少时，判断使用范围中是否有左边的，没有添加，有判断是否缺失的
                        //左边跟右边交集比较，右边多左边少时，给右边公式补充缺失维度的None成员
                        Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        if (CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)) {
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                            for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
                                if (CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))) {
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                // The None member is looked up as the short number plus "None"; a
                                // dimension without such a member is skipped and gets no
                                // condition.
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }
                                FormulaCondition formulaCondition = new FormulaCondition();
                                leftFormulaConditionList.add(formulaCondition);
                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);
                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);
                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                // The range is stored as the index of RangeEnum.ONLY turned into a
                                // string, the same form the use scope JSON uses.
                                memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                            }
                            if (CollectionUtils.isNotEmpty(leftFormulaConditionList)) {
                                // The new scope is the rule's stored use scope JSON plus the added
                                // conditions, and it replaces the whole column value when written.
                                List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>() {
                                });
                                RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                                ruleErrorDataPojoList.add(ruleErrorDataPojo);
                                ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                                ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                                formulaConditionList.addAll(leftFormulaConditionList);
                                ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                            }
                        }
                        // The right item with this member key holds the stored formula member
                        // list; without it no right-side repair is possible for this key.
                        RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(), item -> item.getMemberKey().equals(rightEntry.getKey()));
                        if (rightRuleRightItemDto == null) {
                            continue;
                        }
                        // This copy leaves out BudgetPeriod members; it is used when the rule
                        // stores an offset for this member key.
                        List<FormulaMemberDto> withoutBudgetPeriodFormulaMemberDtoList = rightRuleRightItemDto.getFormulaMemberList().stream().filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getDimNumber())).collect(Collectors.toList());
                        Integer integer = ruleDto.getOffsetMap().get(rightEntry.getKey());
                        // Dimensions only on the right get their None member appended to the
                        // item's member list, skipping dimensions the item already names.
                        Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        if (CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)) {
                            for (String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet) {
                                if (CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))) {
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }
                                // The None member is converted with memberToFormulaMemberDto so it
                                // is stored in the same JSON shape as the other members.
                                rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member));
                            }
                        }
                        // True when the item has at least one BudgetPeriod member and the rule has
                        // an offset for its key. Four members, one of them BudgetPeriod, with an
                        // offset present, are rewritten as the three others plus any None
                        // additions.
                        boolean budgetPeriodBoolean = rightRuleRightItemDto.getFormulaMemberList().size() > withoutBudgetPeriodFormulaMemberDtoList.size() && integer != null;
                        if (budgetPeriodBoolean || CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
                            RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                            ruleErrorDataPojoList.add(ruleErrorDataPojo);
                            ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                            ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                            Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                            ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);
                            List<FormulaMemberDto> finalRightMoreFormulaMemberList;
                            // With an offset, the list without BudgetPeriod is the base; otherwise
                            // the full stored list is kept and only the None members are appended.
                            if (budgetPeriodBoolean) {
                                finalRightMoreFormulaMemberList = new ArrayList<>(withoutBudgetPeriodFormulaMemberDtoList);
                            } else {
                                finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                            }
                            if (CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
                                finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                            }
                            // The map is keyed by member key, so each right item of a rule is
                            // written to its own formula row.
                            formulaMemberListMap.put(rightEntry.getKey(), finalRightMoreFormulaMemberList);
                        }
                    }
                    //endregion
                }
                // With nothing to change the transaction ends without any SQL.
                if (CollectionUtils.isEmpty(ruleErrorDataPojoList)) {
                    return;
                }
                // Changes for one rule may come from several checks and several right items; they
                // are merged per rule id, keeping the first record. A later leaf feature or
                // non-empty condition list replaces the earlier one, while formula member maps are
                // merged key by key.
                Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if (leafFeature != null) {
                        itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                    }
                    if (CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())) {
                        itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                    }
                    if (MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if (formulaMemberListMap == null) {
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                        } else {
                            itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                        }
                    }
                }
                // Three batches, one per column: executing range and use scope on t_eb_bizruleset,
                // and fixed-dimension JSON on t_eb_bizruleformulaacc addressed by rule id and
                // member key.
                DbBatchPojo executerangeDbBatchPojo = new DbBatchPojo();
                executerangeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                executerangeDbBatchPojo.setSqlString("update t_eb_bizruleset set fexecuterange=? where fid=?");
                executerangeDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if (leafFeature != null) {
                        // The stored executing range is the LeafFeature number, not its name.
                        executerangeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(leafFeature.getNumber(), ruleIdLong));
                    }
                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    if (CollectionUtils.isNotEmpty(formulaConditionList)) {
                        // The merged condition list is serialized as JSON, matching the form read
                        // back by JsonUtils.readValue elsewhere.
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(JsonUtils.getJsonString(formulaConditionList), ruleIdLong));
                    }
                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if (MapUtils.isNotEmpty(formulaMemberListMap)) {
                        for (Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()) {
                            // Each right-item list is serialized with the platform
                            // SerializationUtils and written to the row with this rule id and
                            // member key.
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()), ruleIdLong, formulaMemberListMapEntry.getKey()));
                        }
                    }
                }
                // All three batches run inside the surrounding transaction, so a failing batch
                // rolls back the others and repair 1.
                DbUtils.executeBatch(executerangeDbBatchPojo, usescopeDbBatchPojo, bizruleformulaaccDbBatchPojo);
            } catch (Exception e) {
                log.error(e);
                tx.markRollback();
                // The original exception is rethrown unchanged after rollback is marked.
                throw e;
            }
        }
    }

    /**
     * 区域补None
     */
    public static void addDimensionNone(Long modelIdLong) {
        // Same fresh cache reload as fixErrorData. This method performs only the None-member
        // additions, without the bizmodels, metric and budget-period repairs.
        ModelCacheContext.removeModel(modelIdLong);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();
        // The same transaction pattern, except that a failure is rethrown wrapped in
        // IllegalArgumentException.
        try (TXHandle tx = TX.required()) {
            try {
                // 删除缓存中对应模型的规则缓存
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
                // Only enabled rules with a rule type other than '1' are examined, as in
                // fixErrorData.
                QFilter qFilter = new QFilter("model", "=", modelIdLong).and(new QFilter("status", "=", "1")).and(new QFilter("ruletype", "!=", "1"));
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);
                for (RuleDto ruleDto : ruleDtoList) {
                    /*
                     *  左边维度
                     */
                    Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                    // The left account member decides the left dataset; rules without one cannot
                    // be compared and are skipped.
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    if (CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)) {
                        continue;
                    }
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberStringSet.iterator().next());
                    if (leftAccountMember == null) {
                        continue;
                    }
                    List<kd.epm.eb.common.model.Dimension> leftDimensionList = datasetServiceHelper.listDimensionByDatasetId(leftAccountMember.getDatasetId());
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                    /*
                     *  右边维度
                     */
                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    // Each right-hand formula item is compared separately with the left dataset,
                    // because items can use accounts of different datasets.
                    for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()) {
                        Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                        if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                            continue;
                        }
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
                        if (accountMember == null) {
                            continue;
                        }
                        // The right dataset is that of the first account member named by this
                        // item.
                        List<kd.epm.eb.common.model.Dimension> rightDimensionList = datasetServiceHelper.listDimensionByDatasetId(accountMember.getDatasetId());
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                        /*
                         *  比较
                         */
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
                        // Dimensions only in the left dataset get their None member added to the
                        // use scope when the left side names no member there; for a dimension with
                        // short number CC the member looked up is CCNone.
                        Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        // 左边维度大于右边维度
                        if (CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)) {
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                            for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
                                if (CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))) {
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }
                                FormulaCondition formulaCondition = new FormulaCondition();
                                leftFormulaConditionList.add(formulaCondition);
                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);
                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);
                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                // Added conditions use range ONLY, so just the None member itself
                                // applies.
                                memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                            }
                            // Only when at least one condition was built is the stored scope
                            // reread and extended.
                            if (CollectionUtils.isNotEmpty(leftFormulaConditionList)) {
                                List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>() {
                                });
                                RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                                ruleErrorDataPojoList.add(ruleErrorDataPojo);
                                ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                                ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                                formulaConditionList.addAll(leftFormulaConditionList);
                                ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                            }
                        }
                        // 右边有独占、非独占维度不存在则补None
                        RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(), item -> item.getMemberKey().equals(rightEntry.getKey()));
                        if (rightRuleRightItemDto == null) {
                            continue;
                        }
                        Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        if (CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)) {
                            for (String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet) {
                                if (CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))) {
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }
                                rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member));
                            }
                        }
                        // With nothing to append this item needs no change, so no record is made
                        // for it.
                        if (CollectionUtils.isEmpty(rightMoreFormulaMemberList)) {
                            continue;
                        }
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);
                        // The full existing list is kept and the None members appended; unlike
                        // fixErrorData, BudgetPeriod members are not touched.
                        List<FormulaMemberDto> finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        if (CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
                            finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        }
                        formulaMemberListMap.put(rightEntry.getKey(), finalRightMoreFormulaMemberList);
                    }
                } // end 循环规则
                // No record means no SQL is sent and the transaction closes untouched.
                if (CollectionUtils.isEmpty(ruleErrorDataPojoList)) {
                    return;
                }
                /*
                 *
                 *  规则变更
                 *
                 */
                Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                // Merged per rule id as in fixErrorData; the first record for a rule becomes the
                // target and later ones add to it, with formula maps combined by key.
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if (leafFeature != null) {
                        itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                    }
                    if (CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())) {
                        itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                    }
                    if (MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if (formulaMemberListMap == null) {
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                            continue;
                        }
                        itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                    }
                }
                // 批量 sql 1: 更新适用范围
                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                // Only two batches here, scope and right-item JSON; no executing range batch is
                // built because this method never sets a leaf feature.
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                // 批量 sql 2: 更新右边独占非独占
                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();
                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    if (CollectionUtils.isNotEmpty(formulaConditionList)) {
                        // A rule's scope is written only when the merge left it a non-empty
                        // condition list.
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(JsonUtils.getJsonString(formulaConditionList), ruleIdLong));
                    }
                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if (MapUtils.isNotEmpty(formulaMemberListMap)) {
                        for (Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()) {
                            // One update per member key, each carrying the serialized list of that
                            // right item.
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()), ruleIdLong, formulaMemberListMapEntry.getKey()));
                        }
                    }
                }
                // Both batches run inside the transaction opened above.
                DbUtils.executeBatch(usescopeDbBatchPojo, bizruleformulaaccDbBatchPojo);
            } catch (Exception e) {
                log.error(e);
                tx.markRollback();
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * 检查规则数据放大
     */
    public static void checkRuleEnlarge(IFormView formView, Long modelId) {
        // Looks at enabled rules of the model with a rule type other than '1' whose right side
        // spreads data across dimensions the left side does not fix.
        QFilter qFilter = new QFilter("model", "=", modelId).and(new QFilter("status", "=", "1")).and(new QFilter("ruletype", "!=", "1"));
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);
        // A model without such rules ends silently, with no notification at all.
        if (CollectionUtils.isEmpty(ruleDtoList)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long, List<String>> datasetPartErrorMsgMap = new HashMap<>();
        for (RuleDto ruleDto : ruleDtoList) {
            IExpress expr;
            try {
                String formulaString = ruleDto.getFormulaString();
                // A formula that fails to parse shows an error naming that rule and ends the whole
                // check, so later rules are not examined.
                Parse2RPN parse2RPN = new Parse2RPN(formulaString);
                parse2RPN.parse();
                expr = parse2RPN.getExpr();
            } catch (Exception e) {
                formView.showErrorNotification("parse rule [" + ruleDto.getNumber() + "] error,please check the rule.");
                return;
            }
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
            // The first left account member is taken; its dataset supplies the dimension numbers
            // and views used below, so every rule is expected to have an Account member on its
            // left.
            String next = leftAccountMembers.iterator().next();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), next);
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
            // The view map gives, per dimension number, the view used to count leaf members in
            // getDetailRange.
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
            Set<String> dimNumbers = dimensionMap.keySet();
            // The evaluator is built from the rule, the dataset's dimension numbers and the model
            // cache, and is consulted by the expression tree.
            RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
            // The cast expects the parsed formula to be a binary expression with the target on the
            // left; only the right operand is evaluated, and it returns the numbers of the
            // dimensions on which the rule enlarges data.
            Set<String> notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge(evaluator);
            if (CollectionUtils.isNotEmpty(notDims)) {
                // The factor is the product, over those dimensions, of the number of left members
                // selected there, or of the dimension's leaf count in the view when the left side
                // selects none. Entity unselected with 40 leaves and Project with 3 selected give
                // 120. BigInteger keeps large products from overflowing.
                BigInteger sum = BigInteger.ONE;
                for (String notDim : notDims) {
                    Set<String> selectMembers = leftMembers.get(notDim);
                    if (selectMembers == null) {
                        // 取维度成员数量
                        int detailRange = getDetailRange(modelCache, viewMap, notDim);
                        sum = sum.multiply(BigInteger.valueOf(detailRange));
                        continue;
                    }
                    sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
                }
                // Dimension names are shown instead of numbers and collected into a set.
                Set<String> notDimNames = notDims.stream().map(dim -> modelCache.getDimension(dim).getName()).collect(Collectors.toSet());
                // Messages are grouped by the rule's dataset so the alert can list them under each
                // dataset name.
                List<String> errorMessageStringList = datasetPartErrorMsgMap.computeIfAbsent(ruleDto.getDataSetId(), v -> new LinkedList<>());
                errorMessageStringList.add(ResManager.loadResFormat("%1规则数据放大，放大维度为：%2,放大倍数为:%3", "RuleErrorInfo_27", "epm-eb-formplugin", ruleDto.getNumber(), notDimNames, sum));
            }
        }

        // No flagged rule gives a success notification instead of the alert.
        if (MapUtils.isEmpty(datasetPartErrorMsgMap)) {
            formView.showSuccessNotification(ResManager.loadResFormat("不存在数据放大的规则", "RuleErrorInfo_28", "epm-eb-formplugin"));
            return;
        }
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        List<String> errorMessageStringList = Lists.newLinkedList();
        // Each dataset block is a heading with the dataset name, its rule messages, then a
        // single-space line as separator.
        for (Map.Entry<Long, List<String>> entry : datasetPartErrorMsgMap.entrySet()) {
            Long datasetId = entry.getKey();
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
            errorMessageStringList.add(ResManager.loadResFormat("数据集[%1]的放大规则如下", "RuleErrorInfo_34", "epm-eb-formplugin", dataSet.getName()));
            List<String> errMsg = entry.getValue();
            errorMessageStringList.addAll(errMsg);
            errorMessageStringList.add(" ");
        }
        // All lines are joined with newlines into one message shown with a single acknowledge
        // action.
        dynamicAlertPojo.setMessageString(String.join("\n", errorMessageStringList));
        dynamicAlertPojo.setOperationTypeString("know");
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
    }

    /**
     * 获取规则数据对象列表
     *
     * @param ruleDtoList 规则数据列表
     * @return 规则数据对象列表
     */
    public static List<RuleEnlargePojo> getRuleEnlargePojoList(List<RuleDto> ruleDtoList) {
        // Rules with nothing to report come back as null from getRuleEnlargePojo and are filtered
        // out, so the list only holds enlarging rules.
        return ruleDtoList.stream().map(item -> getRuleEnlargePojo(item)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 获取规则数据对象
     *
     * @param ruleDto 规则数据
     * @return 规则数据对象
     */
    public static RuleEnlargePojo getRuleEnlargePojo(RuleDto ruleDto) {
        // Same calculation as checkRuleEnlarge for one rule, returning a pojo instead of showing
        // messages. A parse failure is not caught here and reaches the caller.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleDto.getModelId());
        String formulaString = ruleDto.getFormulaString();
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
        // Without a left account member there is no dataset to compare against, so no result.
        if (CollectionUtils.isEmpty(leftAccountMembers)) {
            return null;
        }
        String next = leftAccountMembers.iterator().next();
        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), next);
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
        Set<String> dimNumbers = dimensionMap.keySet();
        RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
        Set<String> notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge(evaluator);
        if (CollectionUtils.isEmpty(notDims)) {
            return null;
        }
        // Factor starts at one and multiplies per enlarging dimension, exactly as in
        // checkRuleEnlarge.
        BigInteger sum = BigInteger.ONE;
        for (String notDim : notDims) {
            Set<String> selectMembers = leftMembers.get(notDim);
            if (selectMembers == null) {
                // 取维度成员数量
                int detailRange = getDetailRange(modelCache, viewMap, notDim);
                sum = sum.multiply(BigInteger.valueOf(detailRange));
                continue;
            }
            sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
        }
        // Dimension names rather than numbers are stored for display, collected into a set.
        Set<String> notDimNames = notDims.stream().map(dim -> modelCache.getDimension(dim).getName()).collect(Collectors.toSet());
        RuleEnlargePojo ruleEnlargePojo = new RuleEnlargePojo();
        ruleEnlargePojo.setRuleIdLong(ruleDto.getId());
        ruleEnlargePojo.setRuleNumberString(ruleDto.getNumber());
        ruleEnlargePojo.setMagnificationTimesBigInteger(sum);
        ruleEnlargePojo.setDimensionNumberStringSet(notDimNames);
        return ruleEnlargePojo;
    }

    /**
     * Counts distinct member numbers among the leaves of the dimension in the view the dataset
     * assigns to it. This is the member count used when the left side selects nothing in a
     * dimension.
     */
    public static int getDetailRange(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber) {
        Dimension dimension = modelCache.getDimension(dimNumber);
        Long viewId = viewMap.get(dimension.getNumber());
        List<Member> allMembers = dimension.getAllMembers(viewId);
        Set<String> collect = allMembers.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
        return collect.size();
    }

    /**
     * Finds the row whose id string equals the given id; null when no row matches.
     */
    public static RuleManageRowPojo getFocusRuleManageRowPojo(String focusRuleIdLongString, ModelPojo modelPojo) {
        return LambdaUtils.getTarget(modelPojo.getRuleManageRowPojoList(), item -> focusRuleIdLongString.equals(item.getIdString()));
    }

    public static RuleManageRowPojo getFocusRuleManageRowPojo(ModelPojo modelPojo) {
        // Null-safe entry point: no model, or no focused id, gives null.
        if (modelPojo == null) {
            return null;
        }
        String focusIdString = modelPojo.getFocusIdString();
        if (StringUtils.isBlank(focusIdString)) {
            return null;
        }
        return getFocusRuleManageRowPojo(focusIdString, modelPojo);
    }

    /**
     * Builds, per rule, the plain members it references, grouped by dimension number together with
     * a view id. Rules without such references are left out; null comes back for empty input or
     * when no rule loads.
     */
    public static List<RuleRefMember> getRuleRefMember2(Long modelIdLong, List<Long> ruleIdLongList) {
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return null;
        }
        List<RuleManageRowPojo> originRuleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleIdLongList);
        if (CollectionUtils.isEmpty(originRuleManageRowPojoList)) {
            return null;
        }


        List<RuleRefMember> ruleRefMemberList = new ArrayList<>(ruleIdLongList.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (RuleManageRowPojo ruleManageRowPojo : originRuleManageRowPojoList) {
            // References are built one rule at a time so each RuleRefMember holds only its own
            // rule's members.
            List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(Lists.newArrayList(ruleManageRowPojo));
            if (memberQuoteDaoList == null || memberQuoteDaoList.isEmpty()) {
                continue;
            }
            // Only references of type MEMBER are kept; variables and property values are dropped.
            memberQuoteDaoList = memberQuoteDaoList.stream().filter(item -> MemberTypeEnum.MEMBER == item.getMemberType()).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                continue;
            }
            RuleRefMember ruleRefMember = new RuleRefMember(ObjUtils.getLong(ruleManageRowPojo.getIdString()));
            ruleRefMemberList.add(ruleRefMember);
            Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();

            for (MemberQuoteDao memberQuoteDao : memberQuoteDaoList) {
                Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                if (dimension == null) {
                    continue;
                }

                // The view of each dimension is looked up through the reference's dataset id, and
                // members the dimension no longer has are skipped.
                Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(memberQuoteDao.getDatasetId());
                Long viewIdLong = viewsByBusModel.get(dimension.getNumber());
                Member member = dimension.getMember(memberQuoteDao.getResourceId());
                if (member == null) {
                    continue;
                }
                // One RuleViewRefMember per dimension number, created on first use with the view
                // found for the reference being processed.
                RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                        v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewIdLong));
                ruleViewRefMember.getMembers().add(member.getNumber());
            }
        }

        return ruleRefMemberList;
    }

    /**
     * Variant that reads the stored columns directly instead of rebuilding rule rows: the use
     * scope, the fixed-dimension JSON of formula rows and the stored functions each add member
     * numbers per dimension for every rule.
     */
    @Deprecated
    public static List<RuleRefMember> getRuleRefMember(Long modelIdLong, List<Long> ruleIdLongList) {
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return null;
        }

        // The ids are inlined with getInValueString and restricted to the model, so ids of other
        // models are ignored; an empty result gives null.
        Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fusescope", "fperiodoffset", "fnumber", "fbizctrlrangeid")
                .where("{} = {} and {} in {}", "fmodel", modelIdLong, "fid", DbUtils.getInValueString(ruleIdLongList))
                .toLongRowMap("fid");
        if (MapUtils.isEmpty(ebBizrulesetMap)) {
            return null;
        }

        // Formula rows of all rules are loaded in one query and grouped by rule id for the
        // per-rule pass.
        Map<Long, List<EbBizruleformulaacc>> ebBizruleformulaaccMap = OrmBuilder.clazz(EbBizruleformulaacc.class)
                .field("fruleid", "fmemberkey", "fdimenstionjsonfix")
                .whereIn("fruleid", ruleIdLongList)
                .toRowList()
                .stream()
                .collect(Collectors.groupingBy(EbBizruleformulaacc::getRuleidLong));

        List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
                .field("fruleid", "ffunctionkey", "fid", "ffunctionshowstr", "ffunctiontype", "ffunctioninfostr")
                .whereIn("fruleid", ruleIdLongList).toRowList();
        // Stored functions are rebuilt into FormulaPojo trees per rule id so the same function
        // handling as in the editor applies.
        Map<Long, List<FormulaPojo>> functionFormulaPojoMap = getFunctionFormulaPojoMap(modelIdLong, ebRulefunctionList);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        List<RuleRefMember> ruleRefMemberList = Lists.newArrayListWithExpectedSize(ebBizrulesetMap.size());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        for (Map.Entry<Long, EbBizruleset> ebBizrulesetEntry : ebBizrulesetMap.entrySet()) {
            // Every loaded rule gets an entry, even one that references nothing.
            RuleRefMember ruleRefMember = new RuleRefMember(ebBizrulesetEntry.getKey());
            ruleRefMemberList.add(ruleRefMember);
            Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();
            EbBizruleset ebBizruleset = ebBizrulesetEntry.getValue();

            Long bizmodelId = ebBizruleset.getBizctrlrangeidLong();
            // Views come from the rule's business model, base views included; every member lookup
            // below uses this map.
            Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModelIncludeBase(bizmodelId);
            // Each of the three sources runs in its own LambdaUtils.run, so a failure in one
            // source still lets the others add their members.
            LambdaUtils.run(() -> {
                String usescopeString = ebBizruleset.getUsescopeString();
                if (StringUtils.isBlank(usescopeString)) {
                    return;
                }
                List<FormulaCondition> formulaConditionList =
                    JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {
                    });
                if (CollectionUtils.isEmpty(formulaConditionList)) {
                    return;
                }
                for (FormulaCondition formulaCondition : formulaConditionList) {
                    Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
                    if (dimension == null) {
                        continue;
                    }
                    List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                    if (CollectionUtils.isEmpty(memberConditionList)) {
                        continue;
                    }
                    for (MemberCondition memberCondition : memberConditionList) {
                        // Property conditions resolve to all members holding that property value;
                        // the key passed is the dimension number and the condition's long number
                        // joined with "!", where the long number is built as property!value by
                        // getMemberConditionList.
                        if (memberCondition.isProp()) {
                            Set<String> memberNumberStringSet = MemberPropCache.getMembersByPropValues(memberPropCache,
                                String.join("!", dimension.getNumber(), memberCondition.getLongnumber()));
                            if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                                continue;
                            }
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                                v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                    viewsByBusModel.get(dimension.getNumber())));
                            ruleViewRefMember.getMembers().addAll(memberNumberStringSet);
                        } else {
                            // Plain members are looked up by number in the view; unknown numbers
                            // add nothing.
                            Member member = dimension.getMember(viewsByBusModel.get(dimension.getNumber()), memberCondition.getNumber());
                            if (member == null) {
                                continue;
                            }
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                                v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                    viewsByBusModel.get(dimension.getNumber())));
                            ruleViewRefMember.getMembers().add(member.getNumber());
                        }
                    }
                }
            });

            LambdaUtils.run(() -> {
                List<EbBizruleformulaacc> ebBizruleformulaaccList = ebBizruleformulaaccMap.get(ebBizrulesetEntry.getKey());
                if (CollectionUtils.isEmpty(ebBizruleformulaaccList)) {
                    return;
                }
                for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
                    String dimenstionjsonfixString = ebBizruleformulaacc.getDimenstionjsonfixString();
                    if (StringUtils.isBlank(dimenstionjsonfixString)) {
                        continue;
                    }
                    List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimenstionjsonfixString, FormulaMemberDto.class);
                    if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                        continue;
                    }
                    for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                        // Variables have no fixed member, so they add no reference.
                        if (Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                            continue;
                        }
                        Dimension dimension = modelCacheHelper.getDimension(formulaMemberDto.getDimNumber());
                        if (dimension == null) {
                            continue;
                        }
                        Member member = dimension.getMember(viewsByBusModel.get(dimension.getNumber()), formulaMemberDto.getNumber());
                        if (member == null) {
                            continue;
                        }
                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                            v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                viewsByBusModel.get(dimension.getNumber())));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    }
                }
            });

            LambdaUtils.run(() -> {
                if (MapUtils.isEmpty(functionFormulaPojoMap)) {
                    return;
                }
                List<FormulaPojo> formulaPojoList = functionFormulaPojoMap.get(ebBizruleset.getIdLong());
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    return;
                }

                for (FormulaPojo formulaPojo : formulaPojoList) {
                    // New-style functions report their own references through genFunctionRefQuote;
                    // the member ids returned are resolved in the rule's view before being added
                    // by number.
                    if ("function".equals(formulaPojo.getTypeString())) {
                        if (formulaPojo.isNewFun()) {
                            IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                            List<MemberQuoteDao> funQuoteList = ruleFunction.genFunctionRefQuote(modelIdLong, ebBizruleset.getBizctrlrangeidLong(), ebBizruleset.getIdLong());
                            if (CollectionUtils.isNotEmpty(funQuoteList)) {
                                for (MemberQuoteDao memberQuoteDao : funQuoteList) {
                                    Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    Set<Long> memberIdLongSet = memberQuoteDao.getMemberIds();
                                    if (CollectionUtils.isEmpty(memberIdLongSet)) {
                                        continue;
                                    }
                                    for (Long memberIdLong : memberIdLongSet) {
                                        Member member = dimension.getMember(viewsByBusModel.get(dimension.getNumber()), memberIdLong);
                                        if (member == null) {
                                            continue;
                                        }
                                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                                            v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                                viewsByBusModel.get(dimension.getNumber())));
                                        ruleViewRefMember.getMembers().add(member.getNumber());
                                    }
                                }
                            }
                        }

                        // Older function trees are read by position from their sub items, which is
                        // why each function type below checks the sub list's size and item types
                        // first.
                        List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                        if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                            continue;
                        }
                        String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                        // IsChild needs exactly six sub items, with the dimension at position 2
                        // (type indivisible) and the member at position 4.
                        if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) {
                            if (subFormulaPojoList.size() != 6) {
                                continue;
                            }
                            FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                            if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                                continue;
                            }
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                            if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                continue;
                            }

                            Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                            if (dimension == null) {
                                continue;
                            }
                            Member member = dimension.getMember(viewsByBusModel.get(dimension.getNumber()), memberFormulaPojo.getNumberString());
                            if (member == null) {
                                continue;
                            }
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                                v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                    viewsByBusModel.get(dimension.getNumber())));
                            ruleViewRefMember.getMembers().add(member.getNumber());
                        } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) {
                            // Count needs at least six sub items; from position 4 on, every member
                            // item is a member number followed by a dot and a range code.
                            if (subFormulaPojoList.size() < 6) {
                                continue;
                            }
                            FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                            if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                                continue;
                            }
                            for (int i = 4; i < subFormulaPojoList.size(); i++) {
                                FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                                if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                    continue;
                                }
                                String memberNumberString = memberFormulaPojo.getNumberString();
                                if (StringUtils.isBlank(memberNumberString)) {
                                    continue;
                                }
                                // For "4001.3" the split gives a last part "3"; cutting its length
                                // plus one for the dot leaves "4001". Dots inside the member
                                // number survive, so "A.B.3" gives "A.B".
                                String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                                if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                    continue;
                                }
                                // drop the trailing ".range" part to get the member number
                                String realMemberNumberString = memberNumberString.substring(0, memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);
                                Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                                if (dimension == null) {
                                    continue;
                                }
                                Member member = dimension.getMember(viewsByBusModel.get(dimension.getNumber()), realMemberNumberString);
                                if (member == null) {
                                    continue;
                                }
                                RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                                    v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                        viewsByBusModel.get(dimension.getNumber())));
                                ruleViewRefMember.getMembers().add(member.getNumber());
                            }
                        } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {
                            // Recognition functions refer to Account members, plus optional
                            // members of other dimensions attached to each account item.
                            Dimension accountDim = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
                            for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                                if (subFormulaPojo == null) {
                                    continue;
                                }
                                if (!"member".equals(subFormulaPojo.getTypeString())) {
                                    continue;
                                }
                                Member member = accountDim.getMember(viewsByBusModel.get(accountDim.getNumber()), subFormulaPojo.getNumberString());
                                if (member != null) {
                                    RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(accountDim.getNumber(),
                                        v -> new RuleRefMember.RuleViewRefMember(accountDim.getNumber(), viewsByBusModel.get(accountDim.getNumber())));
                                    ruleViewRefMember.getMembers().add(member.getNumber());
                                }
                                // Members of other dimensions are resolved in their own views and
                                // grouped under their own dimension numbers.
                                List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                                if (CollectionUtils.isEmpty(notMainMemberList)) {
                                    continue;
                                }
                                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    member = dimension.getMember(viewsByBusModel.get(dimension.getNumber()), formulaMembPojo.getNumberString());
                                    if (member != null) {
                                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                                            v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                                viewsByBusModel.get(dimension.getNumber())));
                                        ruleViewRefMember.getMembers().add(member.getNumber());
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
        return ruleRefMemberList;
    }

    /**
     * Rebuilds each stored function from its key, info string and type through
     * RuleFunctionFactory, then converts it to the editor's FormulaPojo form; results are grouped
     * by rule id in load order.
     */
    public static Map<Long, List<FormulaPojo>> getFunctionFormulaPojoMap(Long modelIdLong, List<EbRulefunction> ebRulefunctionList) {
        Map<Long, List<FormulaPojo>> functionFormulaPojoMap = Maps.newHashMap();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (EbRulefunction ebRulefunction : ebRulefunctionList) {
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ebRulefunction.getFunctionkeyString(),
                ebRulefunction.getFunctioninfostrString(),
                ebRulefunction.getFunctiontypeString());
            // The rule id and display string are not part of the factory input, so they are set
            // afterwards before the conversion reads them.
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
            functionFormulaPojoMap.computeIfAbsent(ebRulefunction.getRuleidLong(), item -> new ArrayList<>(16)).add(formulaPojo);
        }
        return functionFormulaPojoMap;
    }

    /**
     * Dataset of the row's left account member; getLeftAccountNumberString validates the row first
     * and throws on a malformed left side.
     */
    public static Long getLeftDataSetIdLong(RuleManageRowPojo ruleManageRowPojo) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), getLeftAccountNumberString(ruleManageRowPojo)).getDatasetId();
    }

	//获得规则左等式对应的科目成员编码
	public static String getLeftAccountNumberString(RuleManageRowPojo editRuleManageRowPojo) {
		// Validation comes first, so the indexing below cannot meet an empty formula list or a
		// non-member left item.
		checkLeftAccountMember(editRuleManageRowPojo);
		// With Account as main dimension the left member itself is the account; otherwise the
		// first member of the Account scope entry is used, and null comes back when there is no
		// Account scope entry.
		if(SysDimensionEnum.Account.getNumber().equals(editRuleManageRowPojo.getDimensionNumberString())) {
			return editRuleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
		}
		return editRuleManageRowPojo.getRuleRangePojoList()
				.stream()
				.filter(e->SysDimensionEnum.Account.getNumber().equals(e.getNumberString()))
				.map(e->e.getRuleRangMemberPojoList().get(0).getNumberString())
				.findFirst()
				.orElse(null);
	}

	/**
	 * Throws KDBizException when the row has no formula, when its first item is not a member, or
	 * when the Account scope members belong to more than one dataset.
	 */
	public static void checkLeftAccountMember(RuleManageRowPojo ruleManageRowPojo){
		// Message prefix naming the row: its order number when positive, else the rule number,
		// else the empty string.
		final String messageString = LambdaUtils.get(()->{
			if(ruleManageRowPojo.getOrderNumberInteger()!=null && ruleManageRowPojo.getOrderNumberInteger()>0) {
				return ResManager.loadResFormat("第%1行", "RuleManagePlugin3_39",
						"epm-eb-formplugin",
						ruleManageRowPojo.getOrderNumberInteger());
			}else if(StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())) {
				return ruleManageRowPojo.getNumberString();
			}else {
				return "";
			}
		});
		if(CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
			throw new KDBizException(ResManager.loadResFormat(
					"%1规则不可为空", "RuleManagePlugin3_21","epm-eb-formplugin",
					 messageString));
		}
		if(!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
			throw new KDBizException(ResManager.loadResFormat(
					"%1规则左等式不为成员类型，请检查", "RuleManagePlugin3_22","epm-eb-formplugin",
					 messageString));
		}
		LambdaUtils.run(()->{
			// With Account as main dimension the left member fixes the dataset, so no scope check
			// is needed; a missing or empty Account scope is also accepted here.
			if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
				return;
			}
			RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
					e->SysDimensionEnum.Account.getNumber().equals(e.getNumberString()));
			if(ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
				return;
			}

			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
			// Every Account scope member is resolved by number and reduced to its dataset id.
			final Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList()
					.stream()
					.map(e -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),e.getNumberString()).getDatasetId())
					.collect(Collectors.toSet());
			// Zero datasets is also refused; every account member in scope must share one dataset
			// id.
			if(dataSetIdLongSet.size()!=1) {
				throw new KDBizException(ResManager.loadResFormat(
						"%1规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查", "RuleManagePlugin3_40","epm-eb-formplugin",
						 messageString));
			}
		});
	}

	/**
	 * Throws when two rules' left sides can address the same cells. Each rule is compared with
	 * every rule before it in list order.
	 */
	public static void checkScopeOfApplicationOverlap(List<RuleDto> ruleDtoList) {
		int ruleDtoListSizeInt = ruleDtoList.size();
		for(int i = 1; i < ruleDtoListSizeInt; i++) {
			RuleDto ruleDto = ruleDtoList.get(i);
			Map<String, Set<String>> leftDimensionAndMemberSetNumberStringMap = ruleDto.getLeftMembers();
			if(MapUtils.isEmpty(leftDimensionAndMemberSetNumberStringMap)){
				continue;
			}
			Set<String> ruleAuditPojoNumberStringSet = leftDimensionAndMemberSetNumberStringMap.keySet();
			for(int j=0; j < i; j++) {
				final RuleDto previousRuleDto = ruleDtoList.get(j);

				// A leaf-only rule and a non-leaf-only rule cannot touch the same cells, so such
				// pairs are not compared.
				if(kd.bos.algo.olap.LeafFeature.LEAF==ruleDto.getLeafFeature() && kd.bos.algo.olap.LeafFeature.NOTLEAF==previousRuleDto.getLeafFeature()
						||
						kd.bos.algo.olap.LeafFeature.LEAF==previousRuleDto.getLeafFeature() && kd.bos.algo.olap.LeafFeature.NOTLEAF==ruleDto.getLeafFeature()
				) {
					continue;
				}
				Map<String, Set<String>> previousLeftDimensionAndMemberSetNumberStringMap = previousRuleDto.getLeftMembers();
				if(MapUtils.isEmpty(previousLeftDimensionAndMemberSetNumberStringMap)) {
					continue;
				}
				// Only dimensions present on both left sides are compared; two rules with no
				// common dimension are not in conflict.
				Collection<String> ruleAuditPojoNumberStringIntersectionSet = CollectionUtils.intersection(ruleAuditPojoNumberStringSet,previousLeftDimensionAndMemberSetNumberStringMap.keySet());
				if(CollectionUtils.isEmpty(ruleAuditPojoNumberStringIntersectionSet)){
					continue;
				}
				// One common dimension whose two non-empty member sets are disjoint separates the
				// rules. Dimensions where either side has no members do not. Both using Account
				// 4001, one with Entity E1 and the other E2, pass; with Entity E1 on both, the
				// pair is refused.
				boolean existEmptyMemberNumberStringIntersectionSet = false;
				for(String ruleAuditPojoNumberString:ruleAuditPojoNumberStringIntersectionSet){
					//获得该维度的成员
					Set<String> memberNumberStringSet = leftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
					Set<String> previousMemberNumberStringSet = previousLeftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
					if(CollectionUtils.isEmpty(memberNumberStringSet) || CollectionUtils.isEmpty(previousMemberNumberStringSet)){
						continue;
					}
					//成员有交集
					Collection<String> memberNumberStringIntersectionSet = CollectionUtils.intersection(memberNumberStringSet,previousMemberNumberStringSet);
					if(CollectionUtils.isEmpty(memberNumberStringIntersectionSet)){
						existEmptyMemberNumberStringIntersectionSet = true;
						break;
					}
				}
				if(!existEmptyMemberNumberStringIntersectionSet){
					throw new KDBizException(ResManager.loadResFormat(
							"%1与%2规则的适用范围重复，请检查", "RuleErrorInfo_32","epm-eb-formplugin",
							ruleDto.getNumber(),
							previousRuleDto.getNumber()));
				}
			}
		}
	}

	/**
	 * Deep clone through JSON, then reset to a new, unsaved, disabled rule with a fresh global id
	 * and no number, type or read-only flag.
	 */
	public static RuleManageRowPojo getDeepCloneRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo){
		RuleManageRowPojo deepCloneRuleManageRowPojo = JsonUtils.deepClone(ruleManageRowPojo);
		deepCloneRuleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
		deepCloneRuleManageRowPojo.setReadOnlyBoolean(null);
		deepCloneRuleManageRowPojo.setEnableBoolean(false);
		deepCloneRuleManageRowPojo.setNumberString(null);
		deepCloneRuleManageRowPojo.setSavedInDbBoolean(false);
		deepCloneRuleManageRowPojo.setTypeString(null);

		final List<FormulaPojo> formulaPojoList = deepCloneRuleManageRowPojo.getFormulaPojoList();
		if(CollectionUtils.isNotEmpty(formulaPojoList)) {
			for(FormulaPojo formulaPojo : formulaPojoList) {
				// Every formula item and sub item gets a new uuid, because checkAndReorganize
				// refuses rows containing the same uuid twice and the clone would otherwise share
				// uuids with its source.
				formulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
				final List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
				if(CollectionUtils.isEmpty(subFormulaPojoList)) {
					continue;
				}
				for(FormulaPojo subFormulaPojo : subFormulaPojoList) {
					subFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
				}
			}
		}
		return deepCloneRuleManageRowPojo;
	}

	// 添加.edit
	public static String addEditSuffixString(String numberString){
		// Blank numbers give null rather than ".edit".
		if(StringUtils.isBlank(numberString)) {
			return null;
		}
		return numberString + ".edit";
	}

	/**
	 * 查询规则，并加入其编辑版本（.edit）或原版本对应的规则
	 */
	public static List<EbBizruleset> getEditGroupEbBizrulesetList(List<Long> ruleIdLongList){
		// Loads the given rules and adds their partners: for a number ending in ".edit" the rule
		// without the suffix, for any other the same number plus ".edit".
		final List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
				.field("fid","fmodel","fbizctrlrangeid","fnumber","fstatus")
				.whereIn("fid",ruleIdLongList)
				.toRowList();
		// No rule found at all is an error; ids that do not exist are otherwise ignored.
		if(CollectionUtils.isEmpty(ebBizrulesetList)){
			throw new KDBizException(ResManager.loadResFormat(
					"ID为%1的业务规则不存在", "RuleManagePlugin3_9","epm-eb-formplugin",
					StrUtils.join(",",ruleIdLongList)));
		}

		LambdaUtils.run(()->{

			final Set<String> numberStringSet = ebBizrulesetList.stream().map(e->{
				if(e.getNumberString().endsWith(".edit")){
					return e.getNumberString().substring(0,e.getNumberString().length()-".edit".length());
				}else{
					return addEditSuffixString(e.getNumberString());
				}
			}).collect(Collectors.toSet());
			if(CollectionUtils.isEmpty(numberStringSet)){
				return;
			}
			// Partners are searched only in the model and business model of the first loaded rule.
			final EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
			final List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
					.field("fid","fnumber","fstatus")
					.whereEqual("fmodel",ebBizruleset.getModelLong())
					.whereEqual("fbizctrlrangeid",ebBizruleset.getBizctrlrangeidLong())
					.whereIn("fnumber",numberStringSet)
					.toRowList();
			if(CollectionUtils.isEmpty(extraEbBizrulesetList)){
				return;
			}
			// Partners are appended after the requested rules, so the list holds the requested
			// rows first.
			ebBizrulesetList.addAll(extraEbBizrulesetList);
		});
		return ebBizrulesetList;
	}

	/**
	 * Deletes rules and their dependent rows; empty input does nothing. Sub-model copies are
	 * flagged first, then formula member rows, function rows and the rules themselves are deleted,
	 * and finally member references of resource type BizRule are removed through the
	 * MemberQuoteService business service.
	 */
	public static void deleteRule(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet){
		if(CollectionUtils.isEmpty(needDeleteRuleIdLongSet)){
			return;
		}
		// 主子公司标记
		mainSubUpdateSign(modelIdLong,needDeleteRuleIdLongSet);
		// 删除科目
		DeleteServiceHelper.delete("eb_bizrulesetacc", CollUtils.getArray(new QFilter("ruleid", "in", needDeleteRuleIdLongSet)));
		// 删除函数
		DeleteServiceHelper.delete("eb_rulefunctionsentity", CollUtils.getArray(new QFilter("ruleid", "in", needDeleteRuleIdLongSet)));
		// 删除父
		DeleteServiceHelper.delete("eb_bizruleset", CollUtils.getArray(new QFilter("id", "in", needDeleteRuleIdLongSet)));
		//成员引用涉及的删除
		DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
				new Object[]{MemberQuoteResourceEnum.BizRule.getType(),needDeleteRuleIdLongSet});
	}

	/**
	 * For a model with sub models, marks the sub-model data linked to these rules with sign "2" on
	 * eb_bizruleset; a null model, empty input or a model without sub models does nothing.
	 */
	public static void mainSubUpdateSign(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet){
		if(modelIdLong != null&& CollectionUtils.isNotEmpty(needDeleteRuleIdLongSet)){
			Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelIdLong);
			if(CollectionUtils.isNotEmpty(allSubIds)){
				Set<Long> allSubDataIds = BgmdMainSubControlHelper.getInstance()
						.getDataIdsByIds("eb_bizruleset",needDeleteRuleIdLongSet,allSubIds);
				if(CollectionUtils.isNotEmpty(allSubDataIds)){
					BgmdMainSubControlHelper.getInstance()
							.updateSubSign("eb_bizruleset", "2", allSubDataIds);
				}
			}
		}
	}

    /**
     * 发布
     */
    public static List<RuleReleaseChangePojo> release(Collection<Long> ruleIdLongCollection) {
        // Publishes the given rules and returns, for each one, its input id and number and the id
        // it ends up under.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空"
                    , "DynamicEntryEntityUtils_7"
                    , "epm-eb-formplugin"));
        }

        // The first id fixes the model and business model for every later query in this method.
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field("fmodel", "fbizctrlrangeid").whereEqual("fid", ruleIdLongCollection.iterator().next()).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空"
                    , "DynamicEntryEntityUtils_7"
                    , "epm-eb-formplugin"));
        }

        Map<Long, RuleReleaseChangePojo> ruleReleaseChangePojoMap = new HashMap<>(16);
        List<EbBizruleset> ebBizrulesetList =
                OrmBuilder.clazz(EbBizruleset.class)
                        .field("fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus","frulebatch")
                        .whereIn("fid", ruleIdLongCollection).toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空"
                    , "DynamicEntryEntityUtils_7"
                    , "epm-eb-formplugin"));
        }

        // The rows are rebuilt as editor rows so the full save-time validation can be applied to
        // them.
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLongCollection));
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        // Passing null as open pojo runs every check, so release refuses rules that fail
        // validation.
        checkAndReorganize(null, modelPojo);

        LambdaUtils.run(() -> {
            // Rules locked by another user block release; locks held by the current user do not.
            String mutexMessageString = getMutexMessageString(Lists.newArrayList(ruleIdLongCollection));
            if (StringUtils.isBlank(mutexMessageString)) {
                return;
            }

            throw new KDBizException(mutexMessageString);
        });

        // Stripping ".edit" groups numbers; two selected rules in one group, such as X and X.edit,
        // cannot be released together.
        List<List<EbBizruleset>> groupEbBizrulesetList =
                ebBizrulesetList.stream().collect(Collectors.groupingBy(
                        item -> StringUtils.substringBeforeLast(item.getNumberString(), ".edit"))
                ).values().stream().filter(item -> item.size() > 1).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(groupEbBizrulesetList)) {
            String messageString = groupEbBizrulesetList.stream()
                    .map(itemEbBizrulesetList -> itemEbBizrulesetList.stream()
                            .map(EbBizruleset::getNumberString)
                            .collect(Collectors.joining(",", "[", "]"))
                    )
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中%1为同组规则"
                    , "DynamicEntryEntityUtils_8"
                    , "epm-eb-formplugin"
                    , messageString));
        }

        // Already enabled rules are refused, so only unpublished rules pass.
        List<EbBizruleset> enableEbBizrulesetList =
                ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
            String contentString = enableEbBizrulesetList.stream()
                    .map(EbBizruleset::getNumberString)
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中%1已是发布状态"
                    , "DynamicEntryEntityUtils_9"
                    , "epm-eb-formplugin"
                    , contentString));
        }

        // Any other row in the same model and business model carrying a selected number means the
        // number is not unique.
        List<EbBizruleset> repetitiveEbBizrulesetList =
                OrmBuilder.clazz(EbBizruleset.class)
                        .field("fid", "fnumber")
                        .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                        .whereEqual("fbizctrlrangeid",firstEbBizruleset.getBizctrlrangeidLong())
                        .whereIn("fnumber", ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet()))
                        .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                        .toRowList();
        if (CollectionUtils.isNotEmpty(repetitiveEbBizrulesetList)) {
            String contentString = repetitiveEbBizrulesetList.stream()
                    .map(itemEbBizrulesetList -> repetitiveEbBizrulesetList.stream()
                            .map(EbBizruleset::getNumberString)
                            .collect(Collectors.joining(",", "[", "]"))
                    )
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("同一体系同一业务模型下存在相同编码的规则%1"
                    , "RuleReleasePlugin_19"
                    , "epm-eb-formplugin"
                    , contentString));
        }

        // Rows to delete are the partners of the selected rules (X for X.edit and X.edit for X)
        // plus rows with the selected numbers, in the same model and business model and excluding
        // the selected rows. They are deleted here through deleteRule and returned for the steps
        // below, or null when none exist.
        List<EbBizruleset> needDeleteEbBizrulesetList = LambdaUtils.get(() -> {
            Set<String> needDeleteRuleNumberStringSet =
                    ebBizrulesetList.stream().map(item -> {
                        if (item.getNumberString().endsWith(".edit")) {
                            return StringUtils.substringBeforeLast(item.getNumberString(), ".edit");
                        }

                        return RuleUtils.addEditSuffixString(item.getNumberString());
                    }).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(needDeleteRuleNumberStringSet)) {
                return null;
            }

            List<EbBizruleset> _needDeleteEbBizrulesetList =
                    OrmBuilder.clazz(EbBizruleset.class)
                            .field("fid", "fnumber")
                            .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                            .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                            .whereIn("fnumber", Sets.union(
                                    needDeleteRuleNumberStringSet,
                                    ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet())))
                            .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                            .toRowList();
            if (CollectionUtils.isEmpty(_needDeleteEbBizrulesetList)) {
                return null;
            }

            Set<Long> _needDeleteRuleIdLongSet = _needDeleteEbBizrulesetList.stream().map(item -> item.getIdLong())
                    .collect(Collectors.toSet());
            log.info("Delete rule:" + JsonUtils.getJsonString(_needDeleteRuleIdLongSet));
            deleteRule(firstEbBizruleset.getModelLong(), _needDeleteRuleIdLongSet);

            return _needDeleteEbBizrulesetList;
        });

        // Each selected rule is enabled and renamed without ".edit"; by default it keeps its own
        // id in the change record.
        LambdaUtils.run(() -> {
            for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                RuleReleaseChangePojo ruleReleaseChangePojo = new RuleReleaseChangePojo();
                ruleReleaseChangePojo.setInputRuleIdLong(ebBizruleset.getIdLong());
                ruleReleaseChangePojo.setInputRuleNumberString(ebBizruleset.getNumberString());
                ruleReleaseChangePojo.setOutputRuleIdLong(ebBizruleset.getIdLong());
                ruleReleaseChangePojoMap.put(ruleReleaseChangePojo.getInputRuleIdLong(), ruleReleaseChangePojo);

                OrmBuilder.clazz(EbBizruleset.class).setSqlString("fstatus=?,fnumber=?")
                        .param(Lists.newArrayList(EbBizrulesetStatusEnum.ENABLE.getDbStatusString(), StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit")))
                        .whereEqual("fid", ebBizruleset.getIdLong()).update();
            }

            if (CollectionUtils.isEmpty(needDeleteEbBizrulesetList)) {
                return;
            }

            // Originals that were just deleted (numbers without ".edit"), keyed by number, so each
            // released edit can take over its original's id.
            Map<String, EbBizruleset> ebBizrulesetMap =
                    needDeleteEbBizrulesetList.stream()
                            .filter(item -> !item.getNumberString().endsWith(".edit"))
                            .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
            if (MapUtils.isEmpty(ebBizrulesetMap)) {
                return;
            }

            List<EbBizruleset> editEbBizrulesetList =
                    ebBizrulesetList.stream()
                            .filter(item -> item.getNumberString().endsWith(".edit")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(editEbBizrulesetList)) {
                return;
            }

            // Worked case: selected "A:1:5.edit" with id 200, deleted original "A:1:5" with id
            // 100. Row 200 becomes id 100, its formula member and function rows move to rule 100,
            // references are rebuilt for 100, and the change record reports 200 to 100.
            for (EbBizruleset ebBizruleset : editEbBizrulesetList) {

                EbBizruleset originEbBizruleset
                        = ebBizrulesetMap.get(StringUtils.substringBeforeLast(ebBizruleset.getNumberString(),".edit"));
                if (originEbBizruleset == null) {
                    continue;
                }

                RuleReleaseChangePojo ruleReleaseChangePojo = ruleReleaseChangePojoMap.get(ebBizruleset.getIdLong());
                ruleReleaseChangePojo.setOutputRuleIdLong(originEbBizruleset.getIdLong());

                OrmBuilder.clazz(EbBizruleset.class).setColumnString("fid")
                        .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                        .whereEqual("fid", ebBizruleset.getIdLong()).update();

                OrmBuilder.clazz(EbBizruleformulaacc.class).setColumnString("fruleid")
                        .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                        .whereEqual("fruleid", ebBizruleset.getIdLong()).update();

                OrmBuilder.clazz(EbRulefunction.class).setColumnString("fruleid")
                        .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                        .whereEqual("fruleid", ebBizruleset.getIdLong()).update();

                // References are rebuilt from the rule as it now stands under the original id.
                List<RuleManageRowPojo> originRuleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(originEbBizruleset.getIdLong()));
                List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(originRuleManageRowPojoList);
                if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                    continue;
                }

                QuoteSave.get().save(memberQuoteDaoList);
            }

            // The edit ids no longer exist after the move, so their sub-model sign is updated and
            // their member references deleted.
            Set<Long> needDeleteRuleIdLongSet =
                    editEbBizrulesetList.stream()
                            .map(item -> item.getIdLong()).collect(Collectors.toSet());
            // 更新主子公式标志
            RuleUtils.mainSubUpdateSign(firstEbBizruleset.getModelLong(), needDeleteRuleIdLongSet);

            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                    new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
        });

        // For batch-generated rules, the remaining unpublished rules of the same batch in the
        // model are deleted.
        LambdaUtils.run(() -> {
            List<EbBizruleset> ruleBatchEbBizrulesetList =
                    ebBizrulesetList.stream().filter(item -> ObjUtils.notNullOrZero(item.getRulebatchLong()))
                            .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
                return;
            }

            Set<Long> ruleBatchIdLongSet =
                    ruleBatchEbBizrulesetList.stream().map(item -> item.getRulebatchLong()).collect(Collectors.toSet());
            for (Long ruleBatchIdLong : ruleBatchIdLongSet) {
                OrmBuilder.clazz(EbBizruleset.class)
                        .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                        .whereEqual("frulebatch", ruleBatchIdLong)
                        .whereEqual("fstatus",EbBizrulesetStatusEnum.NOT_ENABLE)
                        .delete();
            }
        });

        // After the changes the business model's rules are reloaded, checked for overlapping
        // scopes, and the rule graph is updated for the released and deleted ids.
        LambdaUtils.run(() -> {
            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(firstEbBizruleset.getBizctrlrangeidLong(), true, null);
            checkScopeOfApplicationOverlap(ruleDtoList);

            Set<Long> affectedRuleIdLongSet =
                    ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(needDeleteEbBizrulesetList)) {
                affectedRuleIdLongSet.addAll(
                        needDeleteEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()));
            }

            // 更新图
            RuleGraphService.getInstance().updateGraphByBizCtrlRange(
                    firstEbBizruleset.getBizctrlrangeidLong(), ruleDtoList, affectedRuleIdLongSet,
                    firstEbBizruleset.getModelLong());
        });

        // One record per selected rule, in no fixed order since they come from a HashMap.
        return new ArrayList<>(ruleReleaseChangePojoMap.values());
    }

    /**
     * Sets enabled rules among the given ids back to not enabled, then disables their relations
     * and refreshes execution case status for the business model.
     */
    public static void cancelRelease(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("待取消发布的规则为空"
                    , "RuleManagePlugin3_26"
                    , "epm-eb-formplugin"));
        }

        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        // Model and business model come from the first id; rules of other models in the input are
        // not separated.
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field("fmodel", "fbizctrlrangeid")
                .whereEqual("fid", firstRuleIdLong).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则"
                    , "RuleManagePlugin3_34"
                    , "epm-eb-formplugin"
                    , firstRuleIdLong));
        }

        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus")
                .whereIn("fid", ruleIdLongCollection).toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则"
                    , "RuleManagePlugin3_34"
                    , "epm-eb-formplugin"
                    , StrUtils.join(",", ruleIdLongCollection)));
        }

        // Only enabled rules are changed; if none of the given rules is enabled, an error is
        // raised.
        ebBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("所选的规则已是未发布状态"
                    , "RuleManagePlugin3_33"
                    , "epm-eb-formplugin"));
        }

        Set<Long> enableRuleIdLongSet =
                ebBizrulesetList.stream().map(item -> ObjUtils.getLong(item.getIdLong())).collect(Collectors.toSet());
        OrmBuilder.clazz(EbBizruleset.class).field("fstatus")
                .param(ObjUtils.getObjectArray(EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString()))
                .whereIn("fid", enableRuleIdLongSet).update();

        // Relations are disabled for the same enabled ids in the first rule's business model.
        RuleRelationService.getInstance().disableRules(firstEbBizruleset.getBizctrlrangeidLong(), enableRuleIdLongSet);

        RuleCaseService.getInstance().updateStatus(firstEbBizruleset.getModelLong(), firstEbBizruleset.getBizctrlrangeidLong());
    }

    /**
     * Lists rules locked by other users as "X is being edited by Y" items joined with commas; null
     * when there is no lock or only the current user's locks.
     */
    public static String getMutexMessageString(List<Long> ruleIdLongList) {
        List<MutexPojo> mutexPojoList = getRuleMutexPojoList(ruleIdLongList);
        if (CollectionUtils.isEmpty(mutexPojoList)) {
            return null;
        }

        RequestContext requestContext = RequestContext.get();
        long currUserIdLong = requestContext.getCurrUserId();
        List<MutexPojo> notCurrentUserMutexPojoList =
                mutexPojoList.stream().filter(item -> currUserIdLong != item.getUserIdLong())
                        .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notCurrentUserMutexPojoList)) {
            return null;
        }

        return notCurrentUserMutexPojoList.stream()
                .map(
                    item -> ResManager.loadResFormat("%1正在被%2编辑"
                            , "RuleManagePlugin3_29"
                            , "epm-eb-formplugin"
                            , item.getParamString(), item.getUserNameString())
                )
                .collect(Collectors.joining(","));
    }

    /**
     * Lock keys are the rule ids prefixed with RULE_MUTEX_KEY_STRING.
     */
    public static List<MutexPojo> getRuleMutexPojoList(List<Long> ruleIdLongList) {
        return LockUtils.getMutexList(LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    /**
     * Records the current user as holder of each rule lock, with the rule number as the parameter
     * shown to others by getMutexMessageString.
     */
    public static List<MutexPojo> setRuleMutexPojoList(Map<Long, String> ruleIdAndNumberMap) {
        RequestContext requestContext = RequestContext.get();
        List<MutexPojo> mutexPojoList = ruleIdAndNumberMap.entrySet().stream().map(item -> {
            MutexPojo mutexPojo = new MutexPojo();
            mutexPojo.setOriginKeyString(ObjUtils.getString(item.getKey()));
            mutexPojo.setKeyString(LockUtils.getPrefixKeyString("RULE_MUTEX_KEY_STRING", mutexPojo.getOriginKeyString()));
            mutexPojo.setUserIdLong(requestContext.getCurrUserId());
            mutexPojo.setUserNameString(requestContext.getUserName());
            mutexPojo.setParamString(item.getValue());
            return mutexPojo;
        }).collect(Collectors.toList());
        return LockUtils.setMutexList(mutexPojoList);
    }

    /**
     * Releases the rule locks under the model id; nothing happens without a model id or rules.
     */
    public static void removeRuleMutexPojoList(Long modelIdLong, List<Long> ruleIdLongList) {
        if (ObjUtils.nullOrZero(modelIdLong) || CollectionUtils.isEmpty(ruleIdLongList)) {
            return;
        }

        LockUtils.removeMutexPojoList(ObjUtils.getString(modelIdLong), LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    /**
     * 生成执行方案模型
     *
     * @param ruleIdLongCollection
     * @return
     */
    public static EbExecutecase createExecuteCase(Collection<Long> ruleIdLongCollection) {
        // Builds and saves an execution case holding the selected rules and every rule reachable
        // from them in the business model's dependency graph, ordered by graph depth.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin"));
        }
        // 从第一个，获取模型ID

        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fmodel"})
                .whereEqual("fid", firstRuleIdLong)
                .getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则", "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fusescope"})
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();

        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin"));
        }
        Set<Long> ruleIdLongSet = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
        // Model and business model of the case come from the first loaded rule.
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);

        // The rule cache of the business model is cleared so the graph is built from current data.
        RuleCacheService.getInstance().clearCache(ebBizruleset.getBizctrlrangeidLong());
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(ebBizruleset.getBizctrlrangeidLong());

        // 获取此图所有节点和边
        MutableGraph<String> mutableGraph = GraphBuilder.directed().allowsSelfLoops(false).build();
        for (GraphNode graphNode : graph.nodes()) {

            mutableGraph.addNode(ObjUtils.getString(graphNode.getNodeId()));
        }


        for (EndpointPair<GraphNode> edge : graph.edges()) {
            mutableGraph.putEdge(ObjUtils.getString(edge.nodeU().getNodeId()), ObjUtils.getString(edge.nodeV().getNodeId()));
        }
        // 获取规则集的子图
        Set<String> reachableNodeSet = ruleIdLongSet.stream().map(item -> Graphs.reachableNodes(mutableGraph, ObjUtils.getString(item))).flatMap(item -> item.stream()).collect(Collectors.toSet());
        MutableGraph<String> subGraph = Graphs.inducedSubgraph(mutableGraph, reachableNodeSet);

        // <editor-fold defaultstate="collapsed" desc="关联规则集的处理">
        RelationGraphNodePojoTree relationGraphNodePojoTree = RelationGraphUtils.getRelationGraphNodePojoTree(subGraph);

        List<String> ruldIdStringList = ruleIdLongCollection.stream().map(item -> ObjUtils.getString(item)).collect(Collectors.toList());

        // Sort order: depth in the relation tree first, then position in the caller's list (rules
        // not passed in come after all passed ones), then the tree's own order.
        Comparator<RelationGraphNodePojoTree> relationGraphNodePojoTreeComparator = Comparator.<RelationGraphNodePojoTree, Integer>comparing(RelationGraphNodePojoTree::getDeepInteger)
                .thenComparing(item -> {
                    int indexInt = ruldIdStringList.indexOf(item.getCurrentString());

                    if (indexInt < 0) {
                        return Integer.MAX_VALUE;
                    }
                    return indexInt + 1;
                })
                .thenComparing(RelationGraphNodePojoTree::getOrderInteger);

        // The tree's artificial root is excluded, leaving only rule ids.
        List<Long> sortedNodeIdLongList = RelationGraphUtils.getItemRelationGraphNodePojoTreeList(relationGraphNodePojoTree)
                .stream()
                .filter(item -> !"DEFAULT_ROOT_NODE_ID_STRING".equals(item.getCurrentString()))
                .sorted(relationGraphNodePojoTreeComparator)
                .map(item -> ObjUtils.getLong(item.getCurrentString())).collect(Collectors.toList());

        // Reachable rules that were not passed in are loaded too, so the case runs them as well.
        List<EbBizruleset> needSortEbBizrulesetList = LambdaUtils.get(() -> {
            List<Long> extraRuleIdLongList = sortedNodeIdLongList.stream()
                    .filter(item -> !ruleIdLongSet.contains(item))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(extraRuleIdLongList)) {
                return ebBizrulesetList;
            }

            // 在提出不在传入的规则集范围内的规则
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fusescope"})
                    .whereIn("fid", extraRuleIdLongList)
                    .toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return ebBizrulesetList;
            } else {

                return ListUtils.union(ebBizrulesetList, extraEbBizrulesetList);
            }
        });


        // The final order follows the sorted node list; a rule missing from that list gets key 0
        // and sorts first.
        needSortEbBizrulesetList = needSortEbBizrulesetList
                // 顺序就根据上面的列表
                .stream()
                .sorted(Comparator.comparing(item -> sortedNodeIdLongList.indexOf(item.getIdLong()) + 1))
                .collect(Collectors.toList());
        // </editor-fold>

        // 此时,长度要按照关联规则集,再处理,不能为 传入的所有规则集数量

        EbExecutecase ebExecutecase = new EbExecutecase();
        ebExecutecase.setIdLong(GlobalIdUtil.genGlobalLongId());
        // The case number is "ZD-" plus the generated id, and the name repeats the number.
        ebExecutecase.setNumberString("ZD-" + ebExecutecase.getIdLong());
        ebExecutecase.setNameString(ebExecutecase.getNumberString());
        ebExecutecase.setModelidLong(ebBizruleset.getModelLong());
        ebExecutecase.setBusinessmodelidLong(ebBizruleset.getBizctrlrangeidLong());
        // The rule count is that of the final list, including the reachable extra rules.
        ebExecutecase.setRuleamountLong(ObjUtils.getLong(needSortEbBizrulesetList.size()));
        List<EbExecutecaseRule> ebExecutecaseRuleList = needSortEbBizrulesetList.stream().map(item -> {
            EbExecutecaseRule ebExecutecaseRule = new EbExecutecaseRule();
            ebExecutecaseRule.setEntryidLong(GlobalIdUtil.genGlobalLongId());
            ebExecutecaseRule.setIdLong(ebExecutecase.getIdLong());
            ebExecutecaseRule.setBizruleidLong(item.getIdLong());
            // 这里的执行范围是 从规则生成过来的
            ebExecutecaseRule.setScopeString(item.getUsescopeString());
            return ebExecutecaseRule;
        }).collect(Collectors.toList());
        // 保存到数据库中
        Date date = TimeServiceHelper.now();
        Long userIdLong = UserUtils.getUserId();
        // Stored as an eb_bizruledimfilter object whose ruleentity entries carry rule id, use
        // scope and a sequence starting at 1.
        DynamicObject bizruledimfilterDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruledimfilter");
        bizruledimfilterDynamicObject.set("id", ebExecutecase.getIdLong());
        bizruledimfilterDynamicObject.set("name", ebExecutecase.getNameString());
        bizruledimfilterDynamicObject.set("number", ebExecutecase.getNumberString());
        bizruledimfilterDynamicObject.set("model", ebExecutecase.getModelidLong());
        bizruledimfilterDynamicObject.set("businessmodel", ebExecutecase.getBusinessmodelidLong());
        bizruledimfilterDynamicObject.set("ruleamount", ebExecutecase.getRuleamountLong());
        bizruledimfilterDynamicObject.set("createtime", date);
        bizruledimfilterDynamicObject.set("modifytime", date);
        bizruledimfilterDynamicObject.set("creator", userIdLong);
        bizruledimfilterDynamicObject.set("modifier", userIdLong);
        DynamicObjectCollection ruleentityDynamicObjectCollection = bizruledimfilterDynamicObject.getDynamicObjectCollection("ruleentity");
        ruleentityDynamicObjectCollection.clear();
        for (int i = 0; i < ebExecutecaseRuleList.size(); i++) {
            EbExecutecaseRule ebExecutecaseRule = ebExecutecaseRuleList.get(i);
            DynamicObject dynamicObject = ruleentityDynamicObjectCollection.addNew();
            dynamicObject.set("bizrule", ebExecutecaseRule.getBizruleidLong());
            dynamicObject.set("scope", ebExecutecaseRule.getScopeString());
            dynamicObject.set("seq", ObjUtils.getLong(i + 1));
        }

        // 此处保存模型
        SaveServiceHelper.save(new DynamicObject[]{bizruledimfilterDynamicObject});

        return ebExecutecase;
    }

    /**
     * 从规则的信息中获取,一个业务模型中规则再生成的数量
     *
     * @param modelIdLong
     * @param sizeInt
     * @return
     */
    public static List<Long> getRuleAutoIncrementNumberLongList(Long modelIdLong, int sizeInt) {


        // Draws sizeInt numbers from the code rule of epm_rule_auto_increment by creating that
        // many unsaved objects for the model. Each number is stripped of leading zeros and parsed,
        // so "000123" gives 123.
        if (ObjUtils.nullOrZero(modelIdLong)) {
            throw new KDBizException(ResManager.loadResFormat("体系ID不可为空", "RuleErrorInfo_31", "epm-eb-formplugin"));
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(sizeInt);

        for (int i = 0; i < sizeInt; i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_rule_auto_increment");
            dynamicObject.set("modelid", modelIdLong);
            dynamicObjectList.add(dynamicObject);
        }


        List<String> numberStringList = CodeRuleServiceUtils.getNumberStringList("epm_rule_auto_increment", dynamicObjectList);
        if (CollectionUtils.isEmpty(numberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败", "RuleErrorInfo_30", "epm-eb-formplugin"));
        }
        return numberStringList.stream().map(item -> {

            if (StringUtils.isBlank(item)) {
                throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败", "RuleErrorInfo_30", "epm-eb-formplugin"));
            }

            // 去除开头的 0
            item = item.replaceAll("^(0+)", "");
            // An all-zero number becomes empty and is refused, as are non-numeric values.
            if (!NumberUtils.isCreatable(item)) {
                throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败", "RuleErrorInfo_30", "epm-eb-formplugin"));
            }
            return NumberUtils.createLong(item);
        }).collect(Collectors.toList());
    }

    /**
     * 是否为子模型（层级大于1）
     *
     * @param modelIdLong
     * @return
     */
    public static boolean getSubModelBoolean(Long modelIdLong) {
        // 通过 cachehelper 查询体系对象
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // A level greater than 1 counts as a sub model; a null level does not.
        return modelCacheHelper.getModelobj().getLevelLong() != null && modelCacheHelper.getModelobj().getLevelLong() > 1;
    }

    /**
     * Reorders the non-main members of member items by dimension sequence. With a null item every
     * item of the row is sorted; otherwise only the given one.
     */
    public static void sortFormulaPojo(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        List<FormulaPojo> formulaPojoList = LambdaUtils.get(() -> {
            if (formulaPojo == null) {
                return ruleManageRowPojo.getFormulaPojoList();
            }
            return Lists.newArrayList(formulaPojo);

        });

        if (CollectionUtils.isEmpty(formulaPojoList)) {
            return;
        }
        // <editor-fold defaultstate="collapsed" desc="将所有的维度,根据所有的维度,重写排序">
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        List<kd.epm.eb.common.model.Dimension> leftDimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(getLeftDataSetIdLong(ruleManageRowPojo));

        for (FormulaPojo itemFormulaPojo : formulaPojoList) {
            if (!"member".equals(itemFormulaPojo.getTypeString())) {
                continue;
            }
            List<FormulaMembPojo> notMainMemberList = itemFormulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) {
                continue;
            }

            // The item's own account member, if any, decides which dataset's dimension order
            // applies.
            String currentFormulaPojoAccountMemberNumberString = notMainMemberList.stream()
                    .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()))
                    .map(item -> item.getNumberString()).findFirst().orElse(null);

            // 没有科目成员时使用左侧数据集的维度, 否则取科目成员所属数据集的维度
            List<kd.epm.eb.common.model.Dimension> rightDimensionList =  LambdaUtils.get(() -> {

                if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)) {
                    return leftDimensionList;
                }
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), currentFormulaPojoAccountMemberNumberString);
                return DatasetServiceHelper.getInstance().listDimensionByDatasetId(accountMember.getDatasetId());
            });

            // 对传入进来的维度信息重赋值
            // 需要将科目维度加入维度列表
            kd.epm.eb.common.model.Dimension accountDim = new kd.epm.eb.common.model.Dimension(0L, SysDimensionEnum.Account.getChineseName(), SysDimensionEnum.Account.getNumber());
            // Account is put into the list so it has a position; dimensions not in the list get
            // index -1 and sort first.
            rightDimensionList.add(0, accountDim);
            List<kd.epm.eb.common.model.Dimension> scopeOfMemberDimensionList = rightDimensionList.stream().sorted(Comparator.comparingInt(kd.epm.eb.common.model.Dimension::getSeq)).collect(Collectors.toList());
            List<String> scopeOfMemberDimensionNumberStringList = scopeOfMemberDimensionList.stream()
                    .map(item -> item.getNumber())
                    .collect(Collectors.toList());
            // Sorting uses each member's dimension position in the sequence-ordered list.
            notMainMemberList = notMainMemberList.stream()
                    .sorted(Comparator.comparing(item -> scopeOfMemberDimensionNumberStringList.indexOf(item.getDimNumber())))
                    .collect(Collectors.toList());
            itemFormulaPojo.setNotMainMemberList(notMainMemberList);
        }
        // </editor-fold>

    }

    /**
     * 获取当前行科目成员所属的数据集ID
     *
     * @param modelIdLong
     * @param ruleManageRowPojo
     * @return
     */
    public static Long getDatesetIdLong(Long modelIdLong, RuleManageRowPojo ruleManageRowPojo) {
        // Returns the dataset of the row's account member: the first formula item when Account is
        // the main dimension, else the first Account scope member; null without an Account scope
        // or when that member is unknown.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 如果当前行是科目维度，取第一个运算成员的数据集
        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            String accountMemberNumberString = ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
            return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString).getDatasetId();
        }

        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));

        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
            return null;
        }

        // 获取科目的数据集  先取第一个容错处理

        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
        if(member == null){
            return null;
        }
        return member.getDatasetId();

    }

    /**
     * One automatically numbered rule number for the row.
     */
    public static String getAutoIncrementRuleNumberString( RuleManageRowPojo ruleManageRowPojo) {
        return getAutoIncrementRuleNumberStringList(ruleManageRowPojo, 1).get(0);
    }

    /**
     * 规则自动生成编码的基础部分（不含自增序号）
     *
     * @return
     */
    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo) {
        // Base number from the row and its first formula item, the left member.
        return getBaseNumberString(ruleManageRowPojo, ruleManageRowPojo.getFormulaPojoList().get(0));
    }

    /**
     * 获取规则所有自动生成
     *
     * @param ruleManageRowPojo
     * @param sizeInteger       指定的数量
     * @return
     */
    public static List<String> getAutoIncrementRuleNumberStringList(RuleManageRowPojo ruleManageRowPojo, Integer sizeInteger) {
        // Every requested number shares the base and differs only by sequence: base
        // "Account:4001:" with sequences 17 and 18 gives "Account:4001:17" and "Account:4001:18".
        String baseNumberString = getBaseNumberString(ruleManageRowPojo);
        List<String> ruleNumberStringList = new ArrayList<>(sizeInteger);
        for (int i = 0;i<sizeInteger;i++){
            // 每个编码使用相同的基础编码
            ruleNumberStringList.add(baseNumberString);
        }


        // 查询过滤一次,保证不重复
        List<Long> ruleAutoIncrementNumberLongList = getSkipExistNumberRuleAutoIncrementNumberLongList(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()), ruleNumberStringList);

        return LambdaUtils.getList(sizeInteger, indexInteger -> baseNumberString + ruleAutoIncrementNumberLongList.get(indexInteger));
    }

    /**
     * @param modelIdLong
     * @param ruleBaseNumberStringList
     * @return
     */
    public static List<Long> getSkipExistNumberRuleAutoIncrementNumberLongList(Long modelIdLong, List<String> ruleBaseNumberStringList) {
        // Draws one sequence per base, builds the candidate numbers and checks the model for any
        // in use. On a clash it spends 100 further sequences and draws again recursively until no
        // candidate exists.
        if (IDUtils.isEmptyLong(modelIdLong) || CollectionUtils.isEmpty(ruleBaseNumberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败", "RuleErrorInfo_30", "epm-eb-formplugin"));
        }
        int ruleBaseNumberStringListSizeInt = ruleBaseNumberStringList.size();
        List<Long> ruleAutoIncrementNumberLongList = getRuleAutoIncrementNumberLongList(modelIdLong, ruleBaseNumberStringListSizeInt);
        // 然后去查询字段

        List<String> ruleNumberStringList =  new ArrayList<>(ruleBaseNumberStringListSizeInt);
        for (int i = 0; i < ruleBaseNumberStringListSizeInt; i++) {
            ruleNumberStringList.add(ruleBaseNumberStringList.get(i) + ruleAutoIncrementNumberLongList.get(i));
        }

        QFilter qFilter1 = new QFilter("model", "=", modelIdLong);
        QFilter qFilter2 = new QFilter("number", "in", ruleNumberStringList);

        boolean existBoolean = QueryServiceHelper.exists("eb_bizruleset", new QFilter[]{qFilter1, qFilter2});
        if (existBoolean) {
            // 编号已存在时，先跳过100个自增序号
            RuleUtils.getRuleAutoIncrementNumberLongList(modelIdLong, 100);
            // 重新获取
            ruleAutoIncrementNumberLongList =  getSkipExistNumberRuleAutoIncrementNumberLongList(modelIdLong, ruleBaseNumberStringList);
        }
        return ruleAutoIncrementNumberLongList;
    }

    /**
     * Sub models prefix the model number, for example "M01:Account:4001:" for a sub model numbered
     * M01.
     */
    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        String baseNumberString = getBaseNumberWithoutModelNumberString(ruleManageRowPojo, formulaPojo);
        // 如果是子模型，就加上模型的 Number
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        if (getSubModelBoolean(modelIdLong)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            return modelCacheHelper.getModelobj().getNumber()+":"+baseNumberString;
        }
        return baseNumberString;
    }

    /**
     * 自动生成的Number排除掉自增序号部分
     *
     * @return
     */
    public static String getBaseNumberWithoutModelNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        // Base without model prefix: main dimension number and member number, each followed by a
        // colon, for example "Account:4001:".
        return  ruleManageRowPojo.getDimensionNumberString() + ":" + formulaPojo.getNumberString() + ":";
    }

    /**
     * 获取业务规则成员引用关系列表
     */
    public static List<MemberQuoteDao> getScopeOfApplicationMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Builds member references from each row's use scope, both included and removed members.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Period variables of the model are loaded once for all rows.
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
                .field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
                .whereEqual("fmodelid", modelIdLong).toRowList();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                continue;
            }
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                for (List<RuleRangMemberPojo> ruleRangMemberPojoList : Lists
                        .newArrayList(ruleRangePojo.getRuleRangMemberPojoList(), ruleRangePojo.getRemoveRuleRangMemberPojoList())) {
                    if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                        continue;
                    }
                    Dimension dimension = dimensionMap.get(ruleRangePojo.getNumberString());
                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                        // Property entries reference the property value, with zero business model
                        // and dimension ids.
                        if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                            RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(ruleRangePojo.getNumberString(),
                                    propRuleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNumberString());
                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, 0L, 0L, propertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                        } else if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
                            Long dimensionIdLong = dimension.getId();
                            for (EbPeriodvariable ebPeriodvariable : ebPeriodvariableList) {
                                if (dimensionIdLong.equals(ebPeriodvariable.getDimensionidLong())
                                ) {
                                    if (ebPeriodvariable.getNumberString().equals(ruleRangMemberPojo.getNumberString())) {
                                        memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), ebPeriodvariable.getIdLong(),
                                                MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                    } else if ("@BaseY".equals(ebPeriodvariable.getNumberString())) {
                                        memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE,
                                                MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                    }
                                }
                            }
                        } else {
                            // Plain members are resolved in the business model's view; unknown
                            // numbers add nothing.
                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), ruleRangMemberPojo.getNumberString());
                            if (member != null) {
                                memberQuoteDaoList
                                        .add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            }
                        }
                    }
                }

            }
        }
        return memberQuoteDaoList;
    }

    /**
     * 获取业务规则成员引用关系列表
     */
    public static List<MemberQuoteDao> getFormulaMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Builds member references from each row's formula items; rows whose main dimension is
        // unknown or whose formula is empty add nothing.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
                .field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
                .whereEqual("fmodelid", modelIdLong).toRowList();
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Dimension mainDimension = dimensionMap.get(ruleManageRowPojo.getDimensionNumberString());
            if (mainDimension == null) {
                continue;
            }
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            Member member;
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            for (FormulaPojo formulaPojo : formulaPojoList) {
                if (formulaPojo == null || StringUtils.isBlank(formulaPojo.getTypeString())) {
                    continue;
                }
                if ("member".equals(formulaPojo.getTypeString())) {
                    // Member items reference their main dimension member, then their members of
                    // other dimensions.
                    member = modelCacheHelper.getMember(mainDimension.getNumber(), viewMap.get(mainDimension.getNumber()), formulaPojo.getNumberString());
                    if (member != null) {
                        memberQuoteDaoList
                                .add(new MemberQuoteDao(modelIdLong, businessModelIdLong, mainDimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                    }
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        continue;
                    }
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        // Non-main members whose id string is not numeric are skipped before
                        // variable or member handling.
                        if (formulaMembPojo == null || !NumberUtils.isCreatable(formulaMembPojo.getMemberIdString())) {
                            continue;
                        }
                        Dimension notMainDimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                        if (notMainDimension == null) {
                            continue;
                        }
                        if (Boolean.TRUE.equals(formulaMembPojo.isVariable())) {
                            // 变量
                            Long dimensionIdLong = notMainDimension.getId();
                            EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList,
                                    item -> dimensionIdLong.equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()));
                            if (ebPeriodvariable == null) {
                                continue;
                            }
                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, notMainDimension.getId(), ebPeriodvariable.getIdLong(),
                                    MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                        } else {
                            // 成员
                            member = modelCacheHelper.getMember(notMainDimension.getNumber(), viewMap.get(notMainDimension.getNumber()), formulaMembPojo.getNumberString());
                            if (member != null) {
                                memberQuoteDaoList
                                        .add(new MemberQuoteDao(modelIdLong, businessModelIdLong, notMainDimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            }
                        }
                    }
                } else if ("function".equals(formulaPojo.getTypeString())) {
                    // New-style functions supply their own references; older function trees are
                    // read by position as in getRuleRefMember.
                    if (formulaPojo.isNewFun()) {
                        IRuleFunction iRuleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                        List<MemberQuoteDao> funQuoteList = iRuleFunction.genFunctionRefQuote(modelIdLong, businessModelIdLong, ruleIdLong);
                        if (funQuoteList != null) {
                            memberQuoteDaoList.addAll(funQuoteList);
                        }
                    }
                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }
                    String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                    if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) {
                        // 判断从属关系：[维度][类型:indivisible], [维度成员][类型:member]
                        if (subFormulaPojoList.size() != 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }
                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                        if (!"member".equals(memberFormulaPojo.getTypeString())) {
                            continue;
                        }
                        Dimension dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                        member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), memberFormulaPojo.getNumberString());
                        if (member != null) {
                            memberQuoteDaoList
                                    .add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                        }

                    } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) {
                        // 有效成员数统计
                        if (subFormulaPojoList.size() < 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }
                        for (int i = 4; i < subFormulaPojoList.size(); i++) {
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                            if ("member".equals(memberFormulaPojo.getTypeString())) {
                                String memberNumberString = memberFormulaPojo.getNumberString();
                                if (StringUtils.isBlank(memberNumberString)) {
                                    continue;
                                }
                                String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                                if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                    continue;
                                }
                                String realMemberNumberString = memberNumberString.substring(0, memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);
                                Dimension dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                                member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), realMemberNumberString);
                                if (member != null) {
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                            }
                        }
                    } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {
                        Dimension accountDim = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                        for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                            if (subFormulaPojo != null && "member".equals(subFormulaPojo.getTypeString())) {
                                member = modelCacheHelper.getMember(accountDim.getNumber(), viewMap.get(accountDim.getNumber()), subFormulaPojo.getNumberString());
                                if (member != null) {
                                    memberQuoteDaoList
                                            .add(new MemberQuoteDao(modelIdLong, businessModelIdLong, accountDim.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                                List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                                if (CollectionUtils.isEmpty(notMainMemberList)) {
                                    continue;
                                }
                                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                    Dimension dimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), formulaMembPojo.getNumberString());
                                    if (member != null) {
                                        memberQuoteDaoList
                                                .add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return memberQuoteDaoList;
    }

    /**
     * 获取业务规则成员引用关系列表
     */
    public static List<MemberQuoteDao> getMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Scope references first, then formula references; for non-empty input the result is a
        // list, possibly empty, not null.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        List<MemberQuoteDao> scopeOfApplicationMemberQuoteDaoList = getScopeOfApplicationMemberQuoteDaoList(ruleManageRowPojoList);
        List<MemberQuoteDao> formulaMemberQuoteDaoList = getFormulaMemberQuoteDaoList(ruleManageRowPojoList);
        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
        if (CollectionUtils.isNotEmpty(scopeOfApplicationMemberQuoteDaoList)) {
            memberQuoteDaoList.addAll(scopeOfApplicationMemberQuoteDaoList);
        }
        if (CollectionUtils.isNotEmpty(formulaMemberQuoteDaoList)) {
            memberQuoteDaoList.addAll(formulaMemberQuoteDaoList);
        }
        return memberQuoteDaoList;
    }

    /**
     * 保存规则实体数据
     */
    public static void saveRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Validates, converts and saves the rows in that order; a validation failure throws before
        // anything is saved.
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        checkAndReorganize(null, modelPojo);
        RuleGatherPojo ruleGatherPojo = getRuleGatherPojo(ruleManageRowPojoList);
        saveRuleGatherPojo(ruleGatherPojo);
    }

    /**
     * Order matters: getRuleDynamicObjectList fills the function list, formula keys and dependency
     * flags used by the next builders, and getFormulaMemberDojByFunction writes member keys into
     * each function's values before toDynamicObj turns the functions into rows.
     */
    public static RuleGatherPojo getRuleGatherPojo(List<RuleManageRowPojo> ruleManageRowPojoList) {
        RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        ruleAuditPojo.setModelPojo(modelPojo);
        List<DynamicObject> ruleDojList = getRuleDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojList = getFormulaMemberDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojByFunction = getFormulaMemberDojByFunction(ruleAuditPojo);
        List<DynamicObject> functionDojList = ruleAuditPojo.getFunctionList().stream().map(item -> item.toDynamicObj()).collect(Collectors.toList());
        List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(ruleAuditPojo);
        RuleGatherPojo ruleGatherPojo = new RuleGatherPojo();
        ruleGatherPojo.setRuleDojList(ruleDojList);
        ruleGatherPojo.setFormulaMemberDojList(formulaMemberDojList);
        ruleGatherPojo.setFormulaMemberDojByFunction(formulaMemberDojByFunction);
        ruleGatherPojo.setFunctionDojList(functionDojList);
        ruleGatherPojo.setMemberQuoteDaoList(memberQuoteDaoList);
        return ruleGatherPojo;
    }

    /**
     * 保存聚合数据项
     */
    public static void saveRuleGatherPojo(RuleGatherPojo ruleGatherPojo) {
        // Saves rules, formula member rows, functions, then function member rows, and finally
        // sends member references to the MemberQuoteService business service; empty lists are
        // skipped.
        if (ruleGatherPojo == null) {
            return;
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getRuleDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getRuleDojList().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFormulaMemberDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getFormulaMemberDojList().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFunctionDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getFunctionDojList().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFormulaMemberDojByFunction())) {
            SaveServiceHelper.save(ruleGatherPojo.getFormulaMemberDojByFunction().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getMemberQuoteDaoList())) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{ruleGatherPojo.getMemberQuoteDaoList()});
        }
    }

    /**
     * 获取公式成员Dto的列表
     *
     * @param memberArray 成员数组
     * @return 公式成员Dto的列表
     */
    public static List<FormulaMemberDto> getFormulaMemberDtoList(Member... memberArray) {
        // One DTO per member, in argument order.
        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(10);
        for (Member member : memberArray) {
            FormulaMemberDto formulaMemberDto = memberToFormulaMemberDto(member);
            formulaMemberDtoList.add(formulaMemberDto);
        }
        return formulaMemberDtoList;
    }

	public static FormulaMemberDto memberToFormulaMemberDto(Member member) {
        // Copies id, numbers, name and the dimension's number and short number from the cached
        // member.
        FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
        formulaMemberDto.setId(member.getId());
        formulaMemberDto.setNumber(member.getNumber());
        formulaMemberDto.setLongNumber(member.getLongNumber());
        formulaMemberDto.setName(member.getName());
        formulaMemberDto.setDimNumber(member.getDimension().getNumber());
        formulaMemberDto.setDimShortNumber(member.getDimension().getShortNumber());
        return formulaMemberDto;
    }

	/**
	 * Creates formula member rows for Recognition functions: the account, and for RecognitionPC
	 * also the return period, are stored as JSON FormulaMemberPojo values in the function's
	 * values. Each row's member key is written back under accountmemberkey or
	 * returnperiodmemberkey.
	 */
	public static List<DynamicObject> getFormulaMemberDojByFunction(RuleAuditPojo ruleAuditPojo) {
        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);
        List<IRuleFunction> functionList = ruleAuditPojo.getFunctionList();
        Map<Long, RuleManageRowPojo> ruleManageRowPojoMap = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                .collect(Collectors.toMap(item->ObjUtils.getLong(item.getIdString()), item->item));
        for (IRuleFunction ruleFunction : functionList) {
            RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(ruleFunction.getFunctionName());
            Map<String, Object> allValues = ruleFunction.getAllValues();
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoMap.get(ruleFunction.getBizRuleId());
            if (RuleFunctionEnum.RecognitionP == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo,accountMemberPojo);
                allValues.put("accountmemberkey",bizruleformulaaccDynamicObject.getString("memberkey"));
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
            }
            else if (RuleFunctionEnum.RecognitionSP == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo,accountMemberPojo);
                allValues.put("accountmemberkey",bizruleformulaaccDynamicObject.getString("memberkey"));
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
            }
            else if (RuleFunctionEnum.RecognitionPC == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo,accountMemberPojo);
                allValues.put("accountmemberkey",bizruleformulaaccDynamicObject.getString("memberkey"));
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);

                String returnperiod = (String) allValues.get("returnperiod");
                FormulaMemberPojo returnperiodMemberPojo = JsonUtils.readValue(returnperiod, FormulaMemberPojo.class);
                returnperiodMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject doj = formulaMemberPojoToDoj(ruleManageRowPojo,returnperiodMemberPojo);
                allValues.put("returnperiodmemberkey", doj.getString("memberkey"));
                formulaMemberDynamicObjectList.add(doj);

            }
        }
        return formulaMemberDynamicObjectList;
    }

    public static DynamicObject formulaMemberPojoToDoj(RuleManageRowPojo ruleManageRowPojo, FormulaMemberPojo accountMemberPojo) {

        // Rows from functions are stored with isleft '0'; the referenced members are resolved in
        // the row's business model view and serialized as fixed-dimension JSON.
        DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
        bizruleformulaaccDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        bizruleformulaaccDynamicObject.set("memberkey", accountMemberPojo.getMemberKey());
        bizruleformulaaccDynamicObject.set("ruleid", accountMemberPojo.getRuleId());
        bizruleformulaaccDynamicObject.set("memberid", accountMemberPojo.getMainDimMemberId());
        bizruleformulaaccDynamicObject.set("isleft", '0');
        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(16);
        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        if (CollectionUtils.isNotEmpty(refDimMembers)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext
                    .getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Map<String, Long> viewMap = modelCacheHelper
                    .getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            for (DimMemberPojo formulaMembPojo : refDimMembers) {
                Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(),
                        viewMap.get(formulaMembPojo.getDimNumber()), formulaMembPojo.getNumber());
                formulaMemberDtoList.add(memberToFormulaMemberDto(member));
            }
        }
        bizruleformulaaccDynamicObject.set("dimenstionjsonfix",SerializationUtils.toJsonString(formulaMemberDtoList));
        return bizruleformulaaccDynamicObject;
    }

	/**
	 * For each editable row, collects the dimensions where a right-hand member uses a dimension
	 * shared with the left dataset but the scope selects nothing; returns an alert for them or
	 * null.
	 */
	public static DynamicAlertPojo checkRange(ModelPojo modelPojo) {
        List<String> dimensionTipStringList = new ArrayList<>(16);
        for (int i = 0; i < modelPojo.getRuleManageRowPojoList().size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(i);
            // 只读的规则不参与校验
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            // 序号为空或非正数时按行号补齐
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }
            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            // Flagged dimensions are resolved to names and joined with commas into one line per
            // row.
            Set<String> dimensionNumberStringSet = getDimensionNumberStringSet(modelIdLong,
                    ruleManageRowPojo.getDimensionNumberString(), ruleManageRowPojo);
            if (dimensionNumberStringSet == null || dimensionNumberStringSet.isEmpty()) {
                continue;
            }

            String dimensionTipString = dimensionNumberStringSet.stream().map(item -> {
                Dimension dimension = modelCacheHelper.getDimension(item);
                return dimension.getName();
            }).collect(Collectors.joining(","));
            dimensionTipStringList.add(ResManager.loadResFormat("第%1行规则适用范围中“%2“未选择成员，请选择", "RuleErrorInfo_57",
                    "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), dimensionTipString));
        }
        if (CollectionUtils.isEmpty(dimensionTipStringList)) {
            return null;
        }
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        dynamicAlertPojo.setTitleString(ResManager.loadResFormat("提醒信息", "RuleErrorInfo_36", "epm-eb-formplugin"));
        dynamicAlertPojo.setMessageString(String.join("\n", dimensionTipStringList));
        dynamicAlertPojo.setOperationTypeString("know");
        return dynamicAlertPojo;
    }

    /**
     * 获取适用范围检查的明细数据
     */
    public static List<CheckRangeItemPojo> getCheckRangeItemPojoList(Long modelIdLong,String mainDimensionNumberString,RuleManageRowPojo ruleManageRowPojo) {
        // Lists the right-hand members that need a scope selection. The left account comes from
        // the first formula item when Account is the main dimension, otherwise from the first
        // Account scope member.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        //主维度是否为科目维度
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(mainDimensionNumberString);

        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        // 获取左侧科目编码
        String leftAccountMemberNumberString = LambdaUtils.get(()->{
            //主维度为科目维度时,取公式设定第一个科目为主维度成员
            if (accountDimensionBoolean) {
                List<FormulaPojo> formulaPojoList1 = ruleManageRowPojo.getFormulaPojoList();
                if (CollectionUtils.isEmpty(formulaPojoList1)) {
                    return null;
                }
                FormulaPojo formulaPojo1 = formulaPojoList1.get(0);
                if (formulaPojo1 == null) {
                    return null;
                }
                return formulaPojo1.getNumberString();
            }
            // 主维度不为科目维度时,取适用范围中科目维度的成员
            RuleRangePojo ruleRangePojo1 = LambdaUtils.getTarget(ruleRangePojoList,
                    item->SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo1 == null) {
                return null;
            }
            RuleRangMemberPojo ruleRangMemberPojo = LambdaUtils.getTarget(ruleRangePojo1.getRuleRangMemberPojoList(),
                    item-> {
                        return item != null;
                    });
            if (ruleRangMemberPojo == null) {
                return null;
            }
            return ruleRangMemberPojo.getNumberString();
        });

        Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberString);
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        List<CheckRangeItemPojo> checkRangeItemPojoList = Lists.newArrayList();
        //从公式第三项开始,比较左右科目所在数据集的维度
        for (int j = 2; j < formulaPojoList.size(); j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            if (!"member".equals(formulaPojo.getTypeString())) {
                continue;
            }
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) {
                continue;
            }
            // Right account: the item's own member for Account main dimension, else its Account
            // non-main member; without one the left account is used, making both datasets the
            // same.
            Member rightAccountMember = LambdaUtils.get(()->{
                if (accountDimensionBoolean) {
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaPojo.getNumberString());
                }
                // 非主维度为科目维度的成员
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    return null;
                }
                FormulaMembPojo formulaMembPojo1 = LambdaUtils.getTarget(notMainMemberList, item->{
                    return SysDimensionEnum.Account.getNumber().equals(item.getDimNumber());
                });
                if (formulaMembPojo1 == null) {
                    return null;
                }
                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaMembPojo1.getNumberString());
            });
            //右侧科目为空时使用左侧科目
            if (rightAccountMember == null) {
                rightAccountMember = leftAccountMember;
            }

            List<Dimension> leftDimensionList = modelCacheHelper
                    .getDimensionList(leftAccountMember.getDatasetId());
            List<Dimension> rightDimensionList = modelCacheHelper
                    .getDimensionList(rightAccountMember.getDatasetId());

            List<String> leftDimensionNumberStringList = leftDimensionList.stream().map(item->item.getNumber()).collect(Collectors.toList());
            List<String> rightDimensionNumberStringList = rightDimensionList.stream().map(item->item.getNumber()).collect(Collectors.toList());

            // Common dimensions of the two datasets, minus the main dimension and Metric, are
            // those the scope must cover. intersection returns a new collection, so removing from
            // it leaves the inputs untouched.
            Collection<String> intersectionDimensionNumberStringCollection = CollectionUtils.intersection(leftDimensionNumberStringList, rightDimensionNumberStringList);
            if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                continue;
            }
            //排除主维度及度量维度
            intersectionDimensionNumberStringCollection.remove(mainDimensionNumberString);
            intersectionDimensionNumberStringCollection.remove(SysDimensionEnum.Metric.getNumber());

            if(CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)){
                continue;
            }
            // Flags each non-variable member in a common dimension whose scope entry is missing or
            // empty.
            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                if (formulaMembPojo == null || formulaMembPojo.isVariable()) {
                    continue;
                }

                if (!intersectionDimensionNumberStringCollection.contains(formulaMembPojo.getDimNumber())) {
                    continue;
                }

                RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item->{
                    return item.getNumberString().equals(formulaMembPojo.getDimNumber());
                });
                if (ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    continue;
                }

                CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
                checkRangeItemPojo.setFormulaPojo(formulaPojo);
                checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);
                checkRangeItemPojoList.add(checkRangeItemPojo);
            }
        }
        return checkRangeItemPojoList;
    }

    /**
     * 获取适用范围检查的维度集合
     */
    public static Set<String> getDimensionNumberStringSet(Long modelIdLong,String mainDimensionNumberString,RuleManageRowPojo ruleManageRowPojo) {
        // Dimension numbers of the flagged items, or null when nothing is flagged.
        List<CheckRangeItemPojo> checkRangeItemPojoList = getCheckRangeItemPojoList(modelIdLong, mainDimensionNumberString, ruleManageRowPojo);
        if (CollectionUtils.isEmpty(checkRangeItemPojoList)) {
            return null;
        }
        return checkRangeItemPojoList.stream().map(item->item.getFormulaMembPojo().getDimNumber()).collect(Collectors.toSet());
    }

    /**
     * For an Account main dimension, compares the left account's dataset with each right account's
     * dataset. Right items in the same dataset, or with unknown accounts, are skipped; the first
     * missing dimension found throws.
     */
    public static void checkLeftRightAccountDimRange(List<FormulaMemberPojo> formulaMembs,
                                                     List<FormulaCondition> conditions,
                                                     IModelCacheHelper modelCacheHelper,
                                                     RuleManageRowPojo ruleManageRowPojo){
        if (formulaMembs == null || formulaMembs.size() < 2) {
            return;
        }
        FormulaMemberPojo leftMember = formulaMembs.get(0);
        Set<String> rightMembRangeDimNums = new HashSet<>(16);
        // Dimensions named in the left scope, and for each right item the dimensions of its own
        // members, count as covered.
        Set<String> leftMembRangeDimNums = new HashSet<>(conditions.size());
        conditions.forEach(rangeDim -> leftMembRangeDimNums.add(rangeDim.getDimensionNumber()));

        Member leftAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftMember.getMainDimMemberId());
        // Dataset dimension maps are cached per dataset id for this call.
        Map<Long, Map<String, kd.epm.eb.common.model.Dimension>> cacheDataSet = new HashMap<>();
        Map<String, kd.epm.eb.common.model.Dimension> leftMembAllDims = getRefDims(leftAccountMemb.getDatasetId(), cacheDataSet);

        for (int i = 1; i < formulaMembs.size(); i++) {
            FormulaMemberPojo rightMember = formulaMembs.get(i);
            Member rightAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightMember.getMainDimMemberId());
            if (rightAccountMemb == null) {
                continue;
            }
            if (leftAccountMemb.getDatasetId().equals(rightAccountMemb.getDatasetId())) {
                continue;
            }

            rightMembRangeDimNums.clear();
            rightMember.getRefDimMembers().forEach(memb -> rightMembRangeDimNums.add(memb.getDimNumber()));
            Map<String, kd.epm.eb.common.model.Dimension> rigthMembAllDims = getRefDims(rightAccountMemb.getDatasetId(), cacheDataSet);
            kd.epm.eb.common.model.Pair<Boolean, kd.epm.eb.common.model.Dimension> missDimInfo = checkBizModelDimContain(leftMembRangeDimNums,
                    rightMembRangeDimNums,
                    leftMembAllDims,
                    rigthMembAllDims
            );
            if (missDimInfo == null) {
                continue;
            }
            // Key true: a left dataset dimension absent on the right and not in the scope, so the
            // user must set its scope. Key false: a right dataset dimension absent on the left and
            // not chosen on the item, so the user must pick a member.
            if (missDimInfo.getKey()) {//左侧科目数据集有而右侧科目数据集没有的维度
                String error = ResManager.loadResFormat("第%1行规则中 %2 的维度:%3 为右侧科目所在数据集没有的维度，请手动指定该维度的适用范围。",
                        "RuleErrorInfo_48",
                        "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger(),
                        toStringFormulaMemb(leftMember),
                        missDimInfo.getValue().getName());

                throw new KDBizException(error);

            }
            String error = ResManager.loadResFormat("第%1行规则中 %2 的维度：%3 为左侧科目所在数据集没有的维度，请手动选择维度成员。",
                    "RuleErrorInfo_49",
                    "epm-eb-formplugin",
                    ruleManageRowPojo.getOrderNumberInteger(),
                    toStringFormulaMemb(rightMember),
                    missDimInfo.getValue().getName());
            throw new KDBizException(error);
        }
    }

    /**
     * 获取数据集的维度数据
     * @param cacheDataSet  按数据集缓存的维度数据
     */
    public static Map<String, kd.epm.eb.common.model.Dimension> getRefDims(Long bizModelId, Map<Long, Map<String, kd.epm.eb.common.model.Dimension>>  cacheDataSet) {
        // Loads the dataset's dimensions once per id and keys them by number.
        Map<String, kd.epm.eb.common.model.Dimension> memberDimInfo =  cacheDataSet.computeIfAbsent(bizModelId, v ->{
            List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(bizModelId);
            return dimensions.stream().collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber,e->e));
        });
        return memberDimInfo;
    }

    /**
     * 检查左右侧数据集是否缺少对方的维度
     */
    public static kd.epm.eb.common.model.Pair<Boolean, kd.epm.eb.common.model.Dimension> checkBizModelDimContain(
            Set<String> leftMembRangeDimNums,
            Set<String> rightMembRangeDimNums,
            Map<String, kd.epm.eb.common.model.Dimension> leftMembAllDims,
            Map<String, kd.epm.eb.common.model.Dimension> rigthMembAllDims) {
        // Left dimensions are checked first. Left {Account, Entity, Project}, right {Account,
        // Entity}, scope without Project returns (true, Project).
        for (Map.Entry<String, kd.epm.eb.common.model.Dimension> dim : leftMembAllDims.entrySet()) {
            if(!rigthMembAllDims.containsKey(dim.getKey()) && !leftMembRangeDimNums.contains(dim.getKey())){
                return new kd.epm.eb.common.model.Pair<>(true,dim.getValue());
            }
        }
        for (Map.Entry<String, kd.epm.eb.common.model.Dimension> dim : rigthMembAllDims.entrySet()) {
            if(!leftMembAllDims.containsKey(dim.getKey()) && !rightMembRangeDimNums.contains(dim.getKey())){
                return new kd.epm.eb.common.model.Pair<>(false,dim.getValue());
            }
        }
        return null;
    }

    /**
     * Shows only Account members as "Name(Number)", appended without separator; without any it
     * throws.
     */
    public static String toStringFormulaMemb(FormulaMemberPojo formulaMemberInfo) {
        StringBuilder showVal = new StringBuilder();
        //只展示科目维度成员：名称(编码)
        formulaMemberInfo.getRefDimMembers().forEach(dimMemberPojo -> {
            String dimNumber = dimMemberPojo.getDimNumber();
            if (dimNumber != null && dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                showVal.append(dimMemberPojo.getName()).append("(").append(dimMemberPojo.getNumber()).append(")");
            }
        });
        if (showVal.length() != 0) {
            return showVal.toString();
        }
        throw new KDBizException(ResManager.loadKDString("成员信息返回出错", "RuleManagePlugin2_68", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * A null object means a new rule: one is created with the id and the creating user and date;
     * modification fields and the model are set either way.
     */
    public static DynamicObject getRuleDynamicObj(DynamicObject ruleDynamicObject, Long idLong, Long modelId) {
        //新增时创建对象并设置创建信息
        if (ruleDynamicObject == null) {
            ruleDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
            ruleDynamicObject.set("id", idLong);
            ruleDynamicObject.set("createdate", TimeServiceHelper.now());
            ruleDynamicObject.set("creater", Long.valueOf(RequestContext.get().getCurrUserId()));
        }
        ruleDynamicObject.set("model", modelId);
        ruleDynamicObject.set("modifydate", TimeServiceHelper.now());
        ruleDynamicObject.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
        return ruleDynamicObject;
    }

    /**
     * Concatenates the display strings of all items in order.
     */
    public static String getFormulaShowString(List<FormulaPojo> formulaPojoList) {
        StringBuilder stringBuilder = new StringBuilder();
        for (FormulaPojo formulaPojo : formulaPojoList) {
            String valueString = formulaPojo.getValueString();
            stringBuilder.append(valueString);
        }
        return stringBuilder.toString();
    }

    /**
     * Read-only rows are not saved, so they produce no references.
     */
    public static List<MemberQuoteDao> getMemberQuoteDaoList(RuleAuditPojo ruleAuditPojo) {
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream().filter(item -> !Boolean.TRUE.equals(item.getReadOnlyBoolean())).collect(Collectors.toList());
        return getMemberQuoteDaoList(ruleManageRowPojoList);
    }

    /**
     * Turns each editable row into an eb_bizruleset object, loading existing ones by id for
     * update. Along the way it assigns keys and ids to member items, fills ruleAuditPojo's
     * function list and enabled scopes, and marks items the formula depends on.
     */
    public static List<DynamicObject> getRuleDynamicObjectList(RuleAuditPojo ruleAuditPojo) {
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
        // 1ツ数据准备
        List<Long> ruleIdLongList = ruleManageRowPojoList.stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toList());
        Map<Long, DynamicObject> ruleDynamicObjectMap = LambdaUtils.get(() -> {
            // Rules not yet stored are absent from the map and are created with getRuleDynamicObj.
            DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load(ruleIdLongList.toArray(), EntityMetadataCache.getDataEntityType("eb_bizruleset"));
            if (ArrayUtils.isEmpty(ruleDynamicObjectArray)) {
                return Collections.emptyMap();
            }
            return Arrays.stream(ruleDynamicObjectArray).collect(Collectors.toMap(ruleDynamicObject -> ruleDynamicObject.getLong("id"), ruleDynamicObject -> ruleDynamicObject));
        });
        List<DynamicObject> ruleDynamicObjectList = new ArrayList<>(16);
        // The function list is reset here and filled per row, so this method must run before
        // getFormulaMemberDojByFunction.
        ruleAuditPojo.setFunctionList(new ArrayList<>(16));
        RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
        Long modelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class).field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype").whereEqual("fmodelid", modelIdLong).toRowList();
        int sizeInt = ruleManageRowPojoList.size();
        for (int i = 0; i < sizeInt; i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            // Order numbers are reassigned from list position, so skipped read-only rows still use
            // up a position.
            ruleManageRowPojo.setOrderNumberInteger(i + 1);
            Dimension mainDimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            // 新增 or 更新
            DynamicObject ruleDynamicObject = ruleDynamicObjectMap.get(ruleIdLong);
            if (ruleDynamicObject == null) {
                ruleDynamicObject = RuleUtils.getRuleDynamicObj(ruleDynamicObject, ruleIdLong, modelIdLong);
            }
            ruleDynamicObjectList.add(ruleDynamicObject);
            ruleDynamicObject.set("number", ruleManageRowPojo.getNumberString());
            ruleDynamicObject.set("bizctrlrange", businessModelIdLong);
            //校验名称是否为空或超长
            if (StringUtils.isBlank(ruleManageRowPojo.getNameString()) || ruleManageRowPojo.getNameString().length() > 50) {
                throw new KDBizException(ResManager.loadResFormat("第%1规则的名称不可为空或大于50个字符", "RuleErrorInfo_61", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            ruleDynamicObject.set("name", ruleManageRowPojo.getNameString());
            ruleDynamicObject.set("description", ruleManageRowPojo.getNoteString());
            ruleDynamicObject.set("status", ruleManageRowPojo.getEnableBoolean());
            ruleDynamicObject.set("executerange", ruleManageRowPojo.getExecuterangeString());
            ruleDynamicObject.set("maindimension", mainDimension.getId());
            // The dataset of the account member is stored as a string.
            ruleDynamicObject.set("bizmodels", ObjUtils.getString(RuleUtils.getDatesetIdLong(modelIdLong, ruleManageRowPojo)));
            // 规则批次
            ruleDynamicObject.set("rulebatch", ObjUtils.getLong(ruleManageRowPojo.getRuleBatchIdString()));

            //公式范围
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            List<FormulaCondition> formulaConditionList = new ArrayList<>(ruleRangePojoList.size());
            // Each scope entry becomes a FormulaCondition: included members first, then removed
            // members marked with removeBoolean.
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
                FormulaCondition formulaCondition = new FormulaCondition();
                formulaCondition.setDimension(dimension.getId());
                formulaCondition.setDimensionNumber(dimension.getNumber());
                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                formulaCondition.setMemberList(new ArrayList<>(16));
                // 使用范围
                List<MemberCondition> memberConditionList = RuleUtils.getMemberConditionList(ruleRangePojo, ruleRangePojo.getRuleRangMemberPojoList(), modelCacheHelper, viewMap);
                if (CollectionUtils.isNotEmpty(memberConditionList)) {
                    formulaCondition.getMemberList().addAll(memberConditionList);
                }
                // 去除
                List<MemberCondition> removeMemberConditionList = RuleUtils.getMemberConditionList(ruleRangePojo, ruleRangePojo.getRemoveRuleRangMemberPojoList(), modelCacheHelper, viewMap);
                if (removeMemberConditionList != null && !removeMemberConditionList.isEmpty()) {
                    removeMemberConditionList.forEach(item -> {
                        if (item != null) {
                            item.setRemoveBoolean(true);
                        }
                    });
                    formulaCondition.getMemberList().addAll(removeMemberConditionList);
                }
                formulaConditionList.add(formulaCondition);
            }
            ruleDynamicObject.set("usescope", JsonUtils.getJsonString(formulaConditionList));
            // 公式
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            //保存到数据的公式
            StringBuilder formulaStringBuilder = new StringBuilder();
            //解析的公式
            StringBuilder formulaStringBuilderForParse = new StringBuilder();
            //偏移维度信息
            Map<String, Long> periodOffset = new HashMap<>(16);
            //公式项信息
            Map<String, FormulaMemberPojo> formulaMemberPojos = new LinkedHashMap<>(16);
            // Functions are keyed by function key, so two items with the same key keep only the
            // last one.
            Map<String, IRuleFunction> functionMap = new HashMap<>(16);

            for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                String typeString = formulaPojo.getTypeString();
                if ("member".equals(typeString)) {
                    //设置成员编号
                    formulaPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
                    formulaPojo.setKeyString(StrUtils.format("formult`{}", formulaPojo.getIdString()));

                    FormulaMemberPojo memberPojo = new FormulaMemberPojo();
                    memberPojo.setMemberKey(formulaPojo.getKeyString());
                    memberPojo.setMainDimMemberId(Convert.toLong(formulaPojo.getMainMemberIdString()));
                    List<DimMemberPojo> dimMemberPojoList = new ArrayList<>(16);
                    memberPojo.setRefDimMembers(dimMemberPojoList);
                    // The main member of the item is resolved in the business model view; Account
                    // members also record the number of the dataset they belong to.
                    LambdaUtils.run(() -> {
                        Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
                        Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewMap.get(ruleManageRowPojo.getDimensionNumberString()), formulaPojo.getNumberString());
                        if (member == null) {
                            throw new KDBizException(ResManager.loadResFormat("%1规则中ID为‘%2’的维度成员不存在", "RuleBatchModifyPlugin_4", "epm-eb-formplugin", ruleManageRowPojo.getNumberString(), memberPojo.getMainDimMemberId()));
                        }
                        String dataModelNumber = null;
                        //如果是科目维度设置科目表字段
                        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                            DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
                            dataModelNumber = dynamicObject.getString("number");
                        }
                        //主维度成员使用当前规则的维度编号和简称
                        dimMemberPojoList.add(new DimMemberPojo(member.getId(), member.getNumber(), member.getLongNumber(), member.getName(), ruleManageRowPojo.getDimensionNumberString(), dimension.getShortNumber(), dataModelNumber));
                    });
                    formulaMemberPojos.put(formulaPojo.getKeyString(), memberPojo);

                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            // A BudgetPeriod variable resolves to the period variable with its
                            // number, whose id becomes the member id. Variables of a year group
                            // type add no offset; others are recorded in periodOffset under the
                            // item key.
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber()) && formulaMembPojo.isVariable()) {
                                LambdaUtils.run(() -> {
                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        return;
                                    }
                                    EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()
                                    ));
                                    if (ebPeriodvariable == null) return;
                                    formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
                                    if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())) {
                                        return;
                                    }
                                    periodOffset.put(formulaPojo.getKeyString(), ebPeriodvariable.getIdLong());
                                });

                            } else {
                                // Other non-main members must have a number and exist in the view;
                                // otherwise a message names the rule, the item and the dimension.
                                LambdaUtils.run(() -> {
                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    if (StringUtils.isBlank(formulaMembPojo.getNumberString())) {
                                        // %1规则中公式项‘%2’成员范围‘%3’维度中维度成员不存在，请重新选择
                                        throw new KDBizException(ResManager.loadResFormat("%1规则中公式项‘%2’成员范围‘%3’维度中维度成员不存在，请重新选择", "RuleBatchModifyPlugin_5", "epm-eb-formplugin", ruleManageRowPojo.getNumberString(), formulaPojo.getValueString(), dimension.getName()));
                                    }

                                    Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewMap.get(formulaMembPojo.getDimNumber()), formulaMembPojo.getNumberString());
                                    if (member == null) {
                                        // %1规则中公式项‘%2’成员范围‘%3’维度中编码为‘%4’的维度成员不存在，请重新选择
                                        throw new KDBizException(ResManager.loadResFormat("%1规则中公式项‘%2’成员范围‘%3’维度中编码为‘%4’的维度成员不存在，请重新选择", "RuleBatchModifyPlugin_3", "epm-eb-formplugin", ruleManageRowPojo.getNumberString(), formulaPojo.getValueString(), dimension.getName(), formulaMembPojo.getNumberString()));
                                    }
                                    String dataModelNumber = null;
                                    //如果是科目维度设置科目表字段
                                    if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                                        DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
                                        dataModelNumber = dynamicObject.getString("number");
                                    }
                                    dimMemberPojoList.add(new DimMemberPojo(member.getId(), member.getNumber(), member.getLongNumber(), member.getName(), formulaMembPojo.getDimNumber(), dimension.getShortNumber(), dataModelNumber));
                                });
                            }
                        }
                    }
                    // Member items appear as MBR:[key] in both the stored and the parse formula.
                    formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                    formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                } else if ("text".equals(typeString)) {
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                } else if ("logic".equals(typeString)) {
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                } else if ("function".equals(typeString)) {
                    // Functions are rebuilt from the editor form; new-style functions put their
                    // own parse string into the parse formula, while the stored formula always
                    // keeps MBR:[key].
                    IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                    ruleFunction.setBizRuleId(ruleIdLong);
                    functionMap.put(ruleFunction.getFunctionKey(), ruleFunction);
                    if (formulaPojo.isNewFun()) {
                        //新公式使用字符串
                        formulaStringBuilderForParse.append(ruleFunction.genNewFunParseStr());
                    } else {
                        formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                    }
                    formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                } else if ("other".equals(typeString)) {
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                }
            }
            //最终用于解析的公式
            String canParseFormula = formulaStringBuilderForParse.toString();
            //规则设置的所有公式项
            Map<String, FormulaPojo> formulaPojoMap = formulaPojoList.stream().filter(filter -> StringUtils.isNotBlank(filter.getKeyString())).collect(Collectors.toMap(FormulaPojo::getKeyString, v -> v));
            // 添加公式规则校验 这里我们拿最终的公式来校验
            if (StringUtils.isBlank(canParseFormula)) {
                throw new KDBizException(ResManager.loadKDString("您所输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0]));
            } else {

                // checkFormulaFormat validates the parse formula against the left dataset and
                // returns the keys of items the formula depends on; those items are flagged for
                // isleft '0' in getFormulaMemberDynamicObjectList.
                Long datasetIdLong = RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo);
                Set<String> dependFormulaPojoKeyStringSet = RuleSaveUtils.checkFormulaFormat(i, ruleManageRowPojo, modelIdLong, ruleManageRowPojo.getDimensionNumberString(), datasetIdLong, canParseFormula, formulaPojoMap, functionMap);
                for (FormulaPojo formulaPojo : formulaPojoList) {
                    if (dependFormulaPojoKeyStringSet.contains(formulaPojo.getKeyString())) {
                        formulaPojo.setNeedDependBoolean(true);
                    }
                }
            }
            ruleDynamicObject.set("formulastring", formulaStringBuilder.toString());
            ruleDynamicObject.set("formulastringforparse", canParseFormula);
            ruleDynamicObject.set("formulashow", RuleUtils.getFormulaShowString(formulaPojoList));
            // periodOffset maps item keys to period variable ids and is stored as JSON.
            ruleDynamicObject.set("periodoffset", JsonUtils.getJsonString(periodOffset));
            //启用规则才保存范围
            if (Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
                //科目维度时校验左右两侧的使用范围
                if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    checkLeftRightAccountDimRange(new ArrayList<>(formulaMemberPojos.values()), formulaConditionList, modelCacheHelper, ruleManageRowPojo);
                }
                // Only enabled rules get the left/right dataset check and have their scope kept in
                // the audit pojo.
                ruleAuditPojo.getAllFormulaConditionMap().put(ruleIdLong, formulaConditionList);
            }
            ruleAuditPojo.getFunctionList().addAll(functionMap.values());
        }
        return ruleDynamicObjectList;
    }

    /**
     * 用于保存集合公式
     */
    public static List<DynamicObject> getFormulaMemberDynamicObjectList(RuleAuditPojo ruleAuditPojo) {

        // Writes one eb_bizrulesetacc row per member item, reading the keys and dependency flags
        // set by getRuleDynamicObjectList, so it must run after it.
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();

        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return new ArrayList<>();
        }

        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);

        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {

            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }

            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }

            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());

            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

            for (int i = 0; i < formulaPojoList.size(); i++) {

                FormulaPojo formulaPojo = formulaPojoList.get(i);
                if("member".equals(formulaPojo.getTypeString())){

                    //保存集合公式
                    DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
                    formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);

                    bizruleformulaaccDynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                    bizruleformulaaccDynamicObject.set("memberkey", formulaPojo.getKeyString());
                    bizruleformulaaccDynamicObject.set("ruleid",ruleIdLong);
                    bizruleformulaaccDynamicObject.set("memberid",ObjUtils.getLong(formulaPojo.getMainMemberIdString()));

                    //公式成员聚合方式
                    bizruleformulaaccDynamicObject.set("aggtype", formulaPojo.getAggType());

                    //0:依赖项;1:主体;2:普通已选公式
                    if (i == 0) {
                        bizruleformulaaccDynamicObject.set("isleft", '1');
                    } else {
                        if (Boolean.TRUE.equals(formulaPojo.getNeedDependBoolean())) {
                            bizruleformulaaccDynamicObject.set("isleft", '0');
                        } else {
                            bizruleformulaaccDynamicObject.set("isleft", '2');
                        }
                    }

                    //--------------------------------------选择成员
                    Map<String, Long> viewMap = modelCacheHelper
                        .getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));

                    // The first DTO is the item's main member resolved in the view.
                    List<FormulaMemberDto> formulaMemberDtoList = LambdaUtils.get(() -> {
                        Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(),
                            viewMap.get(ruleManageRowPojo.getDimensionNumberString()), formulaPojo.getNumberString());
                        return getFormulaMemberDtoList(Lists.newArrayList(member).toArray(new Member[0]));
                    });

                    //其它维度
                    List<FormulaMembPojo> notMainMemberIdStringList = formulaPojo.getNotMainMemberList();
                    if(CollectionUtils.isNotEmpty(notMainMemberIdStringList)){
                        for (FormulaMembPojo formulaMembPojo : notMainMemberIdStringList) {
                            // Variables are stored with the variable flag and the id and number
                            // from the editor; the cache is not consulted.
                            if (formulaMembPojo.isVariable()) {
                                //变量
                                FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
                                formulaMemberDto.setVariable(true);
                                formulaMemberDto.setDimNumber(formulaMembPojo.getDimNumber());
                                formulaMemberDto.setId(ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
                                formulaMemberDto.setNumber(formulaMembPojo.getNumberString());
                                formulaMemberDto.setName(formulaMembPojo.getNameString());
                                formulaMemberDtoList.add(formulaMemberDto);
                            } else {
                                Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(),
                                    viewMap.get(formulaMembPojo.getDimNumber()), formulaMembPojo.getNumberString());
                                formulaMemberDtoList.add(memberToFormulaMemberDto(member));
                            }
                        }
                    }
                    //原始JSON
                    bizruleformulaaccDynamicObject.set("dimenstionjsonfix",SerializationUtils.toJsonString(formulaMemberDtoList));

                }
            }
        }

        return formulaMemberDynamicObjectList;

    }

    /**
     * 检查规则是否正确&重整
     *
     * @param modelPojo
     */
    public static void checkAndReorganize(OpenRulePojo openRulePojo,ModelPojo modelPojo) {
        //1-验证modelId&businessModelId
        LambdaUtils.run(() -> {
            // Step 1 runs even when the later checks are to be skipped: all rows must share model
            // and business model.
            List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                return;
            }
            RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
            //多模型或者业务映射范围
            LambdaUtils.run(() -> {
                if (ruleManageRowPojoList.size() == 1) {
                    return;
                }
                List<RuleManageRowPojo> notSameModelOrBizctrlrangeRuleManageRowPojoList = ruleManageRowPojoList.stream()
                        .filter(item -> !item.getModelIdLongString().equals(firstRuleManageRowPojo.getModelIdLongString()) || !item.getBusinessModelIdLongString().equals(firstRuleManageRowPojo.getBusinessModelIdLongString()))
                        .collect(Collectors.toList());
                if(CollectionUtils.isEmpty(notSameModelOrBizctrlrangeRuleManageRowPojoList)){
                    return;
                }
                throw new KDBizException(ResManager.loadKDString("规则应来自同一体系的同一业务模型",
                        "RuleManagePlugin2_118", "epm-eb-formplugin", new Object[]{}));
            });

        });
        //2-不进行后面的检查
        if (openRulePojo != null && Boolean.TRUE.equals(openRulePojo.getIgnoreCheckResultBoolean())) {
            return;
        }
        //3-模型&规则&范围不为空
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            throw new KDBizException(ResManager.loadKDString("请先添加规则。",
                    "RuleManagePlugin2_73", "epm-eb-formplugin", new Object[]{}));
        }

        // Model-wide data is loaded once: caches, report variable values for rules, and whether
        // property and plain scope members are intersected.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        //报表区域变量
        Map<String, Map<String, Set<String>>> varValueMap = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), modelIdLong);
        boolean intersectionBoolean = CustomAttributeRelationTypeEnum.intersection == KdUtils.getCustomAttributeRelationTypeEnum(modelIdLong);

        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            //设置默认值
            if (StringUtils.isBlank(ruleManageRowPojo.getNumberString())) {
                ruleManageRowPojo.setNumberString("");
            }
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }
            //规则名称不为空
            AssertUtils.isBlank(ruleManageRowPojo.getNameString(),
                    ResManager.loadResFormat("第%1行规则名称不可为空", "RuleErrorInfo_29",
                    "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}),
                    new Object[]{});
            //规则名称、注释长度检测
            AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则名称", "RuleErrorInfo_50",
                    "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}), 100, new String[]{ruleManageRowPojo.getNameString()});
            // Name at most 100 characters and note at most 300.
            AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则注释", "RuleErrorInfo_51",
                    "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}), 300, new String[]{ruleManageRowPojo.getNoteString()});

            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围未设置任何维度成员，请选择",
                        "RuleErrorInfo_58", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
            }
            // Executing range parsed once and used by the leaf checks below.
            LeafFeature leafFeature = LeafFeature.of(ruleManageRowPojo.getExecuterangeString());
            //去除非法适用范围
            ruleRangePojoList = ruleRangePojoList.stream().filter((ruleRangePojo) ->
                    ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())).collect(Collectors.toList());
            // Null entries and entries with no included members are dropped and the cleaned list
            // written back; nothing left is an error.
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围未设置任何维度成员，请选择",
                        "RuleErrorInfo_58", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
            }
            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
            //所有的度量必须选择范围
            if (!SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                // Unless Metric is the main dimension, the scope must select a Metric member.
                LambdaUtils.run(() -> {
                    RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                            (item) -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
                    //未查找到
                    if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘度量’未选择成员，请选择",
                                "RuleErrorInfo_56", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
                    }
                });
            }
            //科目的成员必须同属于一个数据集
            if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                // Unless Account is the main dimension, the scope must select Account members, and
                // included and removed ones must all be in one dataset.
                LambdaUtils.run(() -> {
                    RuleRangePojo ruleRangePojoAccount = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                            (item) -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                    //未查找到
                    if (ruleRangePojoAccount == null || CollectionUtils.isEmpty(ruleRangePojoAccount.getRuleRangMemberPojoList())) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’未选择成员，请选择",
                                "RuleErrorInfo_59", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
                    }
                    Set<Long> dataSetIdLongSet = CollUtils.getMergeList(ruleRangePojoAccount.getRuleRangMemberPojoList(), ruleRangePojoAccount.getRemoveRuleRangMemberPojoList())
                            .stream()
                            .map((member) -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), member.getNumberString()).getDatasetId())
                            .collect(Collectors.toSet());
                    if (dataSetIdLongSet.size() != 1) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查",
                                "RuleErrorInfo_60", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
                    }
                });
            }
            //公式项不能为空
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                throw new KDBizException(ResManager.loadKDString("请先添加规则。",
                        "RuleManagePlugin2_73", "epm-eb-formplugin", new Object[]{}));
            }
            //清除非法公式项
            formulaPojoList = formulaPojoList.stream().filter((item) -> {
                // Null items and blank text items are removed and the list written back.
                if (item == null) {
                    return false;
                }
                if ("text".equals(item.getTypeString()) && StringUtils.isBlank(item.getValueString())) {
                    return false;
                }
                return true;
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                throw new KDBizException(ResManager.loadKDString("请先添加规则。",
                        "RuleManagePlugin2_73", "epm-eb-formplugin", new Object[]{}));
            }
            ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
            //公式项不能复制
            LambdaUtils.run(() -> {
                // Duplicate uuids across items and sub items mean an item was copied; blank uuids
                // are ignored.
                Set<String> formulaPojoUuidStringSet = new HashSet<>(16);
                for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                    if (StringUtils.isBlank(formulaPojo.getUuidString())) {
                        continue;
                    }
                    if (formulaPojoUuidStringSet.contains(formulaPojo.getUuidString())) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则公式项不允许复制",
                                "RuleManagePlugin2_122", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
                    }
                    formulaPojoUuidStringSet.add(formulaPojo.getUuidString());
                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }
                    for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                        if (StringUtils.isBlank(subFormulaPojo.getUuidString())) {
                            continue;
                        }
                        if (formulaPojoUuidStringSet.contains(subFormulaPojo.getUuidString())) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则公式项不允许复制",
                                    "RuleManagePlugin2_122", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
                        }
                        formulaPojoUuidStringSet.add(subFormulaPojo.getUuidString());
                    }
                }
            });
            //左侧必须为成员
            FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
            if (!"member".equals(firstFormulaPojo.getTypeString())) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查",
                        "RuleErrorInfo_39", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
            }
            //规则的左侧不能被修改
            String numberString = ruleManageRowPojo.getNumberString();
            // The number up to its last colon must end with the base built from the current left
            // member. "M01:Account:4001:17" gives "M01:Account:4001:", which ends with
            // "Account:4001:"; changing the left member to 4002 fails. A blank number, set to ""
            // above, gives an empty prefix and also fails.
            if (!numberString.substring(0, numberString.lastIndexOf(":") + 1).endsWith(getBaseNumberWithoutModelNumberString(ruleManageRowPojo, firstFormulaPojo))) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的左等式不允许修改",
                        "RuleErrorInfo_61", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
            }
            //左侧成员应存在
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            Member leftMember = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewMap.get(ruleManageRowPojo.getDimensionNumberString()), firstFormulaPojo.getNumberString());
            if (leftMember == null) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查",
                        "RuleErrorInfo_39", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
            }
            boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString());
            //左侧成员科目应存在
            Member leftAccountMember = LambdaUtils.get(() -> {
                if (accountDimensionBoolean) {
                    return leftMember;
                }
                RuleRangePojo ruleRangePojoAccount = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                        (item) -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleRangePojoAccount.getRuleRangMemberPojoList().get(0).getNumberString());
            });
            //校验右侧成员是否合法
            int sizeInt = formulaPojoList.size();
            // Right-hand member items must exist in the main dimension's view, and their non-main
            // members must exist in the view of their dataset.
            for (int j = 1; j < sizeInt; j++) {
                FormulaPojo rightFormulaPojo = formulaPojoList.get(j);
                if (!"member".equals(rightFormulaPojo.getTypeString())) {
                    continue;
                }
                //成员应存在
                Member rightFormulaPojoMember = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewMap.get(ruleManageRowPojo.getDimensionNumberString()), rightFormulaPojo.getNumberString());
                if (rightFormulaPojoMember == null) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则右等式 %2(%3) 不存在，请检查。",
                            "RuleErrorInfo_67", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger(),
                            rightFormulaPojo.getValueString(), rightFormulaPojo.getNumberString()}));
                }
                List<FormulaMembPojo> notMainMemberList = rightFormulaPojo.getNotMainMemberList();
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    continue;
                }
                //成员范围中的科目成员
                Member rightAccountMember = LambdaUtils.get(() -> {
                    if (accountDimensionBoolean) {
                        return rightFormulaPojoMember;
                    }
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        return null;
                    }
                    FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(notMainMemberList,
                            (item) -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                    if (formulaMembPojo == null) {
                        return null;
                    }
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                            formulaMembPojo.getNumberString());
                });
                // The dataset comes from the item's own account member when it has one, else from
                // the left account.
                long datasetIdLong = leftAccountMember.getDatasetId();
                if (rightAccountMember != null) {
                    datasetIdLong = rightAccountMember.getDatasetId();
                }
                //成员范围的维度须存在于对应数据集
                List<kd.epm.eb.common.model.Dimension> rightDimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetIdLong);
                Set<String> dimensionNumberStringSet = rightDimensionList
                        .stream()
                        .map(kd.epm.eb.common.model.Dimension::getNumber)
                        .collect(Collectors.toSet());
                Map<String, Long> rightViewMap = modelCacheHelper.getViewsByDataSet(datasetIdLong);
                for (FormulaMembPojo rightNotMainFormulaMembPojo : notMainMemberList) {
                    //排除变量情况
                    if (StringUtils.isBlank(rightNotMainFormulaMembPojo.getNumberString())
                            || rightNotMainFormulaMembPojo.getNumberString().startsWith("@")) {
                        continue;
                    }
                    if (StringUtils.isBlank(rightNotMainFormulaMembPojo.getDimNumber())
                            || StringUtils.isBlank(rightNotMainFormulaMembPojo.getNumberString())) {
                        continue;
                    }
                    //成员应存在
                    Member rightNotMainFormulaMembPojoMember = modelCacheHelper.getMember(rightNotMainFormulaMembPojo.getDimNumber(),
                            rightViewMap.get(rightNotMainFormulaMembPojo.getDimNumber()),
                            rightNotMainFormulaMembPojo.getNumberString());
                    if (rightNotMainFormulaMembPojoMember == null) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则右等式 %2(%3) " +
                                        "成员范围 %4(%5)" +
                                        "维度 %6(%7)维度成员 不存在，请检查。",
                                "RuleErrorInfo_68", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger(),
                                rightFormulaPojo.getValueString(), rightFormulaPojo.getNumberString(),
                                rightNotMainFormulaMembPojo.getDimensionNameString(), rightNotMainFormulaMembPojo.getDimNumber(),
                                rightNotMainFormulaMembPojo.getNameString(), rightNotMainFormulaMembPojo.getNumberString()}));
                    }
                    //维度应存在于数据集中
                    if (!SysDimensionEnum.Account.getNumber().equals(rightNotMainFormulaMembPojo.getDimNumber())
                            && !dimensionNumberStringSet.contains(rightNotMainFormulaMembPojo.getDimNumber())) {
                        // Non-Account dimensions must belong to that dataset; the message shows
                        // item and dimension as name(number).
                        String rightFormulaPojoString = StrUtils.format("{}({})", rightFormulaPojo.getValueString(), rightFormulaPojo.getNumberString());
                        String rightNotMainFormulaMembPojoString = StrUtils.format("{}({})",
                                LambdaUtils.get(() -> {
                                    Dimension dimension = modelCacheHelper.getDimension(rightNotMainFormulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        return "";
                                    }
                                    return dimension.getName();
                                }), rightNotMainFormulaMembPojo.getDimNumber());
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则%2成员范围中的“%3”维度在当前数据集中不存在，请检查"
                                , "RuleErrorInfo_40", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger(),
                                        rightFormulaPojoString, rightNotMainFormulaMembPojoString}
                        ));
                    }
                }
            }

            // Aggregating Metric members, on the left or as the single scope Metric member,
            // require the LEAF executing range.
            if (SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                if (leftMember.hasAgg() && LeafFeature.LEAF != leafFeature) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式为聚合类型，适用成员类型只能为仅明细",
                            "RuleErrorInfo_41",
                            "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}
                    ));
                }
            } else {
                //适用范围中的度量校验
                LambdaUtils.run(() -> {
                    RuleRangePojo metricRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                            (item) -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
                    if (metricRuleRangePojo == null) {
                        return;
                    }
                    List<RuleRangMemberPojo> metricRuleRangMemberPojoList = metricRuleRangePojo.getRuleRangMemberPojoList();
                    // Exactly one Metric scope member is allowed when Metric is not the main
                    // dimension.
                    if (metricRuleRangMemberPojoList == null || metricRuleRangMemberPojoList.size() != 1) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中度量的维度成员需有且仅有一个。",
                                "RuleErrorInfo_66", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}
                        ));
                    }
                    Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), metricRuleRangMemberPojoList.get(0).getNumberString());
                    if (metricMember.hasAgg() && LeafFeature.LEAF != leafFeature) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中度量的成员为聚合类型，适用成员类型只能为仅明细",
                                "RuleErrorInfo_42",
                                "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}
                        ));
                    }
                });
            }
            //适用范围的维度须存在于左侧科目成员所属数据集
            List<kd.epm.eb.common.model.Dimension> leftDimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(leftAccountMember.getDatasetId());
            // Every scope dimension other than Account must belong to the left account's dataset.
            Set<String> dimensionNumberStringSet = leftDimensionList
                    .stream()
                    .map(kd.epm.eb.common.model.Dimension::getNumber)
                    .collect(Collectors.toSet());
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
                    continue;
                }
                if (!dimensionNumberStringSet.contains(ruleRangePojo.getNumberString())) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中的“%2”维度在当前数据集中不存在，请检查",
                            "RuleErrorInfo_43",
                            "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger(), ruleRangePojo.getNameString()}
                    ));
                }
            }
            //按适用成员类型校验明细/非明细成员
            if (LeafFeature.NOTLEAF == leafFeature) {
                //适用范围维度已选全
                if (ruleRangePojoList.size() == leftDimensionList.size() && leftMember.isLeaf()) {
                    Boolean includeNotLeafMemberBoolean = LambdaUtils.get(() -> {
                        //是否包含非明细成员
                        for (RuleRangePojo ruleRangePojo : ruleManageRowPojo.getRuleRangePojoList()) {
                            Set<Member> ruleRangePojoDelegateMemberSet = RuleUtils.getRuleRangePojoDelegateMemberSet(ruleManageRowPojo, ruleRangePojo, modelCacheHelper, memberPropCache, varValueMap, viewMap, intersectionBoolean);
                            if (CollectionUtils.isEmpty(ruleRangePojoDelegateMemberSet)) {
                                continue;
                            }
                            for (Member member : ruleRangePojoDelegateMemberSet) {
                                if (member != null && !member.isLeaf()) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    });
                    if (!Boolean.TRUE.equals(includeNotLeafMemberBoolean)) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅非明细”，左等式或适用范围成员中必须包含非明细成员",
                                "RuleErrorInfo_44",
                                "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}
                        ));
                    }
                }
            } else if (LeafFeature.LEAF == leafFeature) {
                //仅明细：左侧必须为明细
                if (!leftMember.isLeaf()) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”时左等式只能为明细成员",
                            "RuleErrorInfo_45",
                            "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}
                    ));
                }
                //适用范围成员必须含明细成员
                LambdaUtils.run(() -> {
                    // For LEAF, each scope entry with members must contain at least one leaf.
                    for (RuleRangePojo ruleRangePojo : ruleManageRowPojo.getRuleRangePojoList()) {
                        Set<Member> ruleRangePojoDelegateMemberSet = RuleUtils.getRuleRangePojoDelegateMemberSet(ruleManageRowPojo, ruleRangePojo, modelCacheHelper, memberPropCache, varValueMap, viewMap, intersectionBoolean);
                        if (CollectionUtils.isEmpty(ruleRangePojoDelegateMemberSet)) {
                            continue;
                        }
                        Member leafMember = LambdaUtils.getTarget(ruleRangePojoDelegateMemberSet, (item) -> {
                            return item != null && item.isLeaf();
                        });
                        if (leafMember == null) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”时适用范围成员只能为明细成员，错误项：%2",
                                    "RuleErrorInfo_46",
                                    "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger(), ruleRangePojo.getNameString()}));
                        }
                    }
                });
            }
            //remove掉范围维度后如果范围维度为空，无法执行
            LambdaUtils.run(() -> {
                //科目维度跳过
                if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    return;
                }
                // The Account scope must keep at least one member after removed members are
                // subtracted.
                RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                        (item) -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                if (ruleRangePojo == null) {
                    return;
                }
                Set<Member> ruleRangePojoDelegateMemberSet = RuleUtils.getRuleRangePojoDelegateMemberSet(ruleManageRowPojo, ruleRangePojo, modelCacheHelper, memberPropCache, varValueMap, viewMap, intersectionBoolean);
                if (CollectionUtils.isEmpty(ruleRangePojoDelegateMemberSet)) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’维度下维度成员经Remove后为空，请重新选择",
                            "RuleErrorInfo_63",
                            "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
                }
            });
        }

        // Cross-row scope checks in RuleJsUtils, then checkRange; its alert is thrown as
        // DynamicAlertException so the caller can show it.
        RuleJsUtils.checkScopeOfMember(modelPojo);
        //统一提醒
        DynamicAlertPojo dynamicAlertPojo = RuleUtils.checkRange(modelPojo);
        LambdaUtils.run(() -> {
            if (dynamicAlertPojo == null) {
                return;
            }
            if (openRulePojo != null && BooleanUtils.isTrue(openRulePojo.getIgnoreCheckResultBoolean())) {
                return;
            }
            throw new DynamicAlertException(dynamicAlertPojo);
        });

    }

	/**
	 * Returns "name(number)", either part alone, or null when both are null.
	 */
	public static String formatNameAndNum( String name, String number ){
		StringBuilder sb = new StringBuilder();
		if( name != null ){
			sb.append( name );
		}
		if( number != null ){
			sb.append( '(' ).append( number ).append( ')' );
		}
		if( sb.length() == 0 ){
			return null;
		}
		return sb.toString();
	}

	/**
	 * 设置 {@link ExecuterangePojo} 列表
	 * */
	public static void setExecuterangePojoList( final ModelPojo modelPojo ){
		if( modelPojo == null ){
			return;
		}
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		if( CollectionUtils.isEmpty( ruleManageRowPojoList ) ){
			return;
		}
		// Each row gets its executing range options from RuleJsUtils and keeps its current value
		// only when that option is enabled.
		for( RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList ){
			// 设置 执行范围 下拉列表
			ruleManageRowPojo.setExecuterangePojoList( RuleJsUtils.getExecuterangePojoList( ruleManageRowPojo ) );
			
			ruleManageRowPojo.setExecuterangeString( defaultExecuterangeString( ruleManageRowPojo ) );
		}
	}

	/**
	 * Options ALL, LEAF, NOTLEAF in that order, all enabled; the LinkedHashMap keeps the order.
	 */
	public static Map<String,ExecuterangePojo> getExecuterangePojoMap(){
		// 执行范围 下拉列表
		Map<String,ExecuterangePojo> executerangePojoMap = new LinkedHashMap<>( 3 );
		
		{
			ExecuterangePojo executerangePojo = new ExecuterangePojo();
			executerangePojo.setValueString( LeafFeature.ALL.name() );
			executerangePojo.setDisabledBoolean( false );
			executerangePojoMap.put( executerangePojo.getValueString(), executerangePojo );
		}
		{
			ExecuterangePojo executerangePojo = new ExecuterangePojo();
			executerangePojo.setValueString( LeafFeature.LEAF.name() );
			executerangePojo.setDisabledBoolean( false );
			executerangePojoMap.put( executerangePojo.getValueString(), executerangePojo );
		}
		{
			ExecuterangePojo executerangePojo = new ExecuterangePojo();
			executerangePojo.setValueString( LeafFeature.NOTLEAF.name() );
			executerangePojo.setDisabledBoolean( false );
			executerangePojoMap.put( executerangePojo.getValueString(), executerangePojo );
		}
		
		return executerangePojoMap;
	}

	public static String defaultExecuterangeString( final RuleManageRowPojo ruleManageRowPojo ){
		if( ruleManageRowPojo == null ){
			return null;
		}
		// 执行范围 下拉列表
		List<ExecuterangePojo> executerangePojoList = ruleManageRowPojo.getExecuterangePojoList();
		if( CollectionUtils.isEmpty( executerangePojoList ) ){
			return null;
		}
		// Enabled options by value, keeping the first on duplicates and the list order, so the
		// fallback is the first enabled option.
		Map<String,ExecuterangePojo> executerangePojoMap = executerangePojoList.stream()
			.filter(executerangePojo -> !Boolean.TRUE.equals( executerangePojo.getDisabledBoolean() ) ) // 只存不禁用的
			.collect( Collectors.toMap( ExecuterangePojo::getValueString, executerangePojo->executerangePojo, (oldVal, newVal)->oldVal, LinkedHashMap::new )
		);
		// With current value LEAF and LEAF disabled, the first enabled option, such as ALL, is
		// returned.
		if( executerangePojoMap.containsKey( ruleManageRowPojo.getExecuterangeString() ) ){
			// 这个值在下拉列表可选项中存在，返回原值
			return ruleManageRowPojo.getExecuterangeString();
		}
		if( MapUtils.isEmpty( executerangePojoMap ) ){
			// 没有可供选择的项， 返回 null
			return null;
		}
		// 默认选中第一项
		return executerangePojoMap.values().iterator().next().getValueString();
	}

	public static List<ExecuterangePojo> getExecuterangePojoList(){
		// Fresh list of all three options.
		return new ArrayList<>( getExecuterangePojoMap().values() );
	}

	public static Map<String, Object> getParamMap( ShowTypeEnum showTypeEnum ){
		// Builds a {"text": {language: label}} parameter; zh_CN comes from resources with the show
		// type's name, en_US is fixed per type and absent for other types.
		Map<String, Object> paramMap = new HashMap<>( 1 );
		Map<String, Object> languageMap = new HashMap<>( 5 );
		languageMap.put( "zh_CN", ResManager.loadResFormat("显示%1", "RuleManagePlugin2_90",
				"epm-eb-formplugin", showTypeEnum.getName() ));
		if( ShowTypeEnum.NAME == showTypeEnum ){
			languageMap.put( "en_US", "Display Name" );
		}else if( ShowTypeEnum.NUMBER == showTypeEnum ){
			languageMap.put( "en_US", "Display Code" );
		}else if( ShowTypeEnum.NUMNAME == showTypeEnum ){
			languageMap.put( "en_US", "Display Code Name" );
		}else if( ShowTypeEnum.ALL == showTypeEnum ){
			languageMap.put( "en_US", "Display All" );
		}
		paramMap.put( "text", languageMap );
		return paramMap;
	}

	/*
	 * 模糊匹配维度成员
	 * */
	public static void selectFuzzyMatchingMember( final CustomControl customControl, final CustomEventArgs customEventArgs ){
		// Inserts the member chosen in the fuzzy list into the focused rule's formula, replacing
		// the text typed after the last computed node. The finally block always sends the model
		// back to the front end, with the fuzzy list cleared.
		String eventArgsString = customEventArgs.getEventArgs();
		if( StringUtils.isBlank( eventArgsString ) ){
			return;
		}
		JsonNode jsonNode = JsonUtils.readTree( eventArgsString );
		final ModelPojo modelPojo = JsonUtils.readValue( jsonNode.get( "modelPojo" ), ModelPojo.class );
		if( modelPojo == null ){
			return;
		}
		try {
			modelPojo.setFuzzyMatchingPojo( null );
			FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = JsonUtils.readValue( jsonNode.get( "fuzzyMatchingMemberPojo" ), FuzzyMatchingMemberPojo.class );
			if( fuzzyMatchingMemberPojo == null ){
				return;
			}
			
			// 获取当前的规则主体
			final RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo( modelPojo );
			if( ruleManageRowPojo == null ){
				return;
			}
			// 公式列表
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			if( CollectionUtils.isEmpty( formulaPojoList ) ){
				return;
			}
			// “最后一个执行的节点uuid”
			final String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
			if( StringUtils.isBlank( lastComputeNodeUuidString ) ){
				return;
			}
			Integer lastComputeFormulaPojoIndexInteger = null; // “最后一个执行的公式对象”的索引
			Integer nextNodeFormulaPojoIndexInteger = null; // “下一个执行的公式对象”的索引
			// “下一个执行的节点uuid”
			String nextNodeUuidString = modelPojo.getNextNodeUuidString();
			// Without a next node the insertion goes at the end, and the last item is the typed
			// text to replace.
			if( StringUtils.isBlank( nextNodeUuidString ) ){
				nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
			}
			int formulaPojoListSizeInt = formulaPojoList.size();
			for( int i=0; i<formulaPojoListSizeInt; i++ ){
				FormulaPojo itemFormulaPojo = formulaPojoList.get( i );
				if( StringUtils.isNotBlank( lastComputeNodeUuidString )
					&& lastComputeNodeUuidString.equals( itemFormulaPojo.getUuidString() )
				){
					// 找到了上一个执行的公式对象的索引
					lastComputeFormulaPojoIndexInteger = i;
				}
				if( StringUtils.isNotBlank( nextNodeUuidString )
					&& nextNodeUuidString.equals( itemFormulaPojo.getUuidString() )
				){
					// 找到了下一个执行的公式对象的索引
					nextNodeFormulaPojoIndexInteger = i;
				}
			}
			// Nothing changes when either position is unknown or they are out of order.
			if( lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null || (lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) ){
				return;
			}
			// 开始添加“维度成员”公式
			// 模型缓存
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( ObjUtils.getLong( ruleManageRowPojo.getModelIdLongString() ) );
			// 维度视图ID
			Long viewIdLong = BusinessModelServiceHelper.getInstance()
				.getViewId( ObjUtils.getLong( ruleManageRowPojo.getBusinessModelIdLongString() ),
					ruleManageRowPojo.getDimensionNumberString(),
					modelCacheHelper.getModelobj().getId()
				);
			// 模糊查找到的维度成员
			final Member member = modelCacheHelper.getMember( ruleManageRowPojo.getDimensionNumberString(),
				viewIdLong, fuzzyMatchingMemberPojo.getNumberString()
			);
			// 新公式
			FormulaPojo newFormulaPojo = new FormulaPojo();
			// The new item is a member item of the main dimension with a fresh uuid and the
			// showMembRange callback.
			newFormulaPojo.setUuidString( StrUtils.getSimpleUuidIdString() );
			newFormulaPojo.setCallbackMethodNameString( "showMembRange" ); // 回调函数名称
			newFormulaPojo.setMainMemberIdString( ObjUtils.getString( member.getId() ) );
			newFormulaPojo.setValueString( member.getName() ); // 名称
			newFormulaPojo.setNumberString( member.getNumber() ); // 编码
			newFormulaPojo.setTypeString( "member" );
			// 用于接收 formulaPojoList 中符合条件的元素项
			List<FormulaPojo> newFormulaPojoList = new ArrayList<>( 16 );
			// [L, =, t1, t2] with last at "=" and no next: t1 is skipped, t2 too as last item,
			// giving [L, =, M]. [L, =, t1, t2, X] with next X: t1 and t2 are skipped, giving [L,
			// =, M, X].
			for( int i=0; i<formulaPojoList.size(); i++ ){
				if( (i>lastComputeFormulaPojoIndexInteger) && (i<nextNodeFormulaPojoIndexInteger) ){
					// “上一个执行的公式”和“下一个执行的公式”都有效时：中间的公式被移除
					continue;
				}
				if( StringUtils.isBlank( nextNodeUuidString ) && (i == nextNodeFormulaPojoIndexInteger) ){
					// “下一个执行的公式”无效时，直接移除
					continue;
				}
				newFormulaPojoList.add( formulaPojoList.get( i ) );
				if( i == lastComputeFormulaPojoIndexInteger ){// 加在“上一个执行的公式”后面
					newFormulaPojoList.add( newFormulaPojo );
				}
			}
			// Blank text items and nulls are then dropped.
			newFormulaPojoList = newFormulaPojoList.stream()
				.filter( formulaPojo->{
					if( formulaPojo == null ){
						return false;
					}
					if( "text".equals( formulaPojo.getTypeString() ) ){
						return StringUtils.isNotBlank( formulaPojo.getValueString() );
					}
					return true;
				} )
				.collect( Collectors.toList() );
			ruleManageRowPojo.setFormulaPojoList( newFormulaPojoList );
		} finally {
			RuleJsUtils.invokeCustom( customControl, "updateModelPojo", modelPojo, null );
		}
	}

	/*
	 * 打开动态实体
	 * 属性值选择的维度成员时
	 * */
	public static void openPropDynamicEntryEntity( IFormView formView, CustomEventArgs customEventArgs ){
		// Shows the members that hold a property value in a grid with only a close button; the
		// event JSON carries the row, the scope entry and the property-value member.
		JsonNode jsonNode = JsonUtils.readTree( customEventArgs.getEventArgs() );
		RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue( jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class );
		Long modelIdLong = ObjUtils.getLong( ruleManageRowPojo.getModelIdLongString() ); // 模型id
		RuleRangMemberPojo ruleRangMemberPojo = JsonUtils.readValue( jsonNode.get( FrontUtils.getNameString( RuleRangMemberPojo.class ) ), RuleRangMemberPojo.class ); // 维度成员
		RuleRangePojo ruleRangePojo = JsonUtils.readValue( jsonNode.get( FrontUtils.getNameString( RuleRangePojo.class ) ), RuleRangePojo.class ); // 维度
		RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo(); // 属性信息
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( modelIdLong );
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate( modelIdLong );// 属性缓存
		Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber( ObjUtils.getLong( ruleManageRowPojo.getBusinessModelIdLongString() ), ruleRangePojo.getNumberString() ); // 维度视图
		// Members are taken from the view of the business model for the scope's dimension.
		List<Member> memberList = MemberPropCache.getMembersByPropValues( modelCacheHelper, memberPropCache, viewIdLong,
			ruleRangePojo.getNumberString(),
			propRuleRangMemberPojo.getNumberString(), // 属性
			ruleRangMemberPojo.getNumberString() // 属性值
		);
		
		// The title reads "(dimension-property-value)" followed by a localized caption; with no
		// members the same prefix is shown as a tip and no grid opens.
		List<String> pageTitleStringList = new ArrayList<>( 16 );
		pageTitleStringList.add( "(" );
		pageTitleStringList.add( ruleRangePojo.getNameString() ); // 维度名称
		pageTitleStringList.add( "-" );
		pageTitleStringList.add( propRuleRangMemberPojo.getNameString() );
		pageTitleStringList.add( "-" );
		pageTitleStringList.add( ruleRangMemberPojo.getNameString() ); // 属性值名称
		pageTitleStringList.add( ")" );
		if( CollectionUtils.isEmpty( memberList ) ){
			pageTitleStringList.add( ResManager.loadKDString( "自定义属性值包含的维度成员为空", "RuleManagePlugin3_5",
					"epm-eb-formplugin", new Object[]{} ) );
			formView.showTipNotification( String.join( "", pageTitleStringList ) );
			return;
		}
		DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
		pageTitleStringList.add( ResManager.loadKDString( "自定义属性值包含的维度成员", "RuleManagePlugin3_4",
			"epm-eb-formplugin", new Object[]{} ) );
		dynamicEntryEntityPojo.setPageTitleString( String.join( "", pageTitleStringList ) );
		
		Map<String,String> headerMap = new LinkedHashMap<>( 16 ); // 列头
		headerMap.put(
			"number",
			ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin", new Object[]{} )
		);
		headerMap.put(
			"name",
			ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin", new Object[]{} )
		);
		dynamicEntryEntityPojo.setHeaderMap( headerMap );
		// 行对象（一行为一个 Map）
		List<Map<String,String>> rowMapList = new ArrayList<>( 16 );
		dynamicEntryEntityPojo.setRowMapList( rowMapList );
		for( Member member : memberList ){
			Map<String,String> rowMap = new LinkedHashMap<>( 2 );
			rowMap.put( "number", member.getNumber() );
			rowMap.put( "name", member.getName() );
			rowMapList.add( rowMap );
		}
		
		dynamicEntryEntityPojo.setOnlyCloseButtonBoolean( true );
		
		DynamicEntryEntityUtils.openDynamicEntryEntity( formView, dynamicEntryEntityPojo, null );
	}

	/**
	 * 模糊匹配
	 */
	public static void fuzzyMatching(CustomControl customControl, CustomEventArgs customEventArgs) {
		// Builds the fuzzy member list for the focused rule from the text typed since the last
		// computed node; the popup pojo is attached before matching, and the finally block always
		// sends the model back.
		String eventArgsString = customEventArgs.getEventArgs();
		if (StringUtils.isBlank(eventArgsString)) {
			return;
		}
		JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
		ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
		if (null == modelPojo) {
			return;
		}
		RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
		if (null == ruleManageRowPojo) {
			return;
		}

		// Without a caret position from the client the popup cannot be placed.
		SelectionPojo selectionPojo = modelPojo.getSelectionPojo();
		if (selectionPojo == null || selectionPojo.getClientHeightInteger() == null
				|| selectionPojo.getActualTopInteger() == null
				|| selectionPojo.getActualLeftInteger() == null) {
			return;
		}

		try {
			FuzzyMatchingPojo fuzzyMatchingPojo = new FuzzyMatchingPojo();
			fuzzyMatchingPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			fuzzyMatchingPojo.setShowBoolean(true);
			fuzzyMatchingPojo.setStylePojo(RuleFuzzyMatchingUtils.getStylePojo(selectionPojo));
			modelPojo.setFuzzyMatchingPojo(fuzzyMatchingPojo);

			// 计算模糊查询的公式片段列表
			String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
			if (StringUtils.isBlank(lastComputeNodeUuidString)) {
				return;
			}

			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			if (CollectionUtils.isEmpty(formulaPojoList)) {
				return;
			}

			// 下一个节点的位置；如果为空表示在最后
			String nextNodeUuidString = modelPojo.getNextNodeUuidString();

			Integer lastComputeFormulaPojoIndexInteger = null;
			Integer nextNodeFormulaPojoIndexInteger = null;
			if (StringUtils.isBlank(nextNodeUuidString)) {
				nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
			}

			int formulaPojoListSizeInt = formulaPojoList.size();
			for (int i = 0; i < formulaPojoListSizeInt; i++) {
				FormulaPojo itemFormulaPojo = formulaPojoList.get(i);

				if (StringUtils.isNotBlank(lastComputeNodeUuidString)
						&& lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
					lastComputeFormulaPojoIndexInteger = i;
				}
				if (StringUtils.isNotBlank(nextNodeUuidString)
						&& nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
					nextNodeFormulaPojoIndexInteger = i;
				}
			}

			if (lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null
					|| lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
				return;
			}
			List<FormulaPojo> fuzzyMatchingFormulaPojoList;
			// Without a next node everything after the last computed node is searched; otherwise
			// only the items between the two.
			if (StringUtils.isBlank(nextNodeUuidString)) {
				fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1,
						formulaPojoList.size());
			} else {
				fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1,
						nextNodeFormulaPojoIndexInteger);
			}

			if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
				return;
			}
			// Only non-blank text items form the search string, joined without separators.
			fuzzyMatchingFormulaPojoList = fuzzyMatchingFormulaPojoList.stream().filter(formulaPojo -> {
				if (formulaPojo == null) {
					return false;
				}
				if (!"text".equals(formulaPojo.getTypeString())) {
					return false;
				}
				if (StringUtils.isBlank(formulaPojo.getValueString())) {
					return false;
				}

				return true;
			}).collect(Collectors.toList());

			if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
				return;
			}

			String fuzzyMatchingString = fuzzyMatchingFormulaPojoList.stream().map(FormulaPojo::getValueString)
					.collect(Collectors.joining(""));
			if (StringUtils.isBlank(fuzzyMatchingString)) {
				return;
			}

			Long bizModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());

			IModelCacheHelper modelCacheHelper = ModelCacheContext
					.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
			Long viewIdLong = BusinessModelServiceHelper.getInstance().getViewId(bizModelIdLong,
					ruleManageRowPojo.getDimensionNumberString(), modelCacheHelper.getModelobj().getId());
			List<Member> memberList = modelCacheHelper.getMembers(viewIdLong,
					ruleManageRowPojo.getDimensionNumberString());

			List<Long> dataSetIdLongList = null;
			// For Account, members outside the datasets of the business model are skipped.
			if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
				dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
			}

			List<Member> matchMemberList = new ArrayList<>(16);
			for (Member member : memberList) {
				if (dataSetIdLongList != null && !dataSetIdLongList.contains(member.getDatasetId())) {
					continue;
				}
				// Case-sensitive contains on number or name.
				if (!member.getNumber().contains(fuzzyMatchingString) && !member.getName().contains(fuzzyMatchingString)) {
					continue;
				}
				matchMemberList.add(member);
			}

			// Metric matches keep only members whose datatype property is currency, non-monetary
			// or rate.
			if (SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
				List<String> metricDataTypeEnumIndexStringList = Stream
						.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
						.map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
				matchMemberList = matchMemberList.stream().filter(member -> {
					Map<String, String> propertieMap = member.getProperties();
					return MapUtils.isNotEmpty(propertieMap) && metricDataTypeEnumIndexStringList
							.contains(propertieMap.get("datatype"));
				}).collect(Collectors.toList());
			}

			if (CollectionUtils.isEmpty(matchMemberList)) {
				return;
			}

			List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList = new ArrayList<>(10);
			for (Member member : matchMemberList) {
				FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = new FuzzyMatchingMemberPojo();
				fuzzyMatchingMemberPojoList.add(fuzzyMatchingMemberPojo);
				fuzzyMatchingMemberPojo.setNumberString(member.getNumber());
				fuzzyMatchingMemberPojo.setNameString(member.getName());
			}

			// The first match is the default selection.
			fuzzyMatchingMemberPojoList.get(0).setDefalutBoolean(true);
			fuzzyMatchingPojo.setFuzzyMatchingMemberPojoList(fuzzyMatchingMemberPojoList);
		} finally {
			RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
		}
	}

	/**
	 * 获取适用范围成员条件列表
	 */
	public static List<MemberCondition> getMemberConditionList(RuleRangePojo ruleRangePojo,
															   List<RuleRangMemberPojo> ruleRangMemberPojoList, IModelCacheHelper modelCacheHelper,
															   Map<String, Long> viewMap) {
		// Null for an empty list, so callers check before adding.
		if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
			return null;
		}
		List<MemberCondition> memberConditionList = new ArrayList<>(16);
		for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
			MemberCondition memberCondition = new MemberCondition();

			// Property entries store "property!value" as long number, for example "Color!Red", and
			// are flagged as property.
			if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
				RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
				memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
				memberCondition.setName(ruleRangMemberPojo.getNameString());
				memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
				memberCondition.setLongnumber(
						propRuleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
				memberCondition.setProp(true);

			} else if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
				// Variable entries store their number twice joined with "!", so a variable
				// numbered V gets V!V.
				memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
				memberCondition.setName(ruleRangMemberPojo.getNameString());
				memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
				memberCondition.setLongnumber(ruleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
			} else {
				// Plain members are resolved in the dimension's view and carry the entry's view
				// id.
				Member member = modelCacheHelper.getMember(ruleRangePojo.getNumberString(),
						viewMap.get(ruleRangePojo.getNumberString()), ruleRangMemberPojo.getNumberString());

				memberCondition.setId(member.getId());
				memberCondition.setName(member.getName());
				memberCondition.setNumber(member.getNumber());
				memberCondition.setLongnumber(member.getLongNumber());
				memberCondition.setViewIdLong(ObjUtils.getLong(ruleRangMemberPojo.getViewIdString()));
			}
			// The scope string is the range code for every kind of entry.
			memberCondition.setRange(ruleRangMemberPojo.getScopeString());
			memberConditionList.add(memberCondition);
		}

		return memberConditionList;
	}

	/**
	 * 得到规则范围成员合集，包含：正常成员、属性成员、变量成员，并去掉剔除部分的成员
	 */
	public static Set<Member> getRuleRangePojoDelegateMemberSet(RuleManageRowPojo ruleManageRowPojo,
																RuleRangePojo ruleRangePojo, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache,
																Map<String, Map<String, Set<String>>> varValueMap, Map<String, Long> viewMap, Boolean intersectionBoolean) {
		// 得到项设置部分的成员
		Set<Member> normalMemberSet = getRuleRangMemberPojoListDelegateMemberSet(ruleManageRowPojo, ruleRangePojo,
				ruleRangePojo.getRuleRangMemberPojoList(), modelCacheHelper, memberPropCache, varValueMap, viewMap,
				intersectionBoolean);
		// 得到剔除部分的成员
		if (normalMemberSet == null || CollectionUtils.isEmpty(normalMemberSet)
				|| CollectionUtils.isEmpty(ruleRangePojo.getRemoveRuleRangMemberPojoList())) {
			// Without included members or removals, the included set is returned as is, null when
			// nothing was included.
			return normalMemberSet;
		}

		Set<Member> removeMemberSet = getRuleRangMemberPojoListDelegateMemberSet(ruleManageRowPojo, ruleRangePojo,
				ruleRangePojo.getRemoveRuleRangMemberPojoList(), modelCacheHelper, memberPropCache, varValueMap, viewMap,
				intersectionBoolean);
		if (removeMemberSet == null || CollectionUtils.isEmpty(removeMemberSet)) {
			return normalMemberSet;
		}

		// 剔除部分；最终结果=正常适用范围-剔除部分适用范围
		Set<String> memberNumberStringSet = removeMemberSet.stream().map(item -> item.getNumber())
				.collect(Collectors.toSet());
		// Removal is by member number, so equal numbers held by different objects still match.
		return normalMemberSet.stream().filter(item -> !memberNumberStringSet.contains(item.getNumber()))
				.collect(Collectors.toSet());
	}

	/**
	 * 给定范围明细规则对象对应的成员集合，包含：正常成员、属性成员、变量成员
	 */
	public static Set<Member> getRuleRangMemberPojoListDelegateMemberSet(RuleManageRowPojo ruleManageRowPojo,
																		 RuleRangePojo ruleRangePojo, List<RuleRangMemberPojo> ruleRangMemberPojoList,
																		 IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache,
																		 Map<String, Map<String, Set<String>>> varValueMap, Map<String, Long> viewMap, Boolean intersectionBoolean) {
		// Splits entries into plain or variable entries and property entries; each plain entry
		// expands by its range code, and variables first resolve to the member numbers assigned to
		// them.
		if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
			return null;
		}
		Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

		// 此处对成员进行拆分，拆为：属性（自定义属性）和一般影响因素
		Pair<List<RuleRangMemberPojo>, List<RuleRangMemberPojo>> matchedAndNotMatchedListPair = LambdaUtils
				.getMatchedAndNotMatchedListPair(ruleRangMemberPojoList,
						item -> !Boolean.TRUE.equals(item.getPropBoolean()));
		// 普通成员
		List<RuleRangMemberPojo> normalRuleRangMemberPojoList = matchedAndNotMatchedListPair.getLeft();
		Set<Member> normalMemberSet = normalRuleRangMemberPojoList.stream().map(item -> {
					if (Boolean.TRUE.equals(item.getVariable())) {
						String messageString = ruleManageRowPojo.getNumberString();
						if (StringUtils.isBlank(messageString)) {
							messageString = "";
						}
						messageString = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值",
								"RuleJsUtils_0", "epm-eb-formplugin", messageString);
						
						// Unassigned variables raise the message built above, which names the
						// rule.
						Set<String> memberNumberStringSet = ReportVarUtil.getRealDimByVar(modelIdLong, item.getNumberString(),
								ruleRangePojo.getNumberString(), varValueMap, messageString);
						
						return memberNumberStringSet.stream().map(
								memberNumberString -> modelCacheHelper.getMember(ruleRangePojo.getNumberString(),
										viewMap.get(ruleRangePojo.getNumberString()), memberNumberString,
										Integer.parseInt(item.getScopeString()))).flatMap(Collection::stream)
								.collect(Collectors.toSet());
					} else {
						return modelCacheHelper.getMember(ruleRangePojo.getNumberString(),
								viewMap.get(ruleRangePojo.getNumberString()), item.getNumberString(),
								Integer.parseInt(item.getScopeString()));
					}
				}).flatMap(Collection::stream).collect(Collectors.toSet());

		// 属性成员
		List<RuleRangMemberPojo> propRuleRangMemberPojoList = matchedAndNotMatchedListPair.getRight();
		if (CollectionUtils.isEmpty(propRuleRangMemberPojoList)) {
			return normalMemberSet;
		}

		Set<Member> propMemberSet = propRuleRangMemberPojoList.stream().map(item -> {
			List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache,
					viewMap.get(ruleRangePojo.getNumberString()), ruleRangePojo.getNumberString(),
					item.getPropRuleRangMemberPojo().getNumberString(), item.getNumberString());

			// A property value without members is an error naming the row, the dimension and
			// property.value.
			if (CollectionUtils.isEmpty(propMemberList)) {
				throw new KDBizException(
						ResManager.loadResFormat("第%1行规则适用范围中“%2”维度的“%3”自定义属性未包含任何成员，请检查",
								"RuleErrorInfo_47", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(),
								ruleRangePojo.getNameString(), item.getPropRuleRangMemberPojo().getNameString() + "."
										+ item.getNameString()));
			}

			return propMemberList;
		}).flatMap(Collection::stream).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(normalRuleRangMemberPojoList)) {
			return propMemberSet;
		}

		// 此处根据intersectionBoolean的真假，判断，正常成员和属性成员，执行交集或者并集
		// true，交集，或者false，并集
		if (Boolean.TRUE.equals(intersectionBoolean)) {
			Set<String> memberNumberStringSet = propMemberSet.stream().map(item -> item.getNumber())
					.collect(Collectors.toSet());
			return normalMemberSet.stream().filter(item -> memberNumberStringSet.contains(item.getNumber()))
					.collect(Collectors.toSet());
		} else {
			normalMemberSet.addAll(propMemberSet);
			return normalMemberSet;
		}
	}

	/**
	 * @param toolEnum 公式工具的类型
	 * @param formulaPojo 公式对象
	 */
	public static void setTipString(ToolEnum toolEnum, FormulaPojo formulaPojo){
		
		// Sets the placeholder hint for known tools; other tools leave the hint unchanged.
		if(toolEnum==null || formulaPojo==null){
			return;
		}
		
		if(ToolEnum.ABS == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("ABS(请选择主维度成员或手动录入数值)", "RuleManagePlugin3_47", "epm-eb-formplugin"));
		}else if(ToolEnum.AVGRange == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("AVGRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_48", "epm-eb-formplugin"));
		}else if(ToolEnum.AVGRangeS == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("AVGRangeS(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_49", "epm-eb-formplugin"));
		}else if(ToolEnum.MaxRange == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("MaxRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_50", "epm-eb-formplugin"));
		}else if(ToolEnum.MinRange == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("MinRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_51", "epm-eb-formplugin"));
		}else if(ToolEnum.SumRange == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("SumRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_54", "epm-eb-formplugin"));
		}else if(ToolEnum.Max == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("Max(请选择主维度成员或者手工录入数值，请选择主维度成员或者手工录入数值)", "RuleManagePlugin3_52", "epm-eb-formplugin"));
		}else if(ToolEnum.Min == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("Min(请选择主维度成员或者手工录入数值，请选择主维度成员或者手工录入数值)", "RuleManagePlugin3_53", "epm-eb-formplugin"));
		} else if(ToolEnum.Date == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("Date(请输入日期)", "RuleManagePlugin3_53", "epm-eb-formplugin"));
		}
        if (ToolEnum.DateDif == toolEnum) {
            formulaPojo.setTipString(
                ResManager.loadKDString("DateDif(开始日期，结束日期，D：计算天数；M：计算月数；Y：计算年数)", "RuleManagePlugin3_53",
                    "epm-eb-formplugin"));
        }
		
	}

	/**
	 * 将entity的数据对象转换成页面显示的公式对象
	 * @param modelCacheHelper
	 * @param dimensionNumberString
	 * @param memberConditionList
	 * @return
	 */
	public static List<FormulaPojo> convertMemberConditionListToFormulaPojoList(IModelCacheHelper modelCacheHelper,
																				String dimensionNumberString,
																				List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList){

		// Turns stored member conditions into editor items separated by comma text items; each
		// member shows "name.range" and number "number.range".
		List<FormulaPojo> subFormulaPojoList = new ArrayList<>(16);		
		
		int sizeInt = memberConditionList.size();
		for(int i=0; i<sizeInt; i++){
			kd.epm.eb.common.dao.formula.MemberCondition memberCondition = memberConditionList.get(i);
			Member member = modelCacheHelper.getMember(dimensionNumberString, memberCondition.getNumber());
			
			FormulaPojo memberFormulaPojo = new FormulaPojo();
			
			memberFormulaPojo.setRemoveBoolean(memberCondition.getRemoveBoolean());
			memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			// Unknown members still produce an item, without id, name or number.
			if(member!=null){
				memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
				RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));
				memberFormulaPojo.setValueString(member.getName()+"."+rangeEnum.getName());
				memberFormulaPojo.setNumberString(member.getNumber()+"."+rangeEnum.getNumber());
			}
			memberFormulaPojo.setTypeString("member");
			// members are separated by a comma text element
			if(i != 0){
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
			}
			subFormulaPojoList.add(memberFormulaPojo);
		}
		
		return subFormulaPojoList;
	}
}
