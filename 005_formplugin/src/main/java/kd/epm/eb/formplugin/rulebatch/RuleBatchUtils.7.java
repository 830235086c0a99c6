package kd.epm.eb.formplugin.rulebatch;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleBatchUtils {

    /**
     * 逐个公式维度列表的取值
     */
    public static Pair<RuleBatchPlanFormulaPojo, String> getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair(List<RuleBatchPlanFormulaPojo> ruleBatchPlanFormulaPojoList, int indexInt) {

        // Counter of flat slots visited so far; it must advance exactly once per slot or later
        // indexes shift.
        int currentIndexInt = 0;
        for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : ruleBatchPlanFormulaPojoList) {
            List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
            if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                if (currentIndexInt == indexInt) {
                    return Pair.of(ruleBatchPlanFormulaPojo, null);
                } //if 结束
                currentIndexInt++;
            } else {
                for (String individualDimensionNumberString : individualDimensionNumberStringList) {
                    // The index runs flat across all formulas: a formula with no individual
                    // dimensions takes one slot, otherwise one slot per dimension. Example: lists
                    // of sizes 0, 2 and 1 give slots 0 (first formula, null), 1 and 2 (second
                    // formula), 3 (third formula).
                    if (currentIndexInt == indexInt) {
                        return Pair.of(ruleBatchPlanFormulaPojo, individualDimensionNumberString);
                    } //if 结束
                    currentIndexInt++;
                } //for 结束
            } //if else 结束
        } //for 结束
        // Null when the index is negative or at or beyond the total slot count; callers must
        // handle it.
        return null;
    } //getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair() 结束

    public static void checkCreatedBoolean(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // A null plan counts as not built; only an explicit TRUE passes.
        if (ruleBatchPlanPojo == null || !Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())) {
            throw new KDBizException(ResManager.loadKDString("请先构建表单", "RuleBatchPlugin_14", "epm-eb-formplugin", new Object[0]));
        } //if 结束
    } //checkCreatedBoolean() 结束

    /**
     * 规则模板 内容校验
     */
    public static void checkeTmplateRuleManageRowPojo(RuleBatchPlanPojo ruleBatchPlanPojo) {

        RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo(); // 规则模板对象
        if (templateRuleManageRowPojo == null || CollectionUtils.isEmpty(templateRuleManageRowPojo.getFormulaPojoList())) {
            throw new KDBizException(ResManager.loadKDString("请先添加规则模板", "RuleBatchPlugin_23", "epm-eb-formplugin", new Object[0]));
        } //if 结束

        // Element 0 is the left side of the rule and must be a member; the list is known non-empty
        // from the check above.
        final FormulaPojo firstFormulaPojo = templateRuleManageRowPojo.getFormulaPojoList().get(0);
        if (!"member".equals(firstFormulaPojo.getTypeString())) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查", "RuleErrorInfo_39", "epm-eb-formplugin", new Object[]{1}));
        } //if 结束

        // The individual range is required before any dimension checks, because the batch
        // generates rows by varying these dimensions.
        if (CollectionUtils.isEmpty(templateRuleManageRowPojo.getIndividualRuleRangePojoList()))
            throw new KDBizException(ResManager.loadKDString("请为左等式设置个性范围", "RuleBatchPlugin_1", "epm-eb-formplugin", new Object[0]));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // Size checks come before reading element 1, so get(1) cannot go out of range; a single
        // item means the equals sign is missing, two items mean the right side is empty.
        if (templateRuleManageRowPojo.getFormulaPojoList().size() == 1) {
            throw new KDBizException(ResManager.loadKDString("第二个公式项应为等号", "RuleBatchPlugin_2", "epm-eb-formplugin", new Object[0]));
        } else if (templateRuleManageRowPojo.getFormulaPojoList().size() == 2) {
            throw new KDBizException(ResManager.loadKDString("右等式为空", "RuleBatchPlugin_3", "epm-eb-formplugin", new Object[0]));
        } //if 结束

        final FormulaPojo formulaPojo = templateRuleManageRowPojo.getFormulaPojoList().get(1);
        // The equals test calls getValueString() on the item, so a text item with a null value
        // would throw a NullPointerException rather than the business error.
        if (!"text".equals(formulaPojo.getTypeString()) || !formulaPojo.getValueString().equals("=")) {
            throw new KDBizException(ResManager.loadKDString("第二个公式项应为等号", "RuleBatchPlugin_2", "epm-eb-formplugin", new Object[0]));
        } //if 结束


        // Views are resolved by business model so metric members are looked up in the view that
        // model uses; a missing entry passes a null view id.
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(templateRuleManageRowPojo.getBusinessModelIdLongString()));
        // 度量维度：左等式成员属于度量维度，或在共性范围、个性范围中设置
        LambdaUtils.run(() -> { // 度量维度中 左等式聚合类型 为 聚合的 适用成员类型只能为 仅明细。
            if (SysDimensionEnum.Metric.getNumber().equals(templateRuleManageRowPojo.getDimensionNumberString())) { // 左等式成员属于度量维度
                Member leftMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), firstFormulaPojo.getNumberString());
                // Any aggregated metric member forces the leaf-only execute range; the same rule
                // applies to each common-range metric member below.
                if (leftMember.hasAgg() && !LeafFeature.LEAF.name().equals(templateRuleManageRowPojo.getExecuterangeString())) {
                    throw new KDBizException(ResManager.loadKDString("左等式为聚合类型，适用成员类型只能为仅明细", "RuleBatchPlugin_35", "epm-eb-formplugin", new Object[0]));
                } //if 结束
                return;
            }
            // 度量维度在共性范围中
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getRuleRangePojoList(), t -> SysDimensionEnum.Metric.getNumber().equals(t.getNumberString()));
            if (ruleRangePojo != null) { // 是 共性范围的维度
                if (CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    throw new KDBizException(ResManager.loadKDString("共性范围中度量维度未设置维度成员", "RuleBatchPlugin_18", "epm-eb-formplugin", new Object[0]));
                }
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangePojo.getRuleRangMemberPojoList()) {

                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), ruleRangMemberPojo.getNumberString());
                    if (member.hasAgg() && !LeafFeature.LEAF.name().equals(templateRuleManageRowPojo.getExecuterangeString())) {
                        throw new KDBizException(ResManager.loadKDString("共性范围中度量的成员为聚合类型，适用成员类型只能为仅明细", "RuleBatchPlugin_34", "epm-eb-formplugin", new Object[0]));
                    } //if 结束
                } //for 结束
                return;
            }

            ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getIndividualRuleRangePojoList(), t -> SysDimensionEnum.Metric.getNumber().equals(t.getNumberString()));
            if (ruleRangePojo != null) { // 度量维度为个性维度
                return;
            } //if 结束

            throw new KDBizException(ResManager.loadKDString("度量维度未选择", "RuleBatchPlugin_19", "epm-eb-formplugin", new Object[0]));
        });

        // 科目维度：左等式成员属于科目维度，或在共性范围、个性范围中设置
        LambdaUtils.run(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(templateRuleManageRowPojo.getDimensionNumberString())) { // 左等式成员属于科目维度
                return;
            }

            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getRuleRangePojoList(), t -> SysDimensionEnum.Account.getNumber().equals(t.getNumberString()));
            if (ruleRangePojo != null) {
                if (CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    throw new KDBizException(ResManager.loadKDString("共性范围中科目维度未设置维度成员", "RuleBatchPlugin_21", "epm-eb-formplugin", new Object[0]));
                } //if 结束

                // Every account member in the common range must resolve to one dataset; a set size
                // other than 1 means mixed datasets.
                Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream()
                        .map(t -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), t.getNumberString()).getDatasetId())
                        .collect(Collectors.toSet());

                if (dataSetIdLongSet.size() != 1) {
                    throw new KDBizException(ResManager.loadKDString("共性范围中‘科目’的所有成员需要同属于一个数据集，请检查", "RuleErrorInfo_61", "epm-eb-formplugin", new Object[0]));
                }
                return;
            }

            ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getIndividualRuleRangePojoList(), t -> SysDimensionEnum.Account.getNumber().equals(t.getNumberString()));
            if (ruleRangePojo != null) {
                return;
            } //if 结束

            throw new KDBizException(ResManager.loadKDString("科目维度未选择", "RuleBatchPlugin_20", "epm-eb-formplugin", new Object[0]));
        });

        // 共性范围的维度 与 个性范围的维度 不能有交叉
        LambdaUtils.run(() -> {
            List<RuleRangePojo> ruleRangePojoList = templateRuleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                return;
            }

            List<RuleRangePojo> individualRuleRangePojoList = templateRuleManageRowPojo.getIndividualRuleRangePojoList();
            if (CollectionUtils.isEmpty(individualRuleRangePojoList)) {
                return;
            }

            Set<String> dimensionNumberStringSet = ruleRangePojoList.stream()
                    .map(t -> t.getNumberString()).collect(Collectors.toSet());

            Set<String> sameDimensionNumberStringSet = individualRuleRangePojoList.stream()
                    .filter(t -> dimensionNumberStringSet.contains(t.getNumberString()))
                    .map(t -> t.getNumberString()).collect(Collectors.toSet());

            if (CollectionUtils.isEmpty(sameDimensionNumberStringSet)) {
                return;
            }

            throw new KDBizException(ResManager.loadResFormat("共性范围与个性范围存在相同的维度：%1", "RuleBatchPlugin_25", "epm-eb-formplugin", new Object[]{String.join(",", sameDimensionNumberStringSet)}));
        });

        // 右等式中设置了个性维度的公式项
        List<FormulaPojo> individualFormulaPojoList = LambdaUtils.getTargetList(templateRuleManageRowPojo.getFormulaPojoList(), (index, item) -> _lambda$checkeTmplateRuleManageRowPojo$144(index, item));
        if (CollectionUtils.isEmpty(individualFormulaPojoList)) {
            throw new KDBizException(ResManager.loadKDString("请为右等式设置个性维度", "RuleBatchPlugin_4", "epm-eb-formplugin", new Object[0]));
        } //if 结束

        //左等式必须要设置的维度
        Set<String> leftMustHaveDimensionNumberStringSet = RuleBatchUtils.leftMustHaveDimensionNumberStringSet(ruleBatchPlanPojo, templateRuleManageRowPojo);
        LambdaUtils.run(() -> {
            if (CollectionUtils.isEmpty(leftMustHaveDimensionNumberStringSet)) {
                return;
            } //if 结束

            // Dimensions count as supplied when they are in the common range with at least one
            // member, or anywhere in the individual range; a common-range entry with no members
            // does not count.
            Set<String> realLeftMustHaveDimensionNumberStringSet = LambdaUtils.get(() -> {
                Set<String> _realLeftMustHaveDimensionNumberStringSet = new LinkedHashSet<>(16);
                LambdaUtils.run(() -> {
                    List<RuleRangePojo> ruleRangePojoList = templateRuleManageRowPojo.getRuleRangePojoList();
                    if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                        return;
                    } //if 结束

                    for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                        if (CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                            _realLeftMustHaveDimensionNumberStringSet.add(ruleRangePojo.getNumberString());
                        } //if 结束
                    } //for 结束
                });
                LambdaUtils.run(() -> {
                    if (CollectionUtils.isEmpty(templateRuleManageRowPojo.getIndividualRuleRangePojoList())) {
                        return;
                    } //if 结束
                    for (RuleRangePojo ruleRangePojo : templateRuleManageRowPojo.getIndividualRuleRangePojoList()) {
                        _realLeftMustHaveDimensionNumberStringSet.add(ruleRangePojo.getNumberString());
                    } //for 结束
                });
                return _realLeftMustHaveDimensionNumberStringSet;
            });

            // Any required dimension not supplied is reported by name and number in a single
            // error.
            List<String> needDimensionNumberStringList = leftMustHaveDimensionNumberStringSet.stream()
                    .filter(t -> !realLeftMustHaveDimensionNumberStringSet.contains(t))
                    .collect(Collectors.toList());

            if (CollectionUtils.isEmpty(needDimensionNumberStringList)) {
                return;
            } //if 结束

            String dimensionString = needDimensionNumberStringList.stream().map(t -> {
                Dimension dimension = modelCacheHelper.getDimension(t);
                return StrUtils.format("{}({})", dimension.getName(), dimension.getNumber());
            }).collect(Collectors.joining(","));

            throw new KDBizException(ResManager.loadResFormat("“%1”维度在共性范围未设置维度成员或设置为个性范围，请设置。", "RuleBatchPlugin_59", "epm-eb-formplugin", new Object[]{dimensionString}));
        });

        // The remaining checks run only after the structural checks above passed, so they can rely
        // on a member-type left side and a non-empty formula list.
        checkLeafDataset(ruleBatchPlanPojo, templateRuleManageRowPojo, modelCacheHelper);

        checkRuleManageRowPojoLeafDataset(templateRuleManageRowPojo, modelCacheHelper);

        checkScopeOfMember(ruleBatchPlanPojo);

        checkRange(ruleBatchPlanPojo);
    } //checkeTmplateRuleManageRowPojo() 结束

    public static void checkLeafDataset(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper) {
        // Only applies when the left member belongs to the account dimension; other dimensions
        // carry no dataset to compare.
        if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            return;
        } //if 结束

        List<FormulaPojo> currentFormulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isEmpty(currentFormulaPojoList)) {
            return;
        }

        FormulaPojo firstFormulaPojo = currentFormulaPojoList.get(0);
        if (!"member".equals(firstFormulaPojo.getTypeString())) {
            throw new KDBizException(ResManager.loadKDString("规则模板左等式不为成员类型，请检查", "RuleBatchPlugin_60", "epm-eb-formplugin", new Object[0]));
        } //if 结束

        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), firstFormulaPojo.getNumberString());
        // The left account member must belong to the plan's dataset; equals is called on the plan
        // value, so a null plan dataset id throws here.
        if (ruleBatchPlanPojo.getDatasetIdLong().equals(member.getDatasetId())) {
            return ;
        } //if 结束

        // The dataset name is read only to build the error message.
        EbDataset ebDataset = OrmBuilder.clazz(EbDataset.class).field("fname").whereEqual("fid", ruleBatchPlanPojo.getDatasetIdLong()).getTarget();
        throw new KDBizException(ResManager.loadResFormat("规则模板左等式不属于%1，请检查", "RuleBatchPlugin_61", "epm-eb-formplugin", new Object[]{ebDataset.getNameString()}));
    } //checkLeafDataset() 结束

} //class 结束
