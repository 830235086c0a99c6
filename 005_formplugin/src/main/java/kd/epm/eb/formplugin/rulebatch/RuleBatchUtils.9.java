package kd.epm.eb.formplugin.rulebatch;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbRulebatchrelation;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for rule batch plans: working out which dimensions must stay on the left side,
 * checking that dimension ranges are configured, collecting check-range items from formulas,
 * and deleting rule batch relations and their rules.
 */
public class RuleBatchUtils {

    /**
     * 获得左边有效公式必须保留的维度编码集合
     * @param ruleBatchPlanPojo
     * @param ruleManageRowPojo
     * @return
     */
    public static Set<String> leftMustHaveDimensionNumberStringSet(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo) {
        if (ruleBatchPlanPojo == null || ruleManageRowPojo == null) {
            return null;
        }

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // Formulas of two items or fewer have no right-hand expression to inspect, so null is
        // returned rather than an empty set; callers must handle null both here and when either
        // argument is null.
        if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
            return null;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        // 左边维度
        Map<String, kd.epm.eb.common.model.Dimension> leftDimensionMap = DatasetServiceHelper.getInstance().listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong()).stream()
                .filter(LambdaUtils.distinct(item -> item.getId()))
                .collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
        // This key set is a live view of the map, so it is built from the dataset's dimensions
        // with duplicate ids dropped first; two dimensions sharing a number would still make toMap
        // throw.
        Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();

        // Insertion order is kept so Account and Metric come first, followed by dimensions in the
        // order they are discovered.
        Set<String> leftMustHaveDimensionNumberStringSet = new LinkedHashSet<>(16);

        // 内置的科目、指标肯定要保留下来
        if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            // Account and Metric are always kept unless one of them is itself the row's main
            // dimension, which the formula supplies directly.
            leftMustHaveDimensionNumberStringSet.add(SysDimensionEnum.Account.getNumber());
        }
        if (!SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            leftMustHaveDimensionNumberStringSet.add(SysDimensionEnum.Metric.getNumber());
        }

        int sizeInt = formulaPojoList.size();
        // 从第三项开始判断
        for (int j = 2; j < sizeInt; j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            if (!("member".equals(formulaPojo.getTypeString()))) {
                continue;
            }

            // 个性化维度中，在左边维度中的要保留
            LambdaUtils.run(() -> {
                List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
                if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                    return;
                }

                for (String individualDimensionNumberString : individualDimensionNumberStringList) {
                    if (leftDimensionNumberStringSet.contains(individualDimensionNumberString)) {
                        leftMustHaveDimensionNumberStringSet.add(individualDimensionNumberString);
                    }
                }
            });

            // 非主成员中，不是以@开头且在左边维度中的要保留
            LambdaUtils.run(() -> {
                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    return;
                }

                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                    // Members whose number starts with "@" are skipped, and so are members whose
                    // dimension is absent on the left; a blank number alone does not cause a skip.
                    if (StringUtils.isNotBlank(formulaMembPojo.getNumberString()) && formulaMembPojo.getNumberString().startsWith("@") ||
                            !leftDimensionNumberStringSet.contains(formulaMembPojo.getDimNumber())) {
                        continue;
                    }

                    leftMustHaveDimensionNumberStringSet.add(formulaMembPojo.getDimNumber());
                }
            });

            // 取右表达式科目成员编码
            String rightAccountMemberNumberString = (String) LambdaUtils.get(() -> {
                // 当前维度是科目
                if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    // When the row's main dimension is Account, the formula item's own number is
                    // the account member; otherwise the account comes from a non-main member on
                    // the Account dimension.
                    return formulaPojo.getNumberString();
                }

                // 当前维度不是科目，右表达式有科目维度的从非主中取
                FormulaMembPojo accountFormulaMembPojo = (FormulaMembPojo) LambdaUtils.getTarget(
                        formulaPojo.getNotMainMemberList(),
                        item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                if (accountFormulaMembPojo == null) {
                    return null;
                }

                return accountFormulaMembPojo.getNumberString();
            });
            if (StringUtils.isBlank(rightAccountMemberNumberString)) {
                continue;
            }

            // 右表达式科目成员
            Member rightAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightAccountMemberNumberString);
            // 找不到不要了
            if (rightAccountMember == null) {
                continue;
            }

            // 只处理科目成员不在计划数据集的情况
            Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();
            // An account in the plan's own dataset shares every left dimension, so only
            // cross-dataset accounts can leave left dimensions unmatched.
            if (ruleBatchPlanPojo.getDatasetIdLong().equals(notMainMemberDatasetIdLong)) {
                continue;
            }

            // 右表达式科目成员关联的数据集维度列表
            Map<String, kd.epm.eb.common.model.Dimension> notMainDimensionMap = DatasetServiceHelper.getInstance().listDimensionByAccountId(rightAccountMember.getId(), ruleBatchPlanPojo.getModelIdLong()).stream()
                    .collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
            Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();

            // Dimensions present both in the plan dataset and in the dataset linked to the
            // right-hand account.
            Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, notMainDimensionNumberStringSet);

            LambdaUtils.run(() -> {
                // 不需要再下一步
                if (leftDimensionNumberStringSet.size() <= intersectionNumberStringSet.size()) {
                    return;
                }

                // 左边有而右边没有的维度
                Collection<String> subtractNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionNumberStringSet);
                // 左边维度中有共性范围且有范围成员的
                Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList().stream()
                        .filter(item -> item != null && subtractNumberStringSet.contains(item.getNumberString()) && CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList()))
                        .collect(Collectors.toMap(RuleRangePojo::getNumberString, item -> item));
                // 多余的左边维度共性范围全有的，不需要处理
                if (subtractRuleRangePojoMap.size() == subtractNumberStringSet.size()) {
                    return;
                }

                // 找出没有设到的维度
                Collection<String> unsetDimensionNumberStringSet = (Collection<String>) LambdaUtils.get(() -> {
                    // Extra left dimensions without a common range that has members.
                    Collection<String> _unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractRuleRangePojoMap.keySet());

                    // 没有个性化设置的无需再判断
                    if (CollectionUtils.isEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {
                        return _unsetDimensionNumberStringSet;
                    }

                    // A dimension set as an individual range counts as covered and is not reported
                    // as unset.
                    Set<String> dimensionNumberStringSet = ruleManageRowPojo.getIndividualRuleRangePojoList().stream().map(item -> item.getNumberString()).collect(Collectors.toSet());
                    return _unsetDimensionNumberStringSet.stream()
                            .filter(item -> !dimensionNumberStringSet.contains(item))
                            .collect(Collectors.toSet());
                });
                if (CollectionUtils.isEmpty(unsetDimensionNumberStringSet)) {
                    return;
                }

                // Iterating the left set rather than the unset set keeps the dataset's dimension
                // order in the result.
                for (String dimensionNumberString : leftDimensionNumberStringSet) {
                    if (unsetDimensionNumberStringSet.contains(dimensionNumberString)) {
                        leftMustHaveDimensionNumberStringSet.add(dimensionNumberString);
                    }
                }
            });
        }
        return leftMustHaveDimensionNumberStringSet;
    }

    /**
     * 检查范围
     *
     * @param ruleBatchPlanPojo
     */
    public static void checkRange(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // 当前选择的规则模板
        RuleManageRowPojo ruleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();

        // The model id is taken from the template row, not from the plan, and the same id drives
        // the cache and the range lookup.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 公共范围未设置成员集合
        Set<String> dimensionNumberStringSet = (Set<String>) LambdaUtils.get(() -> {
            // 需要检查范围项集合
            Set<String> _dimensionNumberStringSet = getDimensionNumberStringSet(ruleBatchPlanPojo, modelIdLong, ruleManageRowPojo.getDimensionNumberString(), ruleManageRowPojo);
            // Null and empty both mean nothing is missing, and both end the check early.
            if (CollectionUtils.isEmpty(_dimensionNumberStringSet)) {
                return _dimensionNumberStringSet;
            }

            // 没有个性化设置的无需再判断
            if (CollectionUtils.isEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {
                return _dimensionNumberStringSet;
            }

            Set<String> individualDimensionNumberStringSet = ruleManageRowPojo.getIndividualRuleRangePojoList().stream().map(item -> item.getNumberString()).collect(Collectors.toSet());
            return _dimensionNumberStringSet.stream()
                    .filter(item -> !individualDimensionNumberStringSet.contains(item))
                    .collect(Collectors.toSet());
        });
        // No missing common-range dimension remains after individual ranges are removed, so the
        // check passes.
        if (CollectionUtils.isEmpty(dimensionNumberStringSet)) {
            return;
        }

        // 维度格式化，如：维度1(Dim1)
        String dimensionString = dimensionNumberStringSet.stream().map(entry -> {
            // Assumes every dimension number reported is known to the model cache; a missing one
            // would fail on getName.
            Dimension dimension = modelCacheHelper.getDimension(entry);
            return StrUtils.format("{}({})", dimension.getName(), dimension.getNumber());
        }).collect(Collectors.joining(","));

        // Throws on the first failure and lists every offending dimension as "Name(Number)"
        // separated by commas.
        throw new KDBizException(
                ResManager.loadResFormat("“%1”维度在共性范围未设置维度成员或设置为个性范围，请设置。",
                        "RuleBatchPlugin_59", "epm-eb-formplugin",
                        dimensionString));
    }

    /**
     * 获得维度字符串集合
     * @param ruleBatchPlanPojo
     * @param modelIdLong
     * @param mainDimensionNumberString
     * @param ruleManageRowPojo
     * @return
     */
    public static Set<String> getDimensionNumberStringSet(
            RuleBatchPlanPojo ruleBatchPlanPojo,
            Long modelIdLong, String mainDimensionNumberString, RuleManageRowPojo ruleManageRowPojo) {
        // Returns null rather than an empty set when no item needs checking, so callers must test
        // with isEmpty.
        List<CheckRangeItemPojo> checkRangeItemPojoList = getCheckRangeItemPojoList(ruleBatchPlanPojo, modelIdLong, mainDimensionNumberString, ruleManageRowPojo);
        if (CollectionUtils.isEmpty(checkRangeItemPojoList)) {
            return null;
        }

        return checkRangeItemPojoList.stream().map(item -> item.getFormulaMembPojo().getDimNumber()).collect(Collectors.toSet());
    }

    /**
     * Collects every right-hand, non-variable, non-main member whose dimension appears in both
     * datasets but has no common range with members. Each offending member produces its own item,
     * so one dimension can appear more than once.
     */
    public static List<CheckRangeItemPojo> getCheckRangeItemPojoList(
            RuleBatchPlanPojo ruleBatchPlanPojo,
            Long modelIdLong, String mainDimensionNumberString, RuleManageRowPojo ruleManageRowPojo) {

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(mainDimensionNumberString);

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();

        List<CheckRangeItemPojo> checkRangeItemPojoList = new ArrayList<>(16);

        // 只需对右表达式进行判断
        int sizeInt = formulaPojoList.size();
        // Index 2 onward is the right-hand expression; a formula list shorter than three entries
        // produces no items, and a null list is not guarded.
        for (int j = 2; j < sizeInt; j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            if (!("member".equals(formulaPojo.getTypeString()))) {
                continue;
            }

            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) {
                continue;
            }

            // 取右表达式科目成员
            Member rightAccountMember = (Member) LambdaUtils.get(() -> {
                // 当前维度是科目
                if (accountDimensionBoolean) {
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaPojo.getNumberString());
                }

                // 当前维度不是科目，右表达式有科目维度的从非主中取
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    return null;
                }

                FormulaMembPojo accountFormulaMembPojo = (FormulaMembPojo) LambdaUtils.getTarget(
                        notMainMemberList,
                        item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                if (accountFormulaMembPojo == null) {
                    return null;
                }

                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountFormulaMembPojo.getNumberString());
            });

            // 默认取计划的数据集
            Long rightDatasetIdLong = ruleBatchPlanPojo.getDatasetIdLong();

            // 有科目成员时取科目成员的数据集
            if (rightAccountMember != null) {
                rightDatasetIdLong = rightAccountMember.getDatasetId();
            }

            // 计划的数据集维度
            List<String> leftDimensionNumberStringList = modelCacheHelper.getDimensionList(ruleBatchPlanPojo.getDatasetIdLong()).stream().map(item -> item.getNumber()).collect(Collectors.toList());
            // 规则右表达式科目所在的数据集维度
            List<String> rightDimensionNumberStringList = modelCacheHelper.getDimensionList(rightDatasetIdLong).stream().map(item -> item.getNumber()).collect(Collectors.toList());

            // 取出两边都有的维度
            Collection<String> intersectionDimensionNumberStringCollection = CollectionUtils.intersection(leftDimensionNumberStringList, rightDimensionNumberStringList);
            if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                continue;
            }

            // 剔除当前维度和指标维度
            intersectionDimensionNumberStringCollection.remove(mainDimensionNumberString);
            intersectionDimensionNumberStringCollection.remove(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                continue;
            }

            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                // 为空不需要判断
                if (formulaMembPojo == null) {
                    continue;
                }

                // 变量不需要判断
                if (formulaMembPojo.isVariable()) {
                    continue;
                }

                // 只检查两边都有的维度
                if (!intersectionDimensionNumberStringCollection.contains(formulaMembPojo.getDimNumber())) {
                    continue;
                }

                // Assumes range entries and their numbers are non-null; a null number would throw
                // here.
                RuleRangePojo ruleRangePojo = (RuleRangePojo) LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> item.getNumberString().equals(formulaMembPojo.getDimNumber()));
                // 有共性范围有成员了，就OK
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
     * 删除批量规则关系
     * @param modelIdLong
     * @param ruleBatchRelationIdList
     */
    public static void deleteRuleBatchRelation(Long modelIdLong, List<Long> ruleBatchRelationIdList) {
        if (CollectionUtils.isEmpty(ruleBatchRelationIdList)) {
            return;
        }

        // Only the relation id and the linked rule id are loaded.
        List<EbRulebatchrelation> ebRulebatchrelationList = OrmBuilder.clazz(EbRulebatchrelation.class).field("fid", "frule").whereIn("fid", ruleBatchRelationIdList).toRowList();
        if (CollectionUtils.isEmpty(ebRulebatchrelationList)) {
            return;
        }

        LambdaUtils.run(() -> {
            // Rule ids that are null or zero are dropped, so relations without a generated rule
            // delete only the relation row.
            Set<Long> ruleIdLongSet = ebRulebatchrelationList.stream()
                    .filter(item -> ObjUtils.notNullOrZero(item.getRuleLong()))
                    .map(item -> item.getRuleLong()).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                return;
            }

            // Restricting by model keeps rules from another model from being unpublished or
            // deleted here.
            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber", "fstatus")
                    .whereEqual("fmodel", modelIdLong)
                    .whereIn("fid", ruleIdLongSet)
                    .toRowList();
            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                return;
            }

            // 启用的需要取消发布
            List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                List<Long> ruleIdLongList = enableEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toList());
                // Enabled rules are unpublished before deletion.
                RuleUtils.cancelRelease(ruleIdLongList);
            }

            // 删除规则
            RuleUtils.deleteRule(modelIdLong, ruleIdLongSet);
        });


        // The relation rows are deleted after their rules, so a failure during rule deletion does
        // not leave rules without the relation that points to them.
        DeleteServiceHelper.delete("eb_rulebatchrelation", (QFilter[]) CollUtils.getArray(new QFilter[]{new QFilter("id", "in", ruleBatchRelationIdList)}));
    }

    /**
     * 删除批量规则关系
     * @param modelIdLong
     * @param ruleBatchIdLong
     */
    public static void deleteRuleBatchRelationByRuleBatch(Long modelIdLong, Long ruleBatchIdLong) {
        // A null or zero batch id deletes nothing.
        if (ObjUtils.nullOrZero(ruleBatchIdLong)) {
            return;
        }

        LambdaUtils.run(() -> {
            // Deletes every rule generated by this batch in the model, including rules no longer
            // reached by any relation row.
            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber", "fstatus")
                    .whereEqual("fmodel", modelIdLong)
                    .whereEqual("frulebatch", ruleBatchIdLong)
                    .toRowList();
            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                return;
            }

            // 启用的需要取消发布
            List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                List<Long> ruleIdLongList = enableEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toList());
                RuleUtils.cancelRelease(ruleIdLongList);
            }

            // 删除规则
            Set<Long> ruleIdLongSet = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
            RuleUtils.deleteRule(modelIdLong, ruleIdLongSet);
        });

        List<Long> ruleBatchRelationIdList = OrmBuilder.clazz(EbRulebatchrelation.class).field("fid").whereEqual("frulebatch", ruleBatchIdLong).toRowList()
                .stream()
                .map(item -> item.getIdLong())
                .collect(Collectors.toList());
        // Each remaining relation row is then reloaded. Its rule ids were already deleted above,
        // so deleteRuleBatchRelation finds no matching rules and removes only the relation rows.
        RuleBatchUtils.deleteRuleBatchRelation(modelIdLong, ruleBatchRelationIdList);
    }

    /**
     * 规则不能是批量规则生成的
     *
     * @param ruleIdLongCollection
     */
    public static void checkRuleBatchRule(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return;
        }

        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "frulebatch")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            return;
        }

        // A rule counts as batch-generated when its rule batch id is neither null nor zero.
        List<EbBizruleset> ruleBatchEbBizrulesetList = ebBizrulesetList.stream().filter(item -> ObjUtils.notNullOrZero(item.getRulebatchLong())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
            return;
        }

        String messageString = ruleBatchEbBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
        // The message lists the rule numbers separated by commas so the user knows which rules to
        // handle in the batch plan.
        throw new KDBizException(
                ResManager.loadResFormat("%1为批量规则方案生成的规则，请到批量规则方案中处理",
                        "RuleBatchPlugin_24", "epm-eb-formplugin",
                        messageString));
    }
}
