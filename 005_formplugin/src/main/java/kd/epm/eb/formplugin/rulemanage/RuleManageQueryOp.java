/*
 * Reads stored business rules, with their formula member rows and rule function rows, and turns
 * them into RuleManageRowPojo view objects for rule management. getRuleManageRowPojoList loads the
 * rows for a set of rule ids in three queries and builds each rule with getRuleManageRowPojo,
 * using a thread pool above fifty ids. Each formula string is split into member, function and text
 * FormulaPojo items. Member details come from the model cache, the period variables and the rule's
 * period offsets, and the use scope JSON becomes RuleRangePojo lists. getEditRuleManageRowPojoList
 * places an edit counterpart after each rule.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetTypeEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.KdFormatException;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.base.BeanCopyUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Has no fields; each method works only on its arguments, the database and the model caches.
 */
public class RuleManageQueryOp {
    /**
     * Returns null, not an empty list, when no ids are given or none of them match a rule.
     * Otherwise it returns one row per found rule, ordered by numeric rule id. Any failure,
     * including one thrown inside a pool task, is rethrown wrapped in KdFormatException.
     */
    public static List<RuleManageRowPojo> getRuleManageRowPojoList(Collection<Long> ruleIdLongCollection) {
        try {
            if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
                return null;
            }
            // Loads the rule header columns that getRuleManageRowPojo and getFormulaPojoList read.
            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fdescription", "fstatus", "fperiodoffset", "fexecuterange"
                    , "fusescope", "fformulastring", "fgroupid", "fnumber", "fname", "fmaindimensionid", "fbizctrlrangeid", "fmodel").whereIn("fid", ruleIdLongCollection).toRowList();
            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                return null;
            }
            // Formula member rows and function rows for all requested rules are fetched once here
            // and shared by every row build, which filters them by rule id; this keeps each kind
            // to one query however many rules are asked for.
            List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class).field("fpkid", "fmemberkey", "fruleid"
                    , "fdimenstionjsonfix", "fisleft", "fmemberid").whereIn("fruleid", ruleIdLongCollection).toRowList();
            List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class).field("fid", "fruleid", "ffunctiontype"
                    , "ffunctionkey", "ffunctionshowstr", "ffunctioninfostr").whereIn("fruleid", ruleIdLongCollection).toRowList();
            // The requested id count sizes the lists and picks sequential or parallel building
            // below; it can exceed the number of rules actually found.
            int ruleSizeInt = ruleIdLongCollection.size();
            List<RuleManageRowPojo> ruleManageRowPojoList = new ArrayList<>(ruleSizeInt);
            // Maps each RangeEnum by its index as a string, so index 3 becomes key "3", the same
            // form as the range strings stored in member conditions.
            Map<String, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values()).collect(Collectors.toMap(rangeEnum -> String.valueOf(rangeEnum.getIndex()), rangeEnum -> rangeEnum));

            // Rebuilds the member property cache once per distinct model before any row is built,
            // so getRuleRangMemberPojoList reads property values from a rebuilt cache; rules
            // sharing a model trigger only one rebuild.
            ebBizrulesetList.stream().map(item -> item.getModelLong()).collect(Collectors.toSet()).forEach(item -> MemberPropCacheService.rebulid(item));

            // Up to fifty requested ids are built on the calling thread; more are submitted to the
            // common EPM pool, one task per rule.
            if (ruleSizeInt <= 50) {
                for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                    ruleManageRowPojoList.add(getRuleManageRowPojo(ebBizruleset, rangeEnumMap, ebBizruleformulaaccList, ebRulefunctionList));
                }
            } else {
                // One future per rule, in the order the rules were read.
                List<Future<RuleManageRowPojo>> futureList = new ArrayList<>(ruleSizeInt);
                // The caller's trace id is captured here and set inside each task, so work on pool
                // threads carries this request's trace id.
                String traceId = RequestContext.getOrCreate().getTraceId();
                for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                    // Each task only reads the shared lists and map; none of them is changed in
                    // this method.
                    futureList.add(EpmThreadPools.CommPools.submit(() -> {
                        RequestContext.getOrCreate().setTraceId(traceId);
                        return getRuleManageRowPojo(ebBizruleset, rangeEnumMap, ebBizruleformulaaccList, ebRulefunctionList);
                    }));
                }
                // Futures are joined in submission order; get blocks until each task finishes, and
                // a task's exception surfaces here and is wrapped below.
                for (Future<RuleManageRowPojo> ruleManageRowPojoFuture : futureList) {
                    ruleManageRowPojoList.add(ruleManageRowPojoFuture.get());
                }
            }

            // Sorting by numeric id gives one order whatever the database or thread order was; ids
            // compare as longs, so 9 comes before 10.
            return ruleManageRowPojoList.stream().sorted(Comparator.comparing(item -> ObjUtils.getLong(item.getIdString()))).collect(Collectors.toList());
        } catch (Exception exception) {
            throw new KdFormatException(exception);
        }
    }

    /**
     * Builds one view row from a rule header plus the shared formula member and function lists,
     * which may also hold rows of other rules. The rule's main dimension id is expected to resolve
     * in the model cache, since its number is read directly.
     */
    public static RuleManageRowPojo getRuleManageRowPojo(EbBizruleset ebBizruleset, Map<String, RangeEnum> rangeEnumMap
            , List<EbBizruleformulaacc> ebBizruleformulaaccList, List<EbRulefunction> ebRulefunctionList) {
        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();

        ruleManageRowPojo.setIdString(ObjUtils.getString(ebBizruleset.getIdLong()));
        ruleManageRowPojo.setNumberString(ebBizruleset.getNumberString());
        // A rule number ending in .edit marks the row as EDIT type; other rows keep their type
        // unset here.
        if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString()) && ruleManageRowPojo.getNumberString().endsWith(".edit")) {
            ruleManageRowPojo.setTypeString(EbBizrulesetTypeEnum.EDIT.name());
        }
        ruleManageRowPojo.setNameString(ebBizruleset.getNameString());
        ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(ebBizruleset.getBizctrlrangeidLong()));
        ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(ebBizruleset.getModelLong()));
        // The business model name is filled only when the model is found; the id string is set
        // either way.
        DynamicObject businessModelDynamicObject = BusinessModelServiceHelper.getInstance().getBusinessModel(ebBizruleset.getBizctrlrangeidLong());
        if (businessModelDynamicObject != null) {
            ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
        }
        // 规则适用维度

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebBizruleset.getModelLong());
        // The dimension choices offered for the rule are the business model's dimensions minus the
        // budget period dimension.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(ebBizruleset.getBizctrlrangeidLong());
        List<OptionPojo> dimensionOptionPojoList = dimensionList.stream()
                .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
                .map(item -> {
                    OptionPojo optionPojo = new OptionPojo();
                    optionPojo.setLabelString(item.getName());
                    optionPojo.setValueString(item.getNumber());
                    return optionPojo;
                }).collect(Collectors.toList());
        ruleManageRowPojo.setDimensionOptionPojoList(dimensionOptionPojoList);

        // The main dimension is looked up by id; its number becomes both the rule's dimension and
        // the initial selection.
        Dimension mainDimension = modelCacheHelper.getDimension(ebBizruleset.getMaindimensionidLong());
        ruleManageRowPojo.setDimensionNumberString(mainDimension.getNumber());
        ruleManageRowPojo.setSelectDimensionNumberString(ruleManageRowPojo.getDimensionNumberString());

        ruleManageRowPojo.setNoteString(ebBizruleset.getDescriptionString());
        // The status string is converted to a boolean by KdUtils.getBoolean.
        ruleManageRowPojo.setEnableBoolean(KdUtils.getBoolean(ebBizruleset.getStatusString()));
        // 执行范围
        ruleManageRowPojo.setExecuterangeString(ebBizruleset.getExecuterangeString());
        // 动态期间
        Map<String, Long> periodOffsetsMap = null;
        // The period offset JSON maps a formula member key to a period variable id; it stays null
        // when the column is empty, which getFormulaPojoMap treats as no dynamic periods.
        if (StringUtils.isNotEmpty(ebBizruleset.getPeriodoffsetString())) {
            // key -> periodvariableid
            periodOffsetsMap = JsonUtils.readValue(ebBizruleset.getPeriodoffsetString(), new TypeReference<Map<String, Long>>() {
            });
        }
        // 适用范围
        ruleManageRowPojo.setRuleRangePojoList(getRuleRangePojoList(modelCacheHelper, ebBizruleset, rangeEnumMap));
        // 执行范围
        ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getExecuterangePojoList(ruleManageRowPojo, ruleManageRowPojo.getExecuterangeString()));
        // 公式
        if (StringUtils.isNotBlank(ebBizruleset.getFormulastringString())) {
            // Keeps only this rule's formula member rows, comparing rule ids as strings, keyed by
            // member key; two rows of one rule with the same member key make toMap throw
            // IllegalStateException.
            Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap = ebBizruleformulaaccList.stream()
                    .filter(item -> ruleManageRowPojo.getIdString().equals(ObjUtils.getString(item.getRuleidLong())))
                    .collect(Collectors.toMap(item -> ObjUtils.getString(item.getMemberkeyString()), LambdaUtils.selfFunction()));
            // Same filtering for function rows, keyed by function key.
            Map<String, EbRulefunction> ebRulefunctionMap = ebRulefunctionList.stream()
                    .filter(item -> ruleManageRowPojo.getIdString().equals(ObjUtils.getString(item.getRuleidLong())))
                    .collect(Collectors.toMap(item -> ObjUtils.getString(item.getFunctionkeyString()), LambdaUtils.selfFunction()));
            // Formula items are built only when the rule has a formula string; otherwise the
            // formula list stays unset.
            ruleManageRowPojo.setFormulaPojoList(RuleManageQueryOp.getFormulaPojoList(ebBizruleset.getFormulastringString()
                    , ebBizruleset.getModelLong(), periodOffsetsMap, ebBizruleformulaaccMap, ebRulefunctionMap, ebBizruleset.getBizctrlrangeidLong()));
        }
        // Rows built here always come from stored rules, so the saved flag is set before the
        // formula items are sorted.
        ruleManageRowPojo.setSavedInDbBoolean(true);

        // 公式排序
        RuleUtils.sortFormulaPojo(ruleManageRowPojo, null);

        return ruleManageRowPojo;
    }

    /**
     * Returns rules with each one followed by its edit counterpart. Example: stored R1, R1 with
     * edit suffix, R2 enabled and R3 disabled give R1, R1-edit, R2, a new R2-edit clone, R3. An
     * edit row is emitted only right after its base rule, so one whose base is not in the list is
     * left out. Returns null when nothing is found.
     */
    public static List<RuleManageRowPojo> getEditRuleManageRowPojoList(List<Long> ruleIdLongList) {
        // RuleUtils.getEditGroupEbBizrulesetList decides which rules belong to these ids; only the
        // ids of its result are loaded below.
        List<EbBizruleset> ebBizrulesetList = RuleUtils.getEditGroupEbBizrulesetList(ruleIdLongList);
        if (ebBizrulesetList == null || CollectionUtils.isEmpty(ebBizrulesetList)) {
            return null;
        }
        // Full rows are built through the batch loader, so they arrive sorted by id.
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toList()));
        if (ruleManageRowPojoList == null || CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        // Indexed by rule number so an edit row can be found from its base number; numbers must be
        // unique in the list, or toMap throws.
        Map<String, RuleManageRowPojo> ruleManageRowPojoMap = ruleManageRowPojoList.stream().collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
        List<RuleManageRowPojo> sortRuleManageRowPojoList = new ArrayList<>(ruleManageRowPojoList.size());
        RuleManageRowPojo editRuleManageRowPojo = null;
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            // Edit rows are skipped in the main pass; they are placed only right after their base
            // rule.
            if (ruleManageRowPojo.getNumberString().endsWith(".edit")) {
                continue;
            }
            sortRuleManageRowPojoList.add(ruleManageRowPojo);
            // Looks up the stored edit row for this base by the number built by
            // RuleUtils.addEditSuffixString.
            editRuleManageRowPojo = ruleManageRowPojoMap.get(RuleUtils.addEditSuffixString(ruleManageRowPojo.getNumberString()));
            if (editRuleManageRowPojo != null) {
                sortRuleManageRowPojoList.add(editRuleManageRowPojo);
                continue;
            }
            // With no stored edit row, a copy is made only for enabled rules; disabled rules
            // appear alone.
            if (!Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
                continue;
            }
            // Only type and number are changed afterwards, so every other field of the new edit
            // row comes from the clone of the base row.
            editRuleManageRowPojo = RuleUtils.getDeepCloneRuleManageRowPojo(ruleManageRowPojo);
            editRuleManageRowPojo.setTypeString(EbBizrulesetTypeEnum.EDIT.name());
            editRuleManageRowPojo.setNumberString(RuleUtils.addEditSuffixString(ruleManageRowPojo.getNumberString()));
            sortRuleManageRowPojoList.add(editRuleManageRowPojo);
        }
        return sortRuleManageRowPojoList;
    }

    /**
     * Loads one rule's formula items by id, querying the rule header, formula member rows and
     * function rows itself before calling the string-based overload. Throws KDBizException when
     * the id matches no rule.
     */
    public static List<FormulaPojo> getFormulaPojoList(Long ruleIdLong) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fbizctrlrangeid", "fperiodoffset", "fformulastring", "fmodel")
                .whereEqual("fid", ruleIdLong).toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("未找到指定业务规则。", "RelationGraphPlugin_7", "epm-eb-formplugin"));
        }
        // Only the first row is used; the query filters on the rule id by equality.
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        Map<String, Long> periodOffsetsMap = null;
        if (StringUtils.isNotEmpty(ebBizruleset.getPeriodoffsetString())) {
            periodOffsetsMap = JsonUtils.readValue(ebBizruleset.getPeriodoffsetString(), new TypeReference<Map<String, Long>>() {
            });
        }

        List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class)
                .field("fpkid", "fmemberkey", "fruleid", "fdimenstionjsonfix", "fisleft", "fmemberid")
                .whereEqual("fruleid", ruleIdLong).toRowList();

        // Unlike the batch path, keys here are the raw member key strings, not ObjUtils.getString
        // results; the rule id filter repeats the query condition.
        Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap = ebBizruleformulaaccList.stream()
                .filter(item -> ruleIdLong.equals(item.getRuleidLong()))
                .collect(Collectors.toMap(item -> item.getMemberkeyString(), LambdaUtils.selfFunction()));

        List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
                .field("fid", "fruleid", "ffunctiontype", "ffunctionkey", "ffunctionshowstr", "ffunctioninfostr")
                .whereEqual("fruleid", ruleIdLong).toRowList();

        // Function rows are keyed by the raw function key in the same way.
        Map<String, EbRulefunction> ebRulefunctionMap = ebRulefunctionList.stream()
                .filter(item -> ruleIdLong.equals(item.getRuleidLong()))
                .collect(Collectors.toMap(item -> item.getFunctionkeyString(), LambdaUtils.selfFunction()));

        // Returns null when the stored formula string is blank.
        return getFormulaPojoList(ebBizruleset.getFormulastringString(), ebBizruleset.getModelLong(), periodOffsetsMap, ebBizruleformulaaccMap, ebRulefunctionMap, ebBizruleset.getBizctrlrangeidLong());
    }

    /**
     * Turns a stored formula into an ordered list: the left-hand member first, then one item per
     * right-hand token. Each member token on the right is matched to the pojo built for the same
     * key, first from formula member rows and then from rule functions. Returns null for a blank
     * formula.
     */
    public static List<FormulaPojo> getFormulaPojoList(String formulastringString, Long modelIdLong
            , Map<String, Long> periodOffsetsMap, Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap
            , Map<String, EbRulefunction> ebRulefunctionMap, Long businessModelIdLong) {
        if (StringUtils.isBlank(formulastringString)) {
            return null;
        }

        // Member pojos come from formula member rows and function pojos from rule function rows;
        // both are keyed by the strings that appear in the simplified formula text.
        Map<String, FormulaPojo> formulaPojoMap = getFormulaPojoMap(modelIdLong, periodOffsetsMap, ebBizruleformulaaccMap, businessModelIdLong);
        Map<String, FormulaPojo> functionFormulaPojoMap = getFunctionFormulaPojoMap(modelIdLong, ebRulefunctionMap);

        // Strips the MBR:[ markers, all closing brackets and all spaces after
        // StrUtils.getDbcString. Example: "MBR:[k1] = MBR:[k2] + 1" becomes "k1=k2+1", which
        // splits on = into k1 and k2+1.
        String simpleFformulastringString = StrUtils.getDbcString(formulastringString).replaceAll("MBR:\\[", "").replaceAll("]", "").replaceAll(" ", "");
        // StringUtils.split drops empty pieces; only the first piece is used as the left key, and
        // the count only tells whether a right side exists.
        List<String> simpleFformulastringSplitStringList = Arrays.asList(StringUtils.split(simpleFformulastringString, "="));
        String leftString = simpleFformulastringSplitStringList.get(0);
        // Keys recognised on the right side are all formula member keys except the left one, plus
        // all function keys; a left key repeated on the right is therefore not matched as a
        // member.
        Set<String> fmemberkeyStringSet = ebBizruleformulaaccMap.keySet().stream().filter(keyString -> !keyString.equals(leftString)).collect(Collectors.toSet());
        // Function keys join the same set, so a function key on the right also becomes an item of
        // type member.
        fmemberkeyStringSet.addAll(functionFormulaPojoMap.keySet());

        List<FormulaPojo> formulaPojoList = new LinkedList<>();
        // The left item is looked up directly; if no formula member row carries that key, the list
        // starts with null.
        FormulaPojo leftFormulaPojo = formulaPojoMap.get(leftString);
        formulaPojoList.add(leftFormulaPojo);

        LambdaUtils.run(() -> {
            if (simpleFformulastringSplitStringList.size() > 1) {
                // The right side is the simplified string after the left key, so it keeps the =
                // sign; for k1=k2+1 it is "=k2+1", which splits into text =, member k2, text + and
                // text 1.
                String rightString = simpleFformulastringString.substring(leftString.length());
                if (StringUtils.isBlank(rightString)) {
                    return;
                }
                List<FormulaPojo> rightFormulaPojoList = RuleManageQueryOp.getFormulaPojoList(rightString, fmemberkeyStringSet);
                for (FormulaPojo rightFormulaPojo : rightFormulaPojoList) {
                    // Only member tokens are enriched; text and function tokens go into the result
                    // as parsed.
                    if (!"member".equals(rightFormulaPojo.getTypeString())) {
                        continue;
                    }
                    // Formula member pojos are checked first and function pojos second, so a key
                    // present in both resolves to the formula member.
                    FormulaPojo targetFormulaPojo = formulaPojoMap.get(rightFormulaPojo.getKeyString());
                    if (targetFormulaPojo == null) {
                        targetFormulaPojo = functionFormulaPojoMap.get(rightFormulaPojo.getKeyString());
                    }
                    // Copies properties between the parsed token and the pojo built for its key
                    // through BeanCopyUtils; the token objects, not the stored pojos, are what get
                    // added to the list below.
                    BeanCopyUtils.copyProperties(rightFormulaPojo, targetFormulaPojo);
                }
                formulaPojoList.addAll(rightFormulaPojoList);
            }
        });

        return formulaPojoList;
    }

    public static List<FormulaPojo> getFormulaPojoList(String formulastringString, Set<String> fmemberkeyStringSet) {
        if (StringUtils.isBlank(formulastringString)) {
            return new LinkedList<>();
        }
        List<FormulaPojo> formulaPojoList = new LinkedList<>();

        // Only these eight tool functions are recognised. Each is matched by its opener text, @
        // plus the name plus (, so the arguments and closing bracket come out as separate items.
        Set<String> toolEnumStringSet = Stream.of(ToolEnum.AVGRange, ToolEnum.AVGRangeS, ToolEnum.Max, ToolEnum.MaxRange
                        , ToolEnum.Min, ToolEnum.MinRange, ToolEnum.Date, ToolEnum.SumRange)
                .map(item -> "@" + item.getName() + "(").collect(Collectors.toSet());

        // Both maps are used as start index to matched string, so each position is tested with
        // containsKey.
        Map<Integer, String> functionStringMap = StrUtils.getIndexStringMap(formulastringString, toolEnumStringSet);
        Map<Integer, String> indexStringMap = StrUtils.getIndexStringMap(formulastringString, fmemberkeyStringSet);

        // The loop bound is the string length in chars; i is also advanced inside the loop to skip
        // the rest of a matched token.
        for (int i = 0; i < formulastringString.split("").length; i++) {
            if (MapUtils.isNotEmpty(indexStringMap) && indexStringMap.containsKey(i)) {
                // member
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setKeyString(indexStringMap.get(i));
                formulaPojo.setTypeString("member");

                // Moves i to the last char of the key so the loop increment lands just after it; a
                // key of length 3 at index 1 resumes at index 4.
                i += formulaPojo.getKeyString().length() - 1;
            } else if (MapUtils.isNotEmpty(functionStringMap) && functionStringMap.containsKey(i)) {
                // function
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setTypeString("other");
                formulaPojo.setValueString(functionStringMap.get(i));

                // Same skip for the function opener; @Max( at index 0 resumes at index 5.
                i += formulaPojo.getValueString().length() - 1;

                LambdaUtils.run(() -> {
                    if (StringUtils.isBlank(formulaPojo.getValueString())) {
                        return;
                    }
                    String valueString = formulaPojo.getValueString();
                    // Drops the leading @ and trailing ( to get the enum name, so @Max( gives Max,
                    // and RuleUtils attaches the matching tip to the item.
                    ToolEnum toolEnum = EnumUtils.getEnum(ToolEnum.class, valueString.substring(1, valueString.length() - 1));
                    RuleUtils.setTipString(toolEnum, formulaPojo);
                });

            } else {
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setTypeString("text");
                // Any other character becomes its own one-char text item, so 12 yields two items,
                // 1 and 2.
                formulaPojo.setValueString(formulastringString.substring(i, i + 1));
            }
        }

        return formulaPojoList;
    }

    /**
     * Builds a FormulaPojo for every formula member row, keyed by member key, in the input map's
     * iteration order. The stored dimension JSON holds the main member first and further dimension
     * members after it. Names are refreshed from the model cache where found, and budget period
     * members are resolved to fixed members or period variables.
     */
    public static Map<String, FormulaPojo> getFormulaPojoMap(Long modelIdLong, Map<String, Long> periodOffsetsMap, Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap, Long businessModelIdLong) {
        Map<String, FormulaPojo> formulaPojoMap = new LinkedHashMap<>(10);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);


        //动态期间变量 封装
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class).field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
                .whereEqual("fmodelid", modelIdLong).toRowList();
        // Period variable names come from a separate eb_periodvariable query and are merged into
        // the ORM rows by id; a variable with no name keeps a blank name, and the code below then
        // shows its number instead.
        QFilter qFilter = new QFilter("model", "=", modelIdLong);
        QFilter[] qFilters = new QFilter[]{qFilter};
        DynamicObjectCollection periodVariables = QueryServiceHelper.query("eb_periodvariable", "id,name", qFilters);
        Map<Long, DynamicObject> periodVariableMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(periodVariables)) {
            // With no period variables the map stays an empty HashMap, so every name lookup below
            // misses.
            periodVariableMap = periodVariables.stream().collect(Collectors.toMap(e -> e.getLong("id"), item -> item));
        }
        if (CollectionUtils.isNotEmpty(ebPeriodvariableList)) {
            for (EbPeriodvariable ebPeriodvariable : ebPeriodvariableList) {
                if (periodVariableMap.get(ebPeriodvariable.getIdLong()) != null) {
                    ebPeriodvariable.setNameString(periodVariableMap.get(ebPeriodvariable.getIdLong()).getString("name"));
                }
            }
        }

        // Period variables indexed by id for the offset lookup below; the list is kept for the
        // search by dimension and number.
        Map<Long, EbPeriodvariable> ebPeriodvariableMap = ebPeriodvariableList.stream()
                .collect(Collectors.toMap(item -> item.getIdLong(), item -> item));
        // 根据模型适用维度视图
        Map<String, Long> viewMap = LambdaUtils.get(() -> {
            // Without a business model id, null or zero, no views are used, so member lookups pass
            // a null view.
            if (ObjUtils.nullOrZero(businessModelIdLong)) {
                return Collections.emptyMap();
            }
            return modelCacheHelper.getViewsByBusModel(businessModelIdLong);
        });
        for (Map.Entry<String, EbBizruleformulaacc> entry : ebBizruleformulaaccMap.entrySet()) {
            FormulaPojo formulaPojo = new FormulaPojo();
            EbBizruleformulaacc ebBizruleformulaacc = entry.getValue();
            formulaPojo.setIdString(ObjUtils.getString(ebBizruleformulaacc.getPkidLong()));
            formulaPojo.setMainMemberIdString(ObjUtils.getString(ebBizruleformulaacc.getMemberidLong()));
            formulaPojo.setTypeString("member");
            formulaPojo.setCallbackMethodNameString("showMembRange");
            // The dimension JSON is parsed for each row; element 0 is treated as the main member.
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(ebBizruleformulaacc.getDimenstionjsonfixString(), FormulaMemberDto.class);

            LambdaUtils.run(() -> {
                // The value first shows the stored main member name and is replaced by the cache
                // name when its dimension number is set and the member exists in that dimension's
                // view.
                FormulaMemberDto mainFormulaMemberDto = formulaMemberDtoList.get(0);
                formulaPojo.setValueString(mainFormulaMemberDto.getName());
                formulaPojo.setNumberString(mainFormulaMemberDto.getNumber());
                if (StringUtils.isBlank(mainFormulaMemberDto.getDimNumber())) {
                    return;
                }
                // The view passed is the one viewMap holds for the member's own dimension, or null
                // when it holds none.
                Member member = modelCacheHelper.getMember(mainFormulaMemberDto.getDimNumber(), viewMap.get(mainFormulaMemberDto.getDimNumber()), formulaPojo.getNumberString());
                if (member == null) {
                    return;
                }
                formulaPojo.setValueString(member.getName());
            });


            // Members after the first describe the other dimensions of the reference and are kept
            // in notMainMemberList in stored order.
            if (formulaMemberDtoList.size() > 1) {
                List<FormulaMembPojo> notMainMemberList = new LinkedList<>();
                for (int i = 1; i < formulaMemberDtoList.size(); i++) {
                    FormulaMemberDto formulaMemberDto = formulaMemberDtoList.get(i);
                    FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                    String dimensionNumberString = formulaMemberDto.getDimNumber();
                    formulaMembPojo.setDimNumber(dimensionNumberString);
                    formulaMembPojo.setMemberIdString(ObjUtils.getString(formulaMemberDto.getId()));
                    formulaMembPojo.setNumberString(formulaMemberDto.getNumber());
                    formulaMembPojo.setNameString(formulaMemberDto.getName());
                    // The variable flag starts from the stored DTO; a null flag counts as false.
                    formulaMembPojo.setVariable(Boolean.TRUE.equals(formulaMemberDto.getVariable()));//是否是变量

                    LambdaUtils.run(() -> {
                        if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                            return;
                        }
                        // The dimension name is filled only when the dimension number resolves in
                        // the model cache.
                        Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                        if (dimension == null) {
                            return;
                        }
                        formulaMembPojo.setDimensionNameString(dimension.getName());
                    });
                    LambdaUtils.run(() -> {
                        // Variables keep their stored name; fixed members take the current cache
                        // name when found.
                        if (Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                            return;
                        }
                        Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewMap.get(formulaMemberDto.getDimNumber()), formulaMemberDto.getNumber());
                        if (member == null) {
                            return;
                        }
                        formulaMembPojo.setNameString(member.getName());
                    });
                    LambdaUtils.run(() -> {
                        // 期间成员
                        if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                            return;
                        }
                        LambdaUtils.run(() -> {
                            // A period member stored with only an id, and not as a variable, gets
                            // its number and name from the cache by that id.
                            if (StringUtils.isNotBlank(formulaMembPojo.getNumberString())) {
                                return;
                            }
                            if (ObjUtils.nullOrZero(formulaMemberDto.getId()) || Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                                return;
                            }
                            Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), formulaMemberDto.getId());
                            if (member == null) {
                                return;
                            }
                            formulaMembPojo.setNumberString(member.getNumber());
                            formulaMembPojo.setNameString(member.getName());
                        });

                        // A stored number starting with @ marks the member as a variable even when
                        // the stored flag was false.
                        if (StringUtils.isNotBlank(formulaMembPojo.getNumberString()) && formulaMemberDto.getNumber().startsWith("@")) {
                            formulaMembPojo.setVariable(true);
                        }

                        EbPeriodvariable targetEbPeriodvariable = LambdaUtils.get(() -> {
                            // An entry for this formula member key in the period offsets makes the
                            // member a dynamic period, and the mapped variable replaces id, number
                            // and name. An entry with a null or zero id, or one naming an unknown
                            // variable, leaves the member unchanged and falls through to the
                            // search below.
                            if (!MapUtils.isEmpty(periodOffsetsMap) && periodOffsetsMap.containsKey(entry.getKey())) {
                                // 不为空 说明该成员是 动态期间
                                Long ebPeriodvariableIdLong = periodOffsetsMap.get(entry.getKey());
                                if (ObjUtils.nullOrZero(ebPeriodvariableIdLong)) {
                                    return null;
                                }
                                EbPeriodvariable ebPeriodvariable = ebPeriodvariableMap.get(ebPeriodvariableIdLong);
                                if (ebPeriodvariable == null) {
                                    return null;
                                }

                                String nameString = StringUtils.isBlank(ebPeriodvariable.getNameString()) ? ebPeriodvariable.getNumberString() : ebPeriodvariable.getNameString();
                                formulaMembPojo.setNameString(nameString);
                                formulaMembPojo.setNumberString(ebPeriodvariable.getNumberString());
                                formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariableIdLong));
                                return ebPeriodvariable;
                            }
                            return null;
                        });
                        // Once resolved through the offsets, the search by number is skipped.
                        if (targetEbPeriodvariable != null) {
                            return;
                        }

                        LambdaUtils.run(() -> {
                            // Otherwise the member is matched to a period variable of the same
                            // dimension whose number equals the member's number; a match
                            // overwrites id, name and number with the variable's.
                            Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                            if (dimension == null) {
                                return;
                            }
                            EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item
                                    -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()));
                            if (ebPeriodvariable == null) {
                                return;
                            }
                            formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
                            String nameString = StringUtils.isBlank(ebPeriodvariable.getNameString()) ? ebPeriodvariable.getNumberString() : ebPeriodvariable.getNameString();
                            formulaMembPojo.setNameString(nameString);
                            formulaMembPojo.setNumberString(ebPeriodvariable.getNumberString());
                        });
                    });

                    notMainMemberList.add(formulaMembPojo);
                }
                formulaPojo.setNotMainMemberList(notMainMemberList);
            }

            // The key is set after all member details, and the same key is used for the map entry.
            formulaPojo.setKeyString(entry.getKey());
            formulaPojoMap.put(entry.getKey(), formulaPojo);
        }

        return formulaPojoMap;
    }

    /**
     * Builds one FormulaPojo per rule function row, keyed as in the input map. It recreates each
     * RuleFunction from its stored key, info string and type, then converts it with RuleJsUtils
     * using the model cache.
     */
    private static Map<String, FormulaPojo> getFunctionFormulaPojoMap(Long modelIdLong, Map<String, EbRulefunction> ebRulefunctionMap) {
        Map<String, FormulaPojo> functionFormulaPojoMap = new LinkedHashMap<>(ebRulefunctionMap.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (Map.Entry<String, EbRulefunction> entry : ebRulefunctionMap.entrySet()) {
            EbRulefunction ebRulefunction = entry.getValue();
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ebRulefunction.getFunctionkeyString(), ebRulefunction.getFunctioninfostrString(), ebRulefunction.getFunctiontypeString());
            // The rule id and show string are not passed to the factory, so they are set on the
            // function before conversion.
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());

            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
            functionFormulaPojoMap.put(entry.getKey(), formulaPojo);
        }
        return functionFormulaPojoMap;
    }

    /**
     * Converts the rule's use scope JSON into one RuleRangePojo per condition whose dimension
     * exists in the model; conditions on unknown dimensions are dropped. A blank or empty scope
     * gives an empty list.
     */
    public static List<RuleRangePojo> getRuleRangePojoList(IModelCacheHelper modelCacheHelper, EbBizruleset ebBizruleset, Map<String, RangeEnum> rangeEnumMap) {
        if (StringUtils.isBlank(ebBizruleset.getUsescopeString())) {
            return new LinkedList<>();
        }
        List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ebBizruleset.getUsescopeString(), new TypeReference<List<FormulaCondition>>() {
        });

        // An empty parse result also gives an empty list.
        if (CollectionUtils.isEmpty(formulaConditionList)) {
            return new LinkedList<>();
        }

        List<RuleRangePojo> ruleRangePojoList = new LinkedList<>();

        // Views for the rule's business model are fetched once and reused for every condition's
        // member lookups.
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ebBizruleset.getBizctrlrangeidLong());
        for (FormulaCondition formulaCondition : formulaConditionList) {
            Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
            if (dimension == null) {
                continue;
            }
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            // The range is added before its members are filled, so it stays in the list even when
            // none of its members resolve.
            ruleRangePojoList.add(ruleRangePojo);
            ruleRangePojo.setNameString(dimension.getName());
            ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            ruleRangePojo.setNumberString(formulaCondition.getDimensionNumber());
            // Splits each condition's members into those flagged for removal, on the left, and the
            // rest, on the right.
            Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(formulaCondition.getMemberList()
                    , item -> Boolean.TRUE.equals(item.getRemoveBoolean()));

            LambdaUtils.run(() -> {
                List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getLeft();
                if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                    return;
                }
                List<RuleRangMemberPojo> ruleRangMemberPojoList = RuleManageQueryOp.getRuleRangMemberPojoList(removeMemberConditionList, rangeEnumMap, modelCacheHelper, viewMap, dimension.getNumber());
                // The exclusion list is set only when at least one removed member still resolves.
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    return;
                }
                ruleRangePojo.setRemoveRuleRangMemberPojoList(ruleRangMemberPojoList);
            });

            LambdaUtils.run(() -> {
                List<MemberCondition> memberConditionList = matchedAndNotMatchedListPair.getRight();
                if (CollectionUtils.isEmpty(memberConditionList)) {
                    return;
                }
                List<RuleRangMemberPojo> ruleRangMemberPojoList = RuleManageQueryOp.getRuleRangMemberPojoList(memberConditionList, rangeEnumMap, modelCacheHelper, viewMap, dimension.getNumber());
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    return;
                }
                // Likewise the included list is set only when some members resolve; otherwise it
                // stays unset.
                ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
            });

            // Ranges on the account and metric dimensions are flagged as necessary.
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                ruleRangePojo.setNecessaryBoolean(true);
            }
        }

        return ruleRangePojoList;
    }

    /**
     * Resolves member conditions of one dimension into display pojos in input order, handling
     * three kinds: property values, period variables and plain members. A condition that cannot be
     * resolved is skipped. Each kept condition's range string is expected to be a RangeEnum index
     * as text, the key form of rangeEnumMap.
     */
    public static List<RuleRangMemberPojo> getRuleRangMemberPojoList(List<MemberCondition> memberConditionList
            , Map<String, RangeEnum> rangeEnumMap, IModelCacheHelper modelCacheHelper, Map<String, Long> viewMap, String dimensionNumberString) {
        List<RuleRangMemberPojo> ruleRangMemberPojoList = new LinkedList<>();
        // The property cache is taken for the model of the given cache helper;
        // getRuleManageRowPojoList rebuilds it for each model beforehand.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());


        for (MemberCondition memberCondition : memberConditionList) {
            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
            if (memberCondition.isProp()) {
                ruleRangMemberPojo.setPropBoolean(true);
                Long propValueIdLong = memberCondition.getId();
                ruleRangMemberPojo.setIdString(ObjUtils.getString(propValueIdLong));
                ruleRangMemberPojo.setNameString(memberCondition.getName());
                ruleRangMemberPojo.setNumberString(memberCondition.getNumber());
                ruleRangMemberPojo.setScopeString(memberCondition.getRange());
                // Property values are looked up by the dimension number and the condition's long
                // number joined with !, so dimension D and long number L give key D!L; with no
                // match the condition is skipped.
                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, String.join("!", dimensionNumberString, memberCondition.getLongnumber()));
                if (customPropertyValue == null) {
                    continue;
                }
                CustomProperty customProperty = customPropertyValue.getProp();
                RuleRangMemberPojo propRuleRangMemberPojo = new RuleRangMemberPojo();
                propRuleRangMemberPojo.setNumberString(customProperty.getNumber());
                propRuleRangMemberPojo.setNameString(customProperty.getName());
                ruleRangMemberPojo.setPropRuleRangMemberPojo(propRuleRangMemberPojo);
                // The id set above is replaced by the property value's id, and the property itself
                // is attached as a nested pojo with its number and name.
                ruleRangMemberPojo.setIdString(ObjUtils.getString(customPropertyValue.getId()));
            } else if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNumberString)) {
                // 处理动态期间
                QFilter qFilter = new QFilter("model", "=", modelCacheHelper.getModelobj().getId()).and("number", "=", memberCondition.getNumber());
                QFilter[] qFiltersVar = qFilter.toArray();
                // Variable numbers are looked up in eb_periodvariable by model and number;
                // queryOne returns one row or null, and null skips the condition.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id,name,number", qFiltersVar);
                if (dynamicObject == null) {
                    continue;
                }
                ruleRangMemberPojo.setIdString(dynamicObject.getString("id"));
                ruleRangMemberPojo.setNumberString(memberCondition.getNumber());
                ruleRangMemberPojo.setNameString(dynamicObject.getString("name"));
                ruleRangMemberPojo.setScopeString(memberCondition.getRange());
                ruleRangMemberPojo.setVariable(true);
            } else {
                // Plain members are resolved in the dimension's business model view; id, name and
                // number come from the cache member.
                Member member = modelCacheHelper.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), memberCondition.getNumber());
                if (member == null) {
                    continue;
                }

                ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
                ruleRangMemberPojo.setNameString(member.getName());
                ruleRangMemberPojo.setNumberString(member.getNumber());
                ruleRangMemberPojo.setScopeString(memberCondition.getRange());
            }
            // The range index text is turned into its RangeEnum to fill range number and name;
            // this runs for all three kinds.
            RangeEnum rangeEnum = rangeEnumMap.get(ruleRangMemberPojo.getScopeString());
            ruleRangMemberPojo.setRangEnumNumberString(rangeEnum.getNumber());
            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
            // Only conditions reaching this point are added; skipped ones leave no placeholder.
            ruleRangMemberPojoList.add(ruleRangMemberPojo);
        }
        return ruleRangMemberPojoList;
    }
}
