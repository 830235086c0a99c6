/*
 * Loads business rules from the rule entity and turns each row into a RuleDto. Both listRule
 * overloads build a QFilter and hand it to query. query reads the matching rows ordered by index
 * and shares one QueryRuleDtoBizContext per model across those rows. It then converts each row in
 * toRuleDto, which fills the rule's fields, parses its period offsets and scope of application,
 * and reads its formula members and functions with two SQL queries keyed by the rule id. A row
 * that throws while being converted is logged and skipped, so the result can hold fewer rules than
 * rows matched. deleteRuleFromCacheByModel clears the rule cache of each business model that
 * belongs to a model.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.context.QueryRuleDtoBizContext;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

/**
 * Reads business rules into {@link RuleDto}s: the rule itself, the members its left side writes
 * (the left member and the scope of application), its right-side items with their members and
 * period offsets, and the functions of its formula.
 */
public class RuleService {

    private static final Log log = LogFactory.getLog(RuleService.class);

    /** Status of an enabled rule. */
    private static final String STATUS_ENABLE = "1";

    /** The rule's business model, main dimension and data set (its id as text), as the rule editor saves them and the
     * rule list filters them (the entity's fields; bizctrlrangeid, maindimensionid are their columns' names, read by SQL). */
    private static final String BIZCTRLRANGE = "bizctrlrange";
    private static final String MAINDIMENSION = "maindimension";
    private static final String BIZMODELS = "bizmodels";

    /**
     * Every column read back in toRuleDto through row.getXxx has to appear in this list. A field
     * left out here is not fetched by the query.
     */
    private static final String RULE_FIELDS = String.join(",", EbBizruleset.id, EbBizruleset.model,
            EbBizruleset.number, EbBizruleset.name, EbBizruleset.groupid, BIZCTRLRANGE,
            MAINDIMENSION, EbBizruleset.usescope, EbBizruleset.formulastring,
            EbBizruleset.formulastringforparse, EbBizruleset.status, EbBizruleset.mdxleft, EbBizruleset.mdxright,
            BIZMODELS, EbBizruleset.executerange, EbBizruleset.periodoffset, EbBizruleset.successors,
            EbBizruleset.offsetsuccessors);

    /**
     * Each row of this query is one formula member key of the rule. fisleft marks the left side,
     * and fdimenstionjsonfix holds the JSON array that parseMembers reads.
     */
    private static final String SQL_FORMULA_MEMBER = "select fruleid,fmemberkey,fdimenstionjsonfix,fisleft "
            + "from t_eb_bizruleformulaacc where fruleid = ?";

    /**
     * One row per function used in the rule's formula.
     */
    private static final String SQL_FUNCTION = "select fruleid,ffunctiontype,ffunctionkey,ffunctioninfostr,ffunctionshowstr "
            + "from t_eb_rulefunction where fruleid = ?";

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InnerClass {
        private static final RuleService instance = new RuleService();
    }

    public static RuleService getInstance() {
        return InnerClass.instance;
    }

    private RuleService() {
    }

    /**
     * Rules of a business model. A null business model or null ids do not restrict; enable TRUE
     * keeps only enabled rules, FALSE only disabled ones, null both.
     */
    public List<RuleDto> listRule(Long bizModelId, Boolean enable, Collection<Long> ruleIds) {
        // The conditions are combined with and. For example, bizModelId 10 with enable FALSE gives
        // bizctrlrange = 10 and status != "1".
        QFilter filter = null;
        if (bizModelId != null) {
            filter = new QFilter(BIZCTRLRANGE, "=", bizModelId);
        }
        if (enable != null) {
            // FALSE uses !=, so any status other than "1" counts as disabled.
            QFilter status = new QFilter(EbBizruleset.status, enable ? "=" : "!=", STATUS_ENABLE);
            filter = filter == null ? status : filter.and(status);
        }
        return query(filter, ruleIds);
    }

    /**
     * Rules matching the filter; with onlyEnable only the enabled ones.
     */
    public List<RuleDto> listRule(QFilter filter, boolean onlyEnable, Collection<Long> ruleIds) {
        // A null filter with onlyEnable false reads every rule, subject only to ruleIds.
        QFilter realFilter = filter;
        if (onlyEnable) {
            QFilter status = new QFilter(EbBizruleset.status, "=", STATUS_ENABLE);
            realFilter = realFilter == null ? status : realFilter.and(status);
        }
        return query(realFilter, ruleIds);
    }

    /**
     * Drops the cached rules of every business model of the model, so they are read again.
     */
    public void deleteRuleFromCacheByModel(Long modelId) {
        if (modelId == null) {
            return;
        }
        // Finds the primary keys of the model's business models; each one's rule cache is then
        // cleared.
        List<Object> bizModelIds = QueryServiceHelper.queryPrimaryKeys("eb_businessmodel",
                new QFilter("model", "=", modelId).toArray(), null, 1000);
        for (Object bizModelId : bizModelIds) {
            RuleCacheService.getInstance().clearCache((Long) bizModelId);
        }
    }

    private List<RuleDto> query(QFilter filter, Collection<Long> ruleIds) {
        QFilter realFilter = filter;
        // A null ruleIds means no id restriction. An empty collection matches nothing and returns
        // at once, without querying.
        if (ruleIds != null) {
            if (ruleIds.isEmpty()) {
                return new ArrayList<>(0);
            }
            QFilter idFilter = new QFilter(EbBizruleset.id, "in", new ArrayList<>(ruleIds));
            realFilter = realFilter == null ? idFilter : realFilter.and(idFilter);
        }
        // Without any filter, an empty array is passed and every rule is read.
        QFilter[] filters = realFilter == null ? new QFilter[0] : realFilter.toArray();
        DynamicObjectCollection rows = QueryServiceHelper.query(EbBizruleset.eb_bizruleset, RULE_FIELDS, filters,
                EbBizruleset.index);
        List<RuleDto> ruleDtos = new ArrayList<>(rows.size());
        // One context per model, so the model cache and member property cache are fetched once per
        // model even when many rules are read.
        Map<Long, QueryRuleDtoBizContext> contexts = new HashMap<>(2);
        for (DynamicObject row : rows) {
            Long modelId = row.getLong(EbBizruleset.model);
            // The context is shared by all rules of the same model. toRuleDto replaces its view
            // map for each rule, which works because rows are converted one after another.
            QueryRuleDtoBizContext context = contexts.computeIfAbsent(modelId, this::createContext);
            try {
                ruleDtos.add(toRuleDto(row, context));
            } catch (Exception e) {
                // A rule that cannot be read is left out rather than failing every other rule.
                log.error("load rule " + row.getString(EbBizruleset.number) + " error", e);
            }
        }
        return ruleDtos;
    }

    private QueryRuleDtoBizContext createContext(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        return new QueryRuleDtoBizContext(modelId, modelCache, MemberPropCacheService.getOrCreate(modelId));
    }

    private RuleDto toRuleDto(DynamicObject row, QueryRuleDtoBizContext context) {
        IModelCacheHelper modelCache = context.getModelCache();
        RuleDto ruleDto = new RuleDto();
        ruleDto.setId(row.getLong(EbBizruleset.id));
        ruleDto.setModelId(context.getModelId());
        ruleDto.setNumber(row.getString(EbBizruleset.number));
        ruleDto.setName(row.getString(EbBizruleset.name));
        ruleDto.setGroupId(row.getLong(EbBizruleset.groupid));
        ruleDto.setBizCtrlRangeId(row.getLong(BIZCTRLRANGE));
        ruleDto.setMainDimensionId(row.getLong(MAINDIMENSION));
        ruleDto.setUseScope(row.getString(EbBizruleset.usescope));
        String parseFormula = row.getString(EbBizruleset.formulastringforparse);
        // The parse form of the formula is preferred; the display form is used only when the parse
        // form is empty.
        ruleDto.setFormulaString(StringUtils.isNotEmpty(parseFormula) ? parseFormula : row.getString(EbBizruleset.formulastring));
        ruleDto.setStatus(row.getBoolean(EbBizruleset.status));
        ruleDto.setMdxLeft(row.getString(EbBizruleset.mdxleft));
        ruleDto.setMdxRight(row.getString(EbBizruleset.mdxright));
        // The data set id is stored as text in bizmodels and converted with ObjUtils.getLong.
        ruleDto.setDataSetId(ObjUtils.getLong(row.getString(BIZMODELS)));
        ruleDto.setSuccessors(row.getString(EbBizruleset.successors));
        ruleDto.setOffSuccessors(row.getString(EbBizruleset.offsetsuccessors));

        // The same text selects both LeafFeature enums. Null or unknown text gives ALL in each.
        String executeRange = row.getString(EbBizruleset.executerange);
        ruleDto.setLeafFeature(toLeafFeature(executeRange));
        ruleDto.setNewLeafFeature(toNewLeafFeature(executeRange));

        String periodOffset = row.getString(EbBizruleset.periodoffset);
        ruleDto.setPeriodOffset(periodOffset);
        Map<String, Integer> offsetMap = new HashMap<>(2);
        // The offsets are JSON keyed by right-side member key. For example, {"k1":-1,"k2":0} gives
        // offsetMap {k1:-1}. Zero and null offsets are dropped, so get returns null for them when
        // the right items are built.
        if (StringUtils.isNotEmpty(periodOffset)) {
            Map<String, Long> offsets = JsonUtils.readValue(periodOffset, new TypeReference<Map<String, Long>>() {
            });
            if (offsets != null) {
                offsets.forEach((k, v) -> {
                    if (v != null && v != 0L) {
                        offsetMap.put(k, v.intValue());
                    }
                });
            }
        }
        ruleDto.setOffsetMap(offsetMap);

        Long datasetId = ruleDto.getDataSetId();
        // This replaces the view map left in the shared context by the model's previous rule. A
        // null or zero data set gives an empty map.
        context.setViewMap(datasetId == null || datasetId == 0L ? new HashMap<>(0) : modelCache.getViewsByDataSet(datasetId));

        // 适用范围
        Map<String, Set<String>> leftMembers = new HashMap<>(16);
        String useScope = ruleDto.getUseScope();
        if (StringUtils.isNotEmpty(useScope)) {
            // The scope is a JSON array of FormulaCondition. Conditions with no dimension or no
            // member list are skipped. The kept members of each condition are resolved through the
            // context and merged per dimension.
            List<FormulaCondition> conditions = JSON.parseArray(useScope, FormulaCondition.class);
            if (conditions != null) {
                for (FormulaCondition condition : conditions) {
                    String dimNumber = condition.getDimensionNumber();
                    if (dimNumber == null || condition.getMemberList() == null) {
                        continue;
                    }
                    Set<String> members = leftMembers.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>());
                    for (MemberCondition memberCondition : condition.getMemberList()) {
                        // Members flagged for removal are not added. The removal is not subtracted
                        // from the members added by the other conditions.
                        if (Boolean.TRUE.equals(memberCondition.getRemoveBoolean())) {
                            continue;
                        }
                        members.addAll(context.getPubMemberCache(dimNumber, memberCondition));
                    }
                }
            }
        }

        // 左右式成员
        List<RuleRightItemDto> rightItems = new ArrayList<>(4);
        Map<String, Map<String, Set<String>>> rightMembers = new LinkedHashMap<>(4);
        // The DataSet is closed by try-with-resources, also when a row fails to parse.
        try (DataSet dataSet = DB.queryDataSet("RuleService.formulaMember", BgFormConstant.DBROUTE, SQL_FORMULA_MEMBER,
                new Object[]{ruleDto.getId()})) {
            for (Row memberRow : dataSet) {
                String memberKey = memberRow.getString("fmemberkey");
                List<FormulaMemberDto> memberDtos = parseMembers(memberRow.getString("fdimenstionjsonfix"));
                // A left-side member replaces the scope set of its dimension with that single
                // member. For example, scope Entity {E1,E2} plus left member Entity E3 gives
                // Entity {E3}. This only works because the scope is filled before these rows are
                // read.
                if (isTrue(memberRow.get("fisleft"))) {
                    for (FormulaMemberDto memberDto : memberDtos) {
                        if (memberDto.getDimNumber() != null) {
                            leftMembers.put(memberDto.getDimNumber(), new LinkedHashSet<>(Collections.singleton(memberDto.getNumber())));
                        }
                    }
                    continue;
                }
                // Each right-side row becomes one item keyed by its member key, with its member
                // numbers grouped by dimension.
                Map<String, Set<String>> refMemberMap = new LinkedHashMap<>(8);
                // The item uses the rule's data set unless an Account member has its own data set.
                // If several do, the last one in the list wins.
                Long itemDatasetId = datasetId;
                for (FormulaMemberDto memberDto : memberDtos) {
                    if (memberDto.getDimNumber() == null) {
                        continue;
                    }
                    refMemberMap.computeIfAbsent(memberDto.getDimNumber(), k -> new LinkedHashSet<>()).add(memberDto.getNumber());
                    if (SysDimensionEnum.Account.getNumber().equals(memberDto.getDimNumber())) {
                        Member account = modelCache.getMember(memberDto.getDimNumber(), memberDto.getNumber());
                        if (account != null && account.getDatasetId() != null) {
                            itemDatasetId = account.getDatasetId();
                        }
                    }
                }
                RuleRightItemDto item = new RuleRightItemDto(memberKey, 0, memberDtos, refMemberMap);
                item.setDataSetId(itemDatasetId);
                // The offset is found by the same member key used in the periodoffset JSON, and is
                // null when none applies.
                item.setPeriodOffset(offsetMap.get(memberKey));
                rightItems.add(item);
                rightMembers.put(memberKey, refMemberMap);
            }
        }
        ruleDto.setLeftMembers(leftMembers);
        ruleDto.setRuleRightItemDto(rightItems);
        ruleDto.setRightMembers(rightMembers);
        // the right members as the calculation reads them: by operand (page) and their union by dimension
        ruleDto.setRightPageMembers(rightMembers);
        Map<String, Set<String>> unionRightMembers = new HashMap<>(8);
        // Merges the items' members per dimension. For example, {Account:{a1}} and {Account:{a2},
        // Entity:{e1}} give {Account:{a1,a2}, Entity:{e1}}.
        rightMembers.values().forEach(item -> item.forEach((k, v) -> unionRightMembers.computeIfAbsent(k, x -> new LinkedHashSet<>()).addAll(v)));
        ruleDto.setUnionPageRightMembers(unionRightMembers);

        // 公式函数
        List<RuleFunction> functions = new ArrayList<>(2);
        try (DataSet dataSet = DB.queryDataSet("RuleService.function", BgFormConstant.DBROUTE, SQL_FUNCTION,
                new Object[]{ruleDto.getId()})) {
            for (Row functionRow : dataSet) {
                // The factory builds the function from its key, info text and type. The rule id
                // and display string are set on it afterwards.
                RuleFunction function = RuleFunctionFactory.getFunction(functionRow.getString("ffunctionkey"),
                        functionRow.getString("ffunctioninfostr"), functionRow.getString("ffunctiontype"));
                function.setBizRuleId(ruleDto.getId());
                function.setFunctionShowStr(functionRow.getString("ffunctionshowstr"));
                functions.add(function);
            }
        }
        ruleDto.setFunctions(functions);
        return ruleDto;
    }

    /**
     * A flag column holds true, 1 or "1".
     */
    private static boolean isTrue(Object value) {
        // A Boolean is returned as is. Any other value counts as true only when its text, trimmed,
        // is "1": Integer 1 and " 1 " are true, while 0 and null are false.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && "1".equals(value.toString().trim());
    }

    private static List<FormulaMemberDto> parseMembers(String json) {
        // Empty text, or text that is not a JSON array, gives no members. A right-side row then
        // still produces an item, but one with no members.
        if (StringUtils.isEmpty(json) || !json.trim().startsWith("[")) {
            return new ArrayList<>(0);
        }
        List<FormulaMemberDto> members = JSON.parseArray(json, FormulaMemberDto.class);
        return members == null ? new ArrayList<>(0) : members;
    }

    /**
     * The execute range holds the feature's name; anything else means all cells.
     */
    private static LeafFeature toLeafFeature(String executeRange) {
        // The name match ignores case, and equalsIgnoreCase(null) is false, so a null range falls
        // through to ALL.
        for (LeafFeature feature : LeafFeature.values()) {
            if (feature.name().equalsIgnoreCase(executeRange)) {
                return feature;
            }
        }
        return LeafFeature.ALL;
    }

    /**
     * Same matching as toLeafFeature, applied to the olap service's own LeafFeature enum.
     */
    private static kd.epm.eb.olap.service.LeafFeature toNewLeafFeature(String executeRange) {
        for (kd.epm.eb.olap.service.LeafFeature feature : kd.epm.eb.olap.service.LeafFeature.values()) {
            if (feature.name().equalsIgnoreCase(executeRange)) {
                return feature;
            }
        }
        return kd.epm.eb.olap.service.LeafFeature.ALL;
    }
}
