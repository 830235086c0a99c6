package kd.epm.eb.formplugin.rulebatch;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleBatchUtils {

    /**
     * Validates a batch rule plan before it is used and throws KDBizException on the first failed
     * rule. A null plan passes unchecked, and a plan without a template is only checked for its
     * name.
     */
    public static void checkRuleBatchPlanPojo(RuleBatchPlanPojo ruleBatchPlanPojo) {
        if (ruleBatchPlanPojo == null) {
            return;
        }
        // The name check runs before the template check, so a plan with a blank name fails even
        // when it has no template.
        if (StringUtils.isBlank(ruleBatchPlanPojo.getNameString())) {
            throw new KDBizException(ResManager.loadKDString("批量规则方案名称不可为空", "RuleBatchPlugin_52", "epm-eb-formplugin", new Object[0]));
        }
        RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
        if (templateRuleManageRowPojo == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // Maps dimension number to view id for the plan's dataset. Only the left-side check below
        // uses it; the range checks look up account members without a view.
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(ruleBatchPlanPojo.getDatasetIdLong());

        // 1.校验规则模板左等式的科目成员在当前数据集下存在
        LambdaUtils.run(() -> {
            // 模板维度不是科目维度
            if (!SysDimensionEnum.Account.getNumber().equals(templateRuleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            List<FormulaPojo> formulaPojoList = templateRuleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }
            FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
            // 左等式内科目采集类型不为成员
            if (!"member".equals(firstFormulaPojo.getTypeString())) {
                return;
            }
            // Only the first formula entry is checked because it holds the left side of the
            // template. The member is looked up in the view that the dataset maps to the account
            // dimension, so a member outside that view counts as missing.
            Member member = modelCacheHelper.getMember(templateRuleManageRowPojo.getDimensionNumberString(), viewMap.get(templateRuleManageRowPojo.getDimensionNumberString()), firstFormulaPojo.getNumberString());
            if (member != null) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("左等式在当前数据集下不存在", "RuleBatchPlugin_27", "epm-eb-formplugin", new Object[0]));
        });

        // 2.校验规则模板适用范围中的科目成员（属性和变量除外）
        LambdaUtils.run(() -> {
            // Finds the account dimension entry in the template's applicable range. If there is
            // none, the range check does not apply.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null) {
                return;
            }
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                return;
            }
            for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                // Property and variable entries are not concrete members, so they are not looked
                // up.
                if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())
                        || Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
                    continue;
                }
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleRangMemberPojo.getNumberString());
                if (member != null) {
                    return;
                }
                // The error message shows the member name, or the member number when the name is
                // blank.
                String messageString = ruleRangMemberPojo.getNameString();
                if (StringUtils.isBlank(messageString)) {
                    messageString = ruleRangMemberPojo.getNumberString();
                }
                throw new KDBizException(ResManager.loadResFormat("规则模板适用范围中科目维度下%1在当前数据集下不存在", "RuleBatchPlugin_30", "epm-eb-formplugin", messageString));
            }
        });
        // 3.校验方案各行左等式适用范围中的科目成员（属性和变量除外）
        LambdaUtils.run(() -> {
            // The per-row check applies only when the template's individual range includes the
            // account dimension.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getIndividualRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null) {
                return;
            }
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }
            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                // Rows without a left-side formula have no range to check.
                RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                if (leftRuleBatchPlanFormulaPojo == null) {
                    continue;
                }
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getDimensionNumberString()));
                if (ruleBatchPlanScopePojo == null || CollectionUtils.isEmpty(ruleBatchPlanScopePojo.getMemberPojoList())) {
                    return;
                }
                for (MemberPojo memberPojo : ruleBatchPlanScopePojo.getMemberPojoList()) {
                    // As in the template range check, property and variable members are not looked
                    // up.
                    if (Boolean.TRUE.equals(memberPojo.getPropBoolean())
                            || Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
                        continue;
                    }
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memberPojo.getMemberNumberString());
                    if (member != null) {
                        return;
                    }
                    // The error message names the row number and the member, using the member
                    // number when its name is blank.
                    String messageString = memberPojo.getMemberNameString();
                    if (StringUtils.isBlank(messageString)) {
                        messageString = memberPojo.getMemberNumberString();
                    }
                    throw new KDBizException(ResManager.loadResFormat("%1规则左等式适用范围中科目维度下%2在当前数据集下不存在", "RuleBatchPlugin_28", "epm-eb-formplugin", ruleBatchPlanRowPojo.getNumberString(), messageString));

                }
            }
        });
    }
}
