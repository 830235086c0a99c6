package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbExecutecase;
import kd.epm.eb.common.orm.EbExecutecaseRule;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbRulebatch;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RuleBatchUtils {

    /**
     * 判断是否存在规则已发布
     */
    public static void checkExistReleasedRule(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return;
        }
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "fname", "fstatus")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();

        // The check is skipped when any requested id has no matching rule row, or when none are
        // found. It only applies when every id resolved.
        if (CollectionUtils.isEmpty(ebBizrulesetList) || ruleIdLongCollection.size() > ebBizrulesetList.size()) {
            return;
        }
        // Any rule that is not in the enabled state lets the check pass. The exception below is
        // reached only when every selected rule is released.
        List<EbBizruleset> notEnableEbBizrulesetList = ebBizrulesetList.stream().filter(item -> !EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(notEnableEbBizrulesetList)) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("选择的规则都是发布状态，请选择未发布的规则", "RuleReleasePlugin_17", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 判断是否存在规则未发布
     */
    public static void checkExistNotReleasedRule(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return;
        }
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "fname", "fstatus")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();

        // No rules found for the ids is treated the same as all of them being unreleased.
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则都是未发布状态，请选择已发布的规则", "RuleReleasePlugin_18", "epm-eb-formplugin", new Object[0]));
        }
        List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(enableEbBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则都是未发布状态，请选择已发布的规则", "RuleReleasePlugin_18", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * 一行单元格的总数
     */
    public static int getOneRowCellTotalInt(RuleManageRowPojo ruleManageRowPojo) {
        //规则行单元格 实体；维度;试用范围;类型（成员默认）
        int cellTotalInt = 4;
        cellTotalInt += ruleManageRowPojo.getIndividualRuleRangePojoList().size();

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        int sizeInt = formulaPojoList.size();
        // Only formulas from index 2 onward add cells; the first two entries of the formula list
        // never count here. Each later formula adds one cell per individual dimension number, and
        // formulas with a null or empty list add nothing.
        for (int i = 2; i < sizeInt; i++) {
            FormulaPojo formulaPojo = formulaPojoList.get(i);
            List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
            if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                continue;
            }
            cellTotalInt += individualDimensionNumberStringList.size();
        }
        return cellTotalInt;

    }

    /**
     * 所有规则行单元格总数
     */
    public static int getAllRowCellTotalInt(RuleBatchPlanPojo ruleBatchPlanPojo) {
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return 0;
        }
        // Every plan row is assumed to have the template row's shape, so the total is one template
        // row's cell count times the row count. For example, a template of 7 cells with 300 rows
        // gives 2100.
        return getOneRowCellTotalInt(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()) * ruleBatchPlanRowPojoList.size();
    }


    public static Long getRuleBatchMaxCellAmountLong(Long modelIdLong) {
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelIdLong, ParamTreeTypeEnum.BGMD_RULE.getCode());
        if (MapUtils.isEmpty(paramMap)) {
            // This default limit of 10000 is used when the model has no rule control parameters.
            return 10000L;
        }
        Long ruleBatchMaxCellAmountLong = ObjUtils.getLong(paramMap.get("rulebatch_max_cell_amount"));
        // A missing or unparsable rulebatch_max_cell_amount value also falls back to the default.
        if (ruleBatchMaxCellAmountLong == null) {
            return 10000L;
        }
        return ruleBatchMaxCellAmountLong;
    }

    public static void checkRuleBatchMaxCellAmountLong(RuleBatchPlanPojo ruleBatchPlanPojo) {
        int allRowCellTotalInt = getAllRowCellTotalInt(ruleBatchPlanPojo);
        Long ruleBatchMaxCellAmountLong = getRuleBatchMaxCellAmountLong(ruleBatchPlanPojo.getModelIdLong());
        // The int cell total is compared against the configured Long limit. An equal count is
        // allowed; only exceeding the limit throws.
        if (allRowCellTotalInt > ruleBatchMaxCellAmountLong) {
            throw new KDBizException(ResManager.loadResFormat("不允许超过最大支持的单元格数：%1", "RuleBatchPlugin_75", "epm-eb-formplugin", new Object[]{ruleBatchMaxCellAmountLong}));
        }
    }

    public static void setRuleBatchPlanRowPojoNumberString(RuleBatchPlanPojo ruleBatchPlanPojo, RuleBatchPlanRowPojo ruleBatchPlanRowPojo) {
        ruleBatchPlanRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
        List<RuleBatchPlanRowPojo> remainRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        if (CollectionUtils.isEmpty(remainRuleBatchPlanRowPojoList)) {
            return;
        }
        // Numbers of the rows already in the plan are used to detect a clash with the freshly
        // generated number.
        Set<String> numberStringSet = remainRuleBatchPlanRowPojoList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet());
        if (!numberStringSet.contains(ruleBatchPlanRowPojo.getNumberString())) {
            return;
        }
        // New numbers are requested from the template until one is not already used by an existing
        // row. The loop ends only when such a number comes back.
        while (true) {
            String autoIncrementRuleNumberString = RuleUtils.getAutoIncrementRuleNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
            if (!numberStringSet.contains(autoIncrementRuleNumberString)) {
                ruleBatchPlanRowPojo.setNumberString(autoIncrementRuleNumberString);
                break;
            }
        }
    }


    public static void createModelMemberReference(Long modelIdLong) {
        Set<Long> ruleBatchIdLongSet = OrmBuilder.clazz(EbRulebatch.class)
                .field("fid")
                .whereEqual("fmodel", modelIdLong)
                .toRowList().stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(ruleBatchIdLongSet)) {
            return;
        }
        for (Long ruleBatchIdLong : ruleBatchIdLongSet) {
            // Each rule batch is rebuilt independently, and any failure is swallowed, so one
            // broken batch does not stop the rest of the model.
            LambdaUtils.run(() -> {
                RuleBatchPlanPojo ruleBatchPlanPojo = getRuleBatchPlanPojo(ruleBatchIdLong);
                createRuleBatchMemberReference(ruleBatchPlanPojo);
            }, throwable -> LambdaUtils.doNothing());
        }
    }

    public static void createRuleBatchMemberReference(RuleBatchPlanPojo ruleBatchPlanPojo) {

        // Existing references for this batch are deleted before any are rebuilt. This keeps
        // repeated calls from piling up stale or duplicate entries.
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService","delete", new Object[]{MemberQuoteResourceEnum.RULE_BATCH.getType(), Sets.newHashSet(ruleBatchPlanPojo.getIdLong())});

        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();

        // Each collection step runs isolated through LambdaUtils.run, so a failure in the template
        // part does not stop the row part.
        LambdaUtils.run(() -> {
             List<MemberQuoteDao> ruleTemplateMemberQuoteDaoList = RuleUtils.getMemberQuoteDaoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
             if (CollectionUtils.isEmpty(ruleTemplateMemberQuoteDaoList)) {
                 return;
             }
            for (MemberQuoteDao memberQuoteDao : ruleTemplateMemberQuoteDaoList) {
                // References derived from the template rule are re-owned by this rule batch. They
                // can then be deleted together with the batch's other references on the next
                // rebuild.
                memberQuoteDao.setResource(MemberQuoteResourceEnum.RULE_BATCH);
                memberQuoteDao.setResourceId(ruleBatchPlanPojo.getIdLong());
            }
            memberQuoteDaoList.addAll(ruleTemplateMemberQuoteDaoList);
        });


        LambdaUtils.run(() -> {
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }


            // Period variables, the model cache and the view map are loaded once per batch and
            // shared across all rows and formulas.
            List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
                    .field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
                    .whereEqual("fmodelid", ruleBatchPlanPojo.getModelIdLong())
                    .toRowList();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
             for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                 // The left formula and the right formulas of a row are collected in separate
                 // isolated blocks. A failure on one side still keeps the other side's references.
                 LambdaUtils.run(() -> {
                     RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                     List<MemberQuoteDao> ruleBatchPlanFormulaPojoMemberQuoteDaoList = getRuleBatchPlanFormulaPojoMemberQuoteDaoList(ruleBatchPlanPojo, modelCacheHelper, ebPeriodvariableList, viewMap, ruleBatchPlanFormulaPojo);
                        if (CollectionUtils.isNotEmpty(ruleBatchPlanFormulaPojoMemberQuoteDaoList)) {
                            memberQuoteDaoList.addAll(ruleBatchPlanFormulaPojoMemberQuoteDaoList);
                        }
                 });
                 LambdaUtils.run(() -> {
                     List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                     if (CollectionUtils.isEmpty(rightRuleBatchPlanFormulaPojoList)) {
                         return;
                     }
                     for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : rightRuleBatchPlanFormulaPojoList) {
                         List<MemberQuoteDao> ruleBatchPlanFormulaPojoMemberQuoteDaoList = getRuleBatchPlanFormulaPojoMemberQuoteDaoList(ruleBatchPlanPojo, modelCacheHelper, ebPeriodvariableList, viewMap, ruleBatchPlanFormulaPojo);
                         if (CollectionUtils.isNotEmpty(ruleBatchPlanFormulaPojoMemberQuoteDaoList)) {
                             memberQuoteDaoList.addAll(ruleBatchPlanFormulaPojoMemberQuoteDaoList);
                         }
                     }
                 });
            }
        });
        // Save is invoked only when something was collected. The delete above has already run
        // either way, so a batch can end up with no references.
        if (CollectionUtils.isNotEmpty(memberQuoteDaoList)) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService","save", new Object[]{memberQuoteDaoList});
        }
    }

    public static void ruleBatchCancelReleaseCheck(RuleBatchPlanPojo ruleBatchPlanPojo) {
        Map<Long, RuleBatchPlanRowPojo> ruleBatchPlanRowPojoMap = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                .stream()
                .filter(item -> ruleBatchPlanPojo.getSelectRowIdStringList().contains(item.getIdString()))
                .collect(Collectors.toMap(item -> item.getRuleIdLong(), item -> item));
        // With no selected rows there is nothing to check, so cancelling release proceeds.
        if (MapUtils.isEmpty(ruleBatchPlanRowPojoMap)) {
            return;
        }
        // This throws when none of the selected rules is released. The query below then narrows
        // the check to the released ones.
        checkExistNotReleasedRule(ruleBatchPlanRowPojoMap.keySet());
        List<EbBizruleset> enableEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fname", "fnumber")
                .whereIn("fid", ruleBatchPlanRowPojoMap.keySet())
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).toRowList();
        if (CollectionUtils.isEmpty(enableEbBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则都是未发布状态，请选择已发布的规则", "RuleReleasePlugin_18", "epm-eb-formplugin", new Object[0]));
        }

        List<Long> ruleIdLongList = enableEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return;
        }
        // These are execute-case entries that reference any of the released rules; fid is the
        // owning execute case.
        List<EbExecutecaseRule> ebExecutecaseRuleList = OrmBuilder.clazz(EbExecutecaseRule.class)
                .field("fentryid", "fid", "fbizruleid")
                .whereIn("fbizruleid", ruleIdLongList).toRowList();

        if (CollectionUtils.isEmpty(ebExecutecaseRuleList)) {
            return;
        }
        Map<Long, EbExecutecase> ebExecutecaseMap = OrmBuilder.clazz(EbExecutecase.class).field("fname", "fnumber", "fid")
                .whereIn("fid", ebExecutecaseRuleList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                .toLongRowMap("fid");

        if (MapUtils.isEmpty(ebExecutecaseMap)) {
            return;
        }
        Map<Long, EbBizruleset> ebBizrulesetMap = enableEbBizrulesetList.stream().collect(Collectors.toMap(item -> item.getIdLong(), item -> item));
        Set<Long> ebExecutecaseLongSet = ebExecutecaseMap.keySet();
        // Entries whose execute case no longer exists are dropped, so every remaining entry has
        // both its case and its rule in the maps used below.
        ebExecutecaseRuleList = ebExecutecaseRuleList.stream().filter(item -> ebExecutecaseLongSet.contains(item.getIdLong())).collect(Collectors.toList());
        List<String> messageStringList = new ArrayList<>(16);
        for (EbExecutecaseRule ebExecutecaseRule : ebExecutecaseRuleList) {
            // The lookup succeeds because the entries were queried by the ids of exactly these
            // enabled rules.
            EbBizruleset ebBizruleset = ebBizrulesetMap.get(ebExecutecaseRule.getBizruleidLong());
            String firstMessageString = ebBizruleset.getNameString() + "(" + ebBizruleset.getNumberString() + ")";

            EbExecutecase ebExecutecase = ebExecutecaseMap.get(ebExecutecaseRule.getIdLong());
            String secondMessageString = ebExecutecase.getNameString() + "(" + ebExecutecase.getNumberString() + ")";
            messageStringList.add(ResManager.loadResFormat("%1规则被规则执行方案%2引用，不允许取消发布", "RuleBatchPlugin_64", "epm-eb-formplugin", new Object[]{firstMessageString, secondMessageString}));
        }
        // One line is produced per referencing entry. A rule used by several execute cases is
        // reported once per case.
        throw new KDBizException(String.join("\n", messageStringList));

    }
}
