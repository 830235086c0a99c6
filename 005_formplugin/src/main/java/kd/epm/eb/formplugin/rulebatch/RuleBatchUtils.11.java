package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.rulebatch.RuleBatchImportResultPojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.var.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 批量规则工具类
 */
public class RuleBatchUtils {


    /**
     * 将导入数据转换为导入结果数据
     *
     * @param importPojo               导入数据POJO，包括导入类型等
     * @param ruleBatchPlanPojo        批量规则方案POJO
     * @param excelCellPojoRowList     导入数据的二维信息
     * @return 导入的规则行及错误单元格
     */
    public static RuleBatchImportResultPojo getRuleBatchImportResultPojo(ImportPojo importPojo,RuleBatchPlanPojo ruleBatchPlanPojo, List<List<ExcelCellPojo>> excelCellPojoRowList){
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = new LinkedList<>();
        List<ExcelCellPojo> errorExcelCellPojoList = new LinkedList<>();
        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList = headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
        int leftColumnInt = headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        Map<String,Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
        //如果是追加并更新，将库中已启用规则对应的分录按编码放到Map中。
        Map<String, RuleBatchPlanRowPojo> remainRuleBatchPlanRowPojoMap = LambdaUtils.get(()->{
            // Only "appendandupdate" imports build this map. For any other import type, or when no
            // row is still enabled in the database, the map stays null and the row-number check
            // below does nothing.
            if(importPojo!=null && "appendandupdate".equals(importPojo.getImportTypeString())){
                List<RuleBatchPlanRowPojo> remainRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
                if (CollectionUtils.isEmpty(remainRuleBatchPlanRowPojoList)) {
                    return null;
                }
                Set<Long> ruleIdLongSet = remainRuleBatchPlanRowPojoList.stream().map(item -> item.getRuleIdLong()).collect(Collectors.toSet());
                Set<Long> dbRuleIdLongSet = OrmBuilder.clazz(EbBizruleset.class).field("fid")
                        .whereIn("fid", ruleIdLongSet)
                        .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).toRowList()
                        .stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(dbRuleIdLongSet)) {
                    return null;
                }
                // Collectors.toMap throws if two enabled rows share a number. So among enabled
                // rules, row numbers must be unique.
                return remainRuleBatchPlanRowPojoList.stream().filter(item -> dbRuleIdLongSet.contains(item.getRuleIdLong()))
                        .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
            }
            return null;
        });
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class).field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
                .whereEqual("fmodelid",ruleBatchPlanPojo.getModelIdLong()).toRowList();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        int excelCellPojoRowListSizeInt = excelCellPojoRowList.size();
        // 前4行为表头
        for(int i=4;i<excelCellPojoRowListSizeInt;i++){
            List<ExcelCellPojo> excelCellPojoList = excelCellPojoRowList.get(i);
            if(CollectionUtils.isEmpty(excelCellPojoList)){
                continue;
            }
            RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
            // Every imported row gets a freshly generated rule id, even when its number matches an
            // existing row. Matching is done only through the published-rule check on column 0.
            ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
            ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(ruleBatchPlanRowPojo.getRuleIdLong()));
            ruleBatchPlanRowPojoList.add(ruleBatchPlanRowPojo);
            RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
            leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(new LinkedList<>());
            ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
            ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(new LinkedList<>());
            int excelCellPojoListSizeInt = excelCellPojoList.size();
            for(int j=0;j<excelCellPojoListSizeInt;j++){
                // A blank cell is skipped before any column dispatch. So a blank left-scope cell
                // adds no scope entry for that dimension, and the row's left scope list can be
                // shorter than the header's and shifted.
                if(StringUtils.isBlank(excelCellPojoList.get(j).getValueString())){
                    continue;
                }
                if(j==0){
                    ruleBatchPlanRowPojo.setNumberString(excelCellPojoList.get(j).getValueString());
                    int finalI = i;
                    int finalJ = j;
                    LambdaUtils.run(() -> {
                        // A number matching a rule that is still enabled is reported as an error,
                        // but the row is still added to the result list. Callers must check the
                        // error list before using the rows.
                        if(!MapUtils.isEmpty(remainRuleBatchPlanRowPojoMap) && !StringUtils.isBlank(ruleBatchPlanRowPojo.getNumberString())){
                            RuleBatchPlanRowPojo remainRuleBatchPlanRowPojo = remainRuleBatchPlanRowPojoMap.get(ruleBatchPlanRowPojo.getNumberString());
                            //找不到表示替换和追加 都能用，找出表示这个规则已发布，不能引入
                            if (remainRuleBatchPlanRowPojo == null) {
                                return;
                            }
                            errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(finalI)
                                    .setColInteger(finalJ)
                                    .setErrorString(ResManager.loadResFormat("%1规则已发布，不允许引入，请取消发布后再引入。", "RuleBatchPlugin_63",
                                            "epm-eb-formplugin", ruleBatchPlanRowPojo.getNumberString())));
                        }
                    });
                }else if(j==1){
                    ruleBatchPlanRowPojo.setNameString(excelCellPojoList.get(j).getValueString());
                }else if(j==2){
                    //该列不做赋值和存储
                }else if(j==3){
                    ruleBatchPlanRowPojo.setNoteString(excelCellPojoList.get(j).getValueString());
                }else if(j-4<leftColumnInt){
                    // Left-side cells map by position: column j clones the head scope at index
                    // j-4. The clone has its member list cleared, so a row never inherits the
                    // template's members.
                    RuleBatchPlanScopePojo itemRuleBatchPlanScopePojo = (RuleBatchPlanScopePojo) JsonUtils.deepClone(headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().get(j-4));
                    leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().add(itemRuleBatchPlanScopePojo);
                    itemRuleBatchPlanScopePojo.setMemberPojoList(null);
                    String valueString = excelCellPojoList.get(j).getValueString();
                    if(StringUtils.isBlank(valueString)){
                        continue;
                    }
                    // One cell may hold several members separated by commas, each written as
                    // member number followed by a bracketed range, for example "A01[ALL]".
                    String[] memberScopeStringArray = valueString.split(",");
                    if(ArrayUtils.isEmpty(memberScopeStringArray)){
                        continue;
                    }
                    // The metric dimension allows exactly one member on the left side. A
                    // multi-member metric cell leaves this scope's member list null instead of
                    // empty.
                    if(SysDimensionEnum.Metric.getNumber().equals(itemRuleBatchPlanScopePojo.getDimensionNumberString()) && memberScopeStringArray.length != 1){
                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                .setColInteger(j).setErrorString(ResManager.loadResFormat("左等式适用范围中度量的维度成员最多只有一个。","RuleBatchPlugin_78","epm-eb-formplugin")));
                    } else {
                        itemRuleBatchPlanScopePojo.setMemberPojoList(new LinkedList<>());
                        for(String memberScopeString:memberScopeStringArray){
                            if(StringUtils.isBlank(memberScopeString)){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                                continue;
                            }
                            //格式：成员编码[范围]
                            int splitIndexInt = memberScopeString.lastIndexOf("[");
                            if(splitIndexInt<=0 || splitIndexInt+1 == memberScopeString.length()){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                                continue;
                            }
                            String memberNumberString = memberScopeString.substring(0,splitIndexInt);
                            if(StringUtils.isBlank(memberNumberString)){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                                continue;
                            }
                            // The last character is dropped as the closing bracket without
                            // checking that it is "]". "A01[ALLx" would read the range as "ALL".
                            String scopeString = memberScopeString.substring(splitIndexInt+1,memberScopeString.length()-1);
                            if(StringUtils.isBlank(scopeString)){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                                continue;
                            }
                            RangeEnum rangeEnum = RangeEnum.getRangeByName(scopeString);
                            if(rangeEnum==null){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                                continue;
                            }
                            // Custom property references, prefixed with "#", accept only ONLY.
                            // This check runs before the general range whitelist, so "#" entries
                            // get the more specific message.
                            if(memberNumberString.startsWith("#") && RangeEnum.ONLY!=rangeEnum){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("自定义属性的范围只能为“仅自己”", "RuleBatchPlugin_68","epm-eb-formplugin", scopeString)));
                                continue;
                            }
                            // Only these five ranges are accepted here, even though RangeEnum may
                            // define others.
                            if(!Lists.newArrayList(RangeEnum.ONLY, RangeEnum.ALL_EXCLUDE,RangeEnum.ALL,RangeEnum.ALL_DETAIL, RangeEnum.ALL_NOTDETAIL).contains(rangeEnum)){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确，可选范围有：仅自己、所有下级_不含自己、所有下级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员。", "RuleBatchPlugin_65", "epm-eb-formplugin", scopeString)));
                                continue;
                            }
                            MemberPojo memberPojo = new MemberPojo();
                            memberPojo.setRangeString(rangeEnum.name());
                            memberPojo.setMemberNumberString(memberNumberString);
                            // An "@" prefix marks a period variable. On the left side it must
                            // exist for this dimension in the model and must belong to the YEAR
                            // group type. The right side rejects YEAR variables instead.
                            if (memberPojo.getMemberNumberString().startsWith("@")) {
                                // getDimension is assumed to return non-null for a configured
                                // scope dimension. dimension.getId() is dereferenced inside the
                                // lambda.
                                Dimension dimension = modelCacheHelper.getDimension(itemRuleBatchPlanScopePojo.getDimensionNumberString());
                                EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(memberPojo.getMemberNumberString()));
                                if (ebPeriodvariable == null) {
                                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                            .setColInteger(j).setErrorString(ResManager.loadResFormat("%1变量不存在", "RuleBatchPlugin_42", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                }else if(!EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())){
                                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                            .setColInteger(j).setErrorString(ResManager.loadResFormat("%1变量不是年变量，左等式只允许引入预算期间的年变量。", "RuleBatchPlugin_66", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                }else {
                                    // A variable that exists in the period variable table can
                                    // still resolve to no display name. Such a variable is
                                    // reported as missing and not added.
                                    memberPojo.setMemberNameString(ReportVarUtil.getVarMemberName(ruleBatchPlanPojo.getModelIdLong(), itemRuleBatchPlanScopePojo.getDimensionNumberString(), memberPojo.getMemberNumberString()));
                                    if (StringUtils.isBlank(memberPojo.getMemberNameString())) {
                                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                                .setColInteger(j).setErrorString(ResManager.loadResFormat("%1变量不存在", "RuleBatchPlugin_42", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                    } else {
                                        memberPojo.setVariableBoolean(true);
                                        itemRuleBatchPlanScopePojo.getMemberPojoList().add(memberPojo);
                                    }
                                }
                            }else if (memberPojo.getMemberNumberString().startsWith("#")) {
                                // For "#" entries, the long number keeps the property number
                                // without its prefix. On success the member number and name are
                                // replaced by the property value's own number and name, and the
                                // range is forced to ONLY.
                                memberPojo.setPropBoolean(true);
                                memberPojo.setLongMemberNumberString(memberNumberString.substring(1));

                           // 科目维度在个性范围时，不支持引用自定义属性值
                                if (SysDimensionEnum.Account.getNumber().equals(itemRuleBatchPlanScopePojo.getDimensionNumberString())) {
                                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                            .setColInteger(j).setErrorString(ResManager.loadResFormat("科目在个性范围时，不允许引入自定义属性值：%1", "RuleBatchPlugin_79",
                                                    "epm-eb-formplugin", memberPojo.getLongMemberNumberString())));
                                    continue;
                                }

                                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache,memberPojo.getLongMemberNumberString());
                                if (customPropertyValue == null) {
                                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                            .setColInteger(j).setErrorString(ResManager.loadResFormat("%1自定义属性不存在", "RuleBatchPlugin_43", "epm-eb-formplugin", memberPojo.getLongMemberNumberString())));
                                }else {
                                    memberPojo.setRangeString(RangeEnum.ONLY.name());
                                    memberPojo.setMemberNumberString(customPropertyValue.getNumber());
                                    memberPojo.setMemberNameString(customPropertyValue.getName());
                                    itemRuleBatchPlanScopePojo.getMemberPojoList().add(memberPojo);
                                }
                            }else {
                                // Members are looked up in the view that the business model binds
                                // to this dimension. If no view is bound, viewMap yields null and
                                // that null is passed through as the view.
                                Member member = modelCacheHelper.getMember(itemRuleBatchPlanScopePojo.getDimensionNumberString(),
                                        viewMap.get(itemRuleBatchPlanScopePojo.getDimensionNumberString()),
                                        memberPojo.getMemberNumberString());
                                if(member==null){
                                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                            .setColInteger(j).setErrorString(ResManager.loadResFormat("%1维度成员不存在", "RuleBatchPlugin_44","epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                }else{
                                    // Metric members must have datatype currency, non-monetary or
                                    // rate. On the left side their range must also be ONLY.
                                    if(SysDimensionEnum.Metric.getNumber().equals(itemRuleBatchPlanScopePojo.getDimensionNumberString())){
                                        List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY,MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                                                .map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
                                        Map<String, String> propertieMap = member.getProperties();
                                        if (MapUtils.isEmpty(propertieMap)||!metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                                            errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                                    .setErrorString(ResManager.loadResFormat("%1格式不正确，度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleBatchPlugin_70", "epm-eb-formplugin", memberScopeString)));
                                            continue;
                                        }
                                        if(RangeEnum.ONLY != rangeEnum){
                                            errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                                    .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确，度量维度成员仅支持选择‘仅自己’。", "RuleBatchPlugin_69", "epm-eb-formplugin", memberScopeString)));
                                            continue;
                                        }

                                    }
                                    // Account members must also exist in the plan's dataset. The
                                    // view-based lookup alone does not guarantee this, so the
                                    // account's member list is searched again by dataset id and
                                    // number.
                                    if(SysDimensionEnum.Account.getNumber().equals(itemRuleBatchPlanScopePojo.getDimensionNumberString())){
                                        List<Member> memberList = modelCacheHelper.getMembers(itemRuleBatchPlanScopePojo.getDimensionNumberString());
                                        Member existMember = LambdaUtils.getTarget(memberList, item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getDatasetId()) && item.getNumber().equals(memberPojo.getMemberNumberString()));
                                        if(existMember==null){
                                            errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                                    .setErrorString(ResManager.loadResFormat("%1维度成员所在的数据集不为当前批量规则方案左等式所属数据集。", "RuleBatchPlugin_71", "epm-eb-formplugin", memberScopeString)));
                                            continue;
                                        }
                                    }
                                    memberPojo.setMemberNameString(member.getName());
                                    itemRuleBatchPlanScopePojo.getMemberPojoList().add(memberPojo);
                                }
                            }
                        }
                    }
                } else {
                    // Columns after the left block belong to the right-hand formulas. The offset
                    // j-4-leftColumnInt is resolved against the head's right formulas into a
                    // formula and a dimension number. For example, with 3 left columns, column 9
                    // becomes offset 2.
                    Pair<RuleBatchPlanFormulaPojo, String> ruleBatchPlanFormulaPojoAndDimensionNumberStringPair = getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair(headRightRuleBatchPlanFormulaPojoList,j-4-leftColumnInt);
                    RuleBatchPlanFormulaPojo headRightRuleBatchPlanFormulaPojo = ruleBatchPlanFormulaPojoAndDimensionNumberStringPair.getLeft();
                    if(headRightRuleBatchPlanFormulaPojo!=null){
                        // Several columns can belong to the same right-hand formula, one column
                        // per dimension. The formula is matched by UUID so that all of its columns
                        // fill one cloned copy, not one copy per column.
                        RuleBatchPlanFormulaPojo rightRuleBatchPlanFormulaPojo = LambdaUtils.get(() -> {
                            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                            // When the list is null a new one is created and null is returned, so
                            // the clone below gets added to the new list.
                            if (rightRuleBatchPlanFormulaPojoList == null) {
                                ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(new LinkedList<>());
                                return null;
                            } else {
                                return LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList, item -> item.getFormulaPojo().getUuidString().equals(headRightRuleBatchPlanFormulaPojo.getFormulaPojo().getUuidString()));
                            }
                        });
                        if(rightRuleBatchPlanFormulaPojo==null){
                            // The first column of a formula deep-clones the head formula,
                            // including its template scopes. Later columns overwrite only the
                            // member list of their own dimension's scope.
                            rightRuleBatchPlanFormulaPojo = (RuleBatchPlanFormulaPojo)JsonUtils.deepClone(headRightRuleBatchPlanFormulaPojo);
                            ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList().add(rightRuleBatchPlanFormulaPojo);
                        }
                        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = rightRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                        // A formula with no scopes still gets cloned and attached, but none of its
                        // cells are read.
                        if(CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)){
                            continue;
                        }
                        String dimensionNumberString = ruleBatchPlanFormulaPojoAndDimensionNumberStringPair.getRight();
                        if(StringUtils.isBlank(dimensionNumberString)){
                            continue;
                        }
                        // ruleBatchPlanScopePojo is assumed to be found here. A dimension from the
                        // column mapping that has no scope in the cloned formula would cause a
                        // NullPointerException below.
                        RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanScopePojoList, item -> item.getDimensionNumberString().equals(dimensionNumberString));
                        MemberPojo memberPojo = new MemberPojo();
                        memberPojo.setMemberNumberString(excelCellPojoList.get(j).getValueString());
                        if(StringUtils.isBlank(memberPojo.getMemberNumberString())){
                            continue;
                        }
                        else if (StringUtils.isNotBlank(memberPojo.getMemberNumberString()) && memberPojo.getMemberNumberString().startsWith("@")) {
                            Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
                            EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(memberPojo.getMemberNumberString()));
                            if (ebPeriodvariable == null) {
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                        .setErrorString(ResManager.loadResFormat("%1变量不存在", "RuleBatchPlugin_42", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                            }  else if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())) {
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                        .setErrorString(ResManager.loadResFormat("%1变量不是期间变量，右等式只允许引入预算期间的期间变量。", "RuleBatchPlugin_67", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                            }else {
                                memberPojo.setVariableBoolean(true);
                                memberPojo.setMemberNameString(ReportVarUtil.getVarMemberName(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanScopePojo.getDimensionNumberString(), memberPojo.getMemberNumberString()));
                                if (StringUtils.isBlank(memberPojo.getMemberNameString())) {
                                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                            .setErrorString(ResManager.loadResFormat("%1变量不存在", "RuleBatchPlugin_42", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                }else{
                                    // Each right-hand dimension takes exactly one member per cell.
                                    // The scope's member list is replaced, not appended to.
                                    ruleBatchPlanScopePojo.setMemberPojoList(Lists.newArrayList(memberPojo));
                                }
                            }
                        }else {
                            Member member = modelCacheHelper.getMember(dimensionNumberString,
                                    viewMap.get(dimensionNumberString),
                                    memberPojo.getMemberNumberString());
                            if (member == null) {
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1维度成员不存在", "RuleBatchPlugin_44", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                            } else {
                                // Right-side metric members are checked for data type only. Unlike
                                // the left side, there is no restriction on range.
                                if(SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)){
                                    List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY,MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                                            .map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
                                    Map<String, String> propertieMap = member.getProperties();
                                    if (MapUtils.isEmpty(propertieMap)||!metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                                .setErrorString(ResManager.loadResFormat("%1格式不正确，度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleBatchPlugin_70", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                        continue;
                                    }
                                }
                                // As on the left side, account members must belong to the plan's
                                // dataset.
                                if(SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                                    List<Member> memberList = modelCacheHelper.getMembers(dimensionNumberString);
                                    Member existMember = LambdaUtils.getTarget(memberList, item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getDatasetId())
                                            && item.getNumber().equals(memberPojo.getMemberNumberString()));
                                    if (existMember == null) {
                                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                                .setErrorString(ResManager.loadResFormat("%1维度成员所在的数据集不为当前批量规则方案左等式所属数据集。", "RuleBatchPlugin_71", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                        continue;
                                    }
                                }
                                memberPojo.setMemberNameString(member.getName());
                                ruleBatchPlanScopePojo.setMemberPojoList(Lists.newArrayList(memberPojo));
                            }
                        }
                    }
                }
            }
        }
        // Rows and errors are returned together. A row can be present while some of its cells
        // failed, in which case those scopes have null, empty or template members.
        RuleBatchImportResultPojo ruleBatchImportResultPojo = new RuleBatchImportResultPojo();
        ruleBatchImportResultPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
        ruleBatchImportResultPojo.setErrorExcelCellPojoList(errorExcelCellPojoList);
        return ruleBatchImportResultPojo;
    }

}
