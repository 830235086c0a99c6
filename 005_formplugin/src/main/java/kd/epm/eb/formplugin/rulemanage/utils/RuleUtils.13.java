package kd.epm.eb.formplugin.rulemanage.utils;
import java.util.Collection;
import java.util.HashSet;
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
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.pojo.DynamicAlertException;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.AssertUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {
    
    /**
     * 检查规则是否正确&重整
     *
     * @param modelPojo
     */
    public static void checkAndReorganize(OpenRulePojo openRulePojo,ModelPojo modelPojo) {
        //1-验证modelId&businessModelId
        LambdaUtils.run(() -> {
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
                // A row differs if either its model id or its business-model id differs from the
                // first row; one mismatch rejects the whole set.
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

        // Every row shares the first row's model, as checked in step 1, so the model cache,
        // property cache, report variables and relation type are loaded once for all rows.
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
            // A missing or non-positive order number becomes the one-based row position, e.g. the
            // third row gets 3; it is set before any error message so messages can name the row.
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
            AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则注释", "RuleErrorInfo_51",
                    "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}), 300, new String[]{ruleManageRowPojo.getNoteString()});

            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围未设置任何维度成员，请选择",
                        "RuleErrorInfo_58", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
            }
            // Read before the range list is filtered; it decides the leaf/non-leaf checks further
            // down.
            LeafFeature leafFeature = LeafFeature.of(ruleManageRowPojo.getExecuterangeString());
            //去除非法适用范围
            ruleRangePojoList = ruleRangePojoList.stream().filter((ruleRangePojo) ->
                    ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围未设置任何维度成员，请选择",
                        "RuleErrorInfo_58", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
            }
            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
            //所有的度量必须选择范围
            if (!SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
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
                LambdaUtils.run(() -> {
                    RuleRangePojo ruleRangePojoAccount = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                            (item) -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                    //未查找到
                    if (ruleRangePojoAccount == null || CollectionUtils.isEmpty(ruleRangePojoAccount.getRuleRangMemberPojoList())) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’未选择成员，请选择",
                                "RuleErrorInfo_59", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
                    }
                    // Both the selected and the removed account members are mapped to their
                    // datasets, so a removed member from another dataset also fails the
                    // single-dataset rule; getMember is dereferenced directly, so an unknown
                    // account number throws rather than being reported.
                    Set<Long> dataSetIdLongSet = CollUtils.getMergeList(ruleRangePojoAccount.getRuleRangMemberPojoList(), ruleRangePojoAccount.getRemoveRuleRangMemberPojoList())
                            .stream()
                            .map((member) -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), member.getNumberString()).getDatasetId())
                            .collect(Collectors.toSet());
                    // An empty set also fails this check, though the emptiness test above makes
                    // that unreachable for the selected list.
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
                // A UUID may appear only once across top-level items and their sub-items together;
                // items without a UUID are not checked. A repeat means an item was duplicated.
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
            // The rule number's prefix up to and including the last ':' must end with the base
            // number derived from the left-hand member, so editing the left side of an existing
            // rule is rejected; a blank number was set to "" above, so its empty prefix only
            // passes when the derived base is also empty.
            if (!numberString.substring(0, numberString.lastIndexOf(":") + 1).endsWith(getBaseNumberWithoutModelNumberString(ruleManageRowPojo, firstFormulaPojo))) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的左等式不允许修改",
                        "RuleErrorInfo_61", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
            }
            //左侧成员应存在
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            // The left member is resolved in the view the business model assigns to the rule's
            // dimension; a missing member gives the same error as a non-member item.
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
            // Starts at 1 to skip the left-hand item; only member items on the right are
            // validated.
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
                // Falls back to the left account's dataset when the right-hand scope names no
                // account.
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

            // An aggregated Metric on the left, or the single Metric in the range, only allows the
            // leaf-only type; a range with no Metric skips this check.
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
                    if (metricRuleRangMemberPojoList == null || metricRuleRangMemberPojoList.size() != 1) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中度量的维度成员需有且仅有一个。",
                                "RuleErrorInfo_66", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}
                        ));
                    }
                    // The member is looked up in the business model's view and dereferenced
                    // directly, so an unknown number throws rather than producing this error.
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
                    // True once any range expands, after variables and removals, to a non-leaf
                    // member; empty expansions are skipped.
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
                    // Each non-empty range must expand to at least one leaf; empty expansions are
                    // skipped here and handled by the Account check below.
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
                RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                        (item) -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                if (ruleRangePojo == null) {
                    return;
                }
                // Expansion after removals is checked only for Account, because an empty account
                // set leaves the rule with nothing to run on.
                Set<Member> ruleRangePojoDelegateMemberSet = RuleUtils.getRuleRangePojoDelegateMemberSet(ruleManageRowPojo, ruleRangePojo, modelCacheHelper, memberPropCache, varValueMap, viewMap, intersectionBoolean);
                if (CollectionUtils.isEmpty(ruleRangePojoDelegateMemberSet)) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’维度下维度成员经Remove后为空，请重新选择",
                            "RuleErrorInfo_63",
                            "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
                }
            });
        }

        // These cross-row checks run only after every row has passed its own checks.
        RuleJsUtils.checkScopeOfMember(modelPojo);
        //统一提醒
        DynamicAlertPojo dynamicAlertPojo = RuleUtils.checkRange(modelPojo);
        LambdaUtils.run(() -> {
            if (dynamicAlertPojo == null) {
                return;
            }
            // The ignore flag is rechecked here even though the method already returned early when
            // it was true, so this branch cannot be reached with the flag set; the alert is raised
            // only after all per-row checks have passed.
            if (openRulePojo != null && BooleanUtils.isTrue(openRulePojo.getIgnoreCheckResultBoolean())) {
                return;
            }
            throw new DynamicAlertException(dynamicAlertPojo);
        });

    }

}
