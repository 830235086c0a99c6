package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;

public class RuleUtils {

	/**
	 * Copies identity and dimension fields of a cached member into a formula DTO; the member must
	 * be non-null.
	 */
	public static FormulaMemberDto memberToFormulaMemberDto(Member member) {
        FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
        formulaMemberDto.setId(member.getId());
        formulaMemberDto.setNumber(member.getNumber());
        formulaMemberDto.setLongNumber(member.getLongNumber());
        formulaMemberDto.setName(member.getName());
        formulaMemberDto.setDimNumber(member.getDimension().getNumber());
        formulaMemberDto.setDimShortNumber(member.getDimension().getShortNumber());
        return formulaMemberDto;
    }

	public static List<DynamicObject> getFormulaMemberDojByFunction(RuleAuditPojo ruleAuditPojo) {
        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);
        List<IRuleFunction> functionList = ruleAuditPojo.getFunctionList();
        // Keyed by the numeric row id so each function's biz rule id finds its row; two rows with
        // the same id would make toMap throw.
        Map<Long, RuleManageRowPojo> ruleManageRowPojoMap = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                .collect(Collectors.toMap(item->ObjUtils.getLong(item.getIdString()), item->item));
        for (IRuleFunction ruleFunction : functionList) {
            RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(ruleFunction.getFunctionName());
            Map<String, Object> allValues = ruleFunction.getAllValues();
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoMap.get(ruleFunction.getBizRuleId());
            // RecognitionP, RecognitionSP and RecognitionPC each persist their account member;
            // RecognitionPC also persists its return period. Other functions add nothing.
            if (RuleFunctionEnum.RecognitionP == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo,accountMemberPojo);
                // The generated member key is written back into the function's values so the
                // function can refer to the stored record.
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

                // The return period goes through the same conversion as the account and gets its
                // own key entry.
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

        DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
        // Each call creates a new global id, so converting the same pojo twice gives two distinct
        // records.
        bizruleformulaaccDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        bizruleformulaaccDynamicObject.set("memberkey", accountMemberPojo.getMemberKey());
        bizruleformulaaccDynamicObject.set("ruleid", accountMemberPojo.getRuleId());
        bizruleformulaaccDynamicObject.set("memberid", accountMemberPojo.getMainDimMemberId());
        // Every record built here is marked with isleft '0'.
        bizruleformulaaccDynamicObject.set("isleft", (char) '0');
        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(16);
        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        // Members are resolved only when referenced dimension members exist; otherwise an empty
        // JSON list is stored.
        if (CollectionUtils.isNotEmpty(refDimMembers)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext
                    .getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            // The view for each dimension is looked up per business model, so the same member
            // number resolves within the view the row's business model uses.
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
            Set<String> dimensionNumberStringSet = getDimensionNumberStringSet(modelIdLong,
                    ruleManageRowPojo.getDimensionNumberString(), ruleManageRowPojo);
            if (dimensionNumberStringSet == null || dimensionNumberStringSet.isEmpty()) {
                continue;
            }

            // Dimension numbers are turned into display names and joined with commas for one
            // message per row.
            String dimensionTipString = dimensionNumberStringSet.stream().map(item -> {
                Dimension dimension = modelCacheHelper.getDimension(item);
                return dimension.getName();
            }).collect(Collectors.joining(","));
            dimensionTipStringList.add(ResManager.loadResFormat("第%1行规则适用范围中“%2“未选择成员，请选择", "RuleErrorInfo_57",
                    "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), dimensionTipString));
        }
        // Null means every editable row passed; otherwise all rows' messages are joined one per
        // line into a single alert.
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
            // The filter accepts any non-null member, so this takes the first non-null entry of
            // the account range.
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

            // Both datasets' dimension lists are compared, so a pair of accounts from the same
            // dataset gives an intersection equal to that dataset's full dimension list.
            List<Dimension> leftDimensionList = modelCacheHelper
                    .getDimensionList(leftAccountMember.getDatasetId());
            List<Dimension> rightDimensionList = modelCacheHelper
                    .getDimensionList(rightAccountMember.getDatasetId());

            List<String> leftDimensionNumberStringList = leftDimensionList.stream().map(item->item.getNumber()).collect(Collectors.toList());
            List<String> rightDimensionNumberStringList = rightDimensionList.stream().map(item->item.getNumber()).collect(Collectors.toList());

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
            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                // Null entries and variable members are skipped, since they carry no fixed member
                // to check against the scope.
                if (formulaMembPojo == null || formulaMembPojo.isVariable()) {
                    continue;
                }

                if (!intersectionDimensionNumberStringCollection.contains(formulaMembPojo.getDimNumber())) {
                    continue;
                }

                RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item->{
                    return item.getNumberString().equals(formulaMembPojo.getDimNumber());
                });
                // A dimension already given range members in the rule's scope is treated as
                // covered and raises no item; only shared dimensions with no scope members are
                // reported.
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
        // Returns null rather than an empty set when no item is found; checkRange treats null and
        // empty alike and skips the row.
        List<CheckRangeItemPojo> checkRangeItemPojoList = getCheckRangeItemPojoList(modelIdLong, mainDimensionNumberString, ruleManageRowPojo);
        if (CollectionUtils.isEmpty(checkRangeItemPojoList)) {
            return null;
        }
        return checkRangeItemPojoList.stream().map(item->item.getFormulaMembPojo().getDimNumber()).collect(Collectors.toSet());
    }

    public static void checkLeftRightAccountDimRange(List<FormulaMemberPojo> formulaMembs,
                                                     List<FormulaCondition> conditions,
                                                     IModelCacheHelper modelCacheHelper,
                                                     RuleManageRowPojo ruleManageRowPojo){
        // With fewer than two members there is no right side to compare, so nothing is checked.
        if (formulaMembs == null || formulaMembs.size() < 2) {
            return;
        }
        FormulaMemberPojo leftMember = formulaMembs.get(0);
        Set<String> rightMembRangeDimNums = new HashSet<>(16);
        Set<String> leftMembRangeDimNums = new HashSet<>(conditions.size());
        conditions.forEach(rangeDim -> leftMembRangeDimNums.add(rangeDim.getDimensionNumber()));

        Member leftAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftMember.getMainDimMemberId());
        Map<Long, Map<String, kd.epm.eb.common.model.Dimension>> cacheDataSet = new HashMap<>();
        Map<String, kd.epm.eb.common.model.Dimension> leftMembAllDims = getRefDims(leftAccountMemb.getDatasetId(), cacheDataSet);

        // Index 0 is the left member; every later entry is compared against it, and the first
        // mismatch found stops the whole check with an exception.
        for (int i = 1; i < formulaMembs.size(); i++) {
            FormulaMemberPojo rightMember = formulaMembs.get(i);
            Member rightAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightMember.getMainDimMemberId());
            if (rightAccountMemb == null) {
                continue;
            }
            // Accounts in the same dataset share all dimensions, so there is nothing to compare.
            if (leftAccountMemb.getDatasetId().equals(rightAccountMemb.getDatasetId())) {
                continue;
            }

            // The set is reused across iterations and must be cleared so one right member's range
            // dimensions do not carry over to the next.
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
            // True means a dimension exists only in the left dataset and is not in the rule's
            // range conditions; false means one exists only in the right dataset and the right
            // member does not fix it.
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
        // Dimensions are loaded once per dataset id and reused through the shared map, so several
        // right members in the same dataset do not reload. Duplicate dimension numbers in a
        // dataset would make toMap throw.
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
        // Left-only dimensions are checked first, so when both sides are missing something the
        // left-side result is the one returned. Null means neither side lacks an uncovered
        // dimension.
        for (Map.Entry<String, kd.epm.eb.common.model.Dimension> dim : leftMembAllDims.entrySet()) {
            // A left-only dimension is tolerated when the rule's range conditions already name it.
            if(!rigthMembAllDims.containsKey(dim.getKey()) && !leftMembRangeDimNums.contains(dim.getKey())){
                return new kd.epm.eb.common.model.Pair<>(true,dim.getValue());
            }
        }
        for (Map.Entry<String, kd.epm.eb.common.model.Dimension> dim : rigthMembAllDims.entrySet()) {
            // A right-only dimension is tolerated when the right member already fixes it among its
            // referenced dimensions.
            if(!leftMembAllDims.containsKey(dim.getKey()) && !rightMembRangeDimNums.contains(dim.getKey())){
                return new kd.epm.eb.common.model.Pair<>(false,dim.getValue());
            }
        }
        return null;
    }
}
