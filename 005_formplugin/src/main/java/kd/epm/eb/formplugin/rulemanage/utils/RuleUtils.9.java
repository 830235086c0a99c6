package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 规则工具类
 */
public class RuleUtils {

    /**
     * 获取业务规则成员引用关系列表
     */
    public static List<MemberQuoteDao> getScopeOfApplicationMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Returns null, not an empty list, for null or empty input; callers must handle both.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
        // The model is taken from the first row only. Every row is resolved against this model's
        // cache and period variables, so mixed-model input is looked up in the wrong model.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Period variables are loaded once per call with a single query for the model, then
        // filtered in memory for each member.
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
                // Included members and removed members are handled the same way, so members
                // excluded from the range are still recorded as references.
                for (List<RuleRangMemberPojo> ruleRangMemberPojoList : Lists
                        .newArrayList(ruleRangePojo.getRuleRangMemberPojoList(), ruleRangePojo.getRemoveRuleRangMemberPojoList())) {
                    if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                        continue;
                    }
                    // The dimension is looked up by the range's number and not checked for null;
                    // an unknown number throws when a variable or plain member reaches it.
                    // Property members do not use it.
                    Dimension dimension = dimensionMap.get(ruleRangePojo.getNumberString());
                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                        if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                            RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(ruleRangePojo.getNumberString(),
                                    propRuleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNumberString());
                            // Attribute-value references are stored with business model and
                            // dimension ids of 0 rather than the rule's own ids. A null property
                            // value from the cache would throw here.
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
            // Rules whose main dimension is not in the model are skipped entirely, and so are
            // their non-main and function references.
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
                        // Entries whose member id is not numeric are skipped, yet the lookup below
                        // goes by member number, not by that id.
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
                            // Only the first period variable with the same dimension and number is
                            // used. If none matches, nothing is recorded.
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
                    // Only new-style functions produce references through the function object.
                    // Sub-formulas are scanned for every function in either case, so a new-style
                    // function can add the same reference twice.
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
                        // The dimension from the function argument is not checked for null, so an
                        // unknown dimension number throws.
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
                                // Splitting on a literal dot needs the escaped pattern; a bare "."
                                // is a regex that matches every character and would leave an empty
                                // array.
                                String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                                // split only returns an empty array when the string is nothing but
                                // dots, e.g. "..", so this skips that case.
                                if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                    continue;
                                }
                                // Cuts off the last dot-separated segment and its dot, keeping the
                                // leading part as the member number; e.g. "A01.B.C" splits to
                                // [A01, B, C], and dropping "C" plus one dot leaves "A01.B". With
                                // no dot the single segment is the whole string, so the length
                                // goes to -1 and substring throws.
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
                        // The Recognition functions always resolve their main members in the
                        // Account dimension, whatever the rule's own dimension is. Non-main
                        // members use the dimension given on each entry and skip unknown ones.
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
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        // Each helper reloads the period variables for the same rows, so a call here runs the
        // query twice.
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
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        // Rows are checked and reorganized before the gathered objects are built; the gathering
        // reads the rows as they are after that step.
        checkAndReorganize(null, modelPojo);
        RuleGatherPojo ruleGatherPojo = getRuleGatherPojo(ruleManageRowPojoList);
        saveRuleGatherPojo(ruleGatherPojo);
    }

    public static RuleGatherPojo getRuleGatherPojo(List<RuleManageRowPojo> ruleManageRowPojoList) {
        RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        ruleAuditPojo.setModelPojo(modelPojo);
        List<DynamicObject> ruleDojList = getRuleDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojList = getFormulaMemberDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojByFunction = getFormulaMemberDojByFunction(ruleAuditPojo);
        // The function list is read from the audit pojo after the two formula-member calls above,
        // so this line must stay after them.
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
            // Member references are saved through the epm/eb MemberQuoteService and not saved
            // directly.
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
        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(10);
        for (Member member : memberArray) {
            FormulaMemberDto formulaMemberDto = memberToFormulaMemberDto(member);
            formulaMemberDtoList.add(formulaMemberDto);
        }
        return formulaMemberDtoList;
    }

}
