package kd.epm.eb.formplugin.rulemanage.utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleSaveUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    /**
     * Only account-dimension members are shown, as name(number) one after another; a member with
     * no account reference throws instead of returning an empty string.
     */
    public static String toStringFormulaMemb(FormulaMemberPojo formulaMemberInfo) {
        StringBuilder showVal = new StringBuilder();
        //只展示科目维度成员：名称(编码)
        formulaMemberInfo.getRefDimMembers().forEach(dimMemberPojo -> {
            String dimNumber = dimMemberPojo.getDimNumber();
            if (dimNumber != null && dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                showVal.append(dimMemberPojo.getName()).append("(").append(dimMemberPojo.getNumber()).append(")");
            }
        });
        if (showVal.length() != 0) {
            return showVal.toString();
        }
        throw new KDBizException(ResManager.loadKDString("成员信息返回出错", "RuleManagePlugin2_68", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * A null object means a new rule: it gets the given id and creation info; model and modifier
     * info are refreshed in both cases.
     */
    public static DynamicObject getRuleDynamicObj(DynamicObject ruleDynamicObject, Long idLong, Long modelId) {
        //新增时创建对象并设置创建信息
        if (ruleDynamicObject == null) {
            ruleDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
            ruleDynamicObject.set("id", idLong);
            ruleDynamicObject.set("createdate", TimeServiceHelper.now());
            ruleDynamicObject.set("creater", Long.valueOf(RequestContext.get().getCurrUserId()));
        }
        ruleDynamicObject.set("model", modelId);
        ruleDynamicObject.set("modifydate", TimeServiceHelper.now());
        ruleDynamicObject.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
        return ruleDynamicObject;
    }

    public static String getFormulaShowString(List<FormulaPojo> formulaPojoList) {
        StringBuilder stringBuilder = new StringBuilder();
        for (FormulaPojo formulaPojo : formulaPojoList) {
            String valueString = formulaPojo.getValueString();
            stringBuilder.append(valueString);
        }
        return stringBuilder.toString();
    }

    public static List<MemberQuoteDao> getMemberQuoteDaoList(RuleAuditPojo ruleAuditPojo) {
        // Read-only rows are dropped before quotes are collected, matching the rows the save loop
        // skips.
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream().filter(item -> !Boolean.TRUE.equals(item.getReadOnlyBoolean())).collect(Collectors.toList());
        return getMemberQuoteDaoList(ruleManageRowPojoList);
    }

    public static List<DynamicObject> getRuleDynamicObjectList(RuleAuditPojo ruleAuditPojo) {
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
        // 1ツ数据准备
        List<Long> ruleIdLongList = ruleManageRowPojoList.stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toList());
        // Rows whose id is not yet stored are absent from this map, and the loop creates a new
        // rule object for them; the id is the map key, so duplicate ids in the load result would
        // make toMap throw.
        Map<Long, DynamicObject> ruleDynamicObjectMap = LambdaUtils.get(() -> {
            DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load(ruleIdLongList.toArray(), EntityMetadataCache.getDataEntityType("eb_bizruleset"));
            if (ArrayUtils.isEmpty(ruleDynamicObjectArray)) {
                return Collections.emptyMap();
            }
            return Arrays.stream(ruleDynamicObjectArray).collect(Collectors.toMap(ruleDynamicObject -> ruleDynamicObject.getLong("id"), ruleDynamicObject -> ruleDynamicObject));
        });
        List<DynamicObject> ruleDynamicObjectList = new ArrayList<>(16);
        ruleAuditPojo.setFunctionList(new ArrayList<>(16));
        // Indexes the first row without a size check, so an empty row list fails here with an
        // index error; every row is assumed to belong to the model of the first row.
        RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
        Long modelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // Loaded once for the whole model so the period-variable lookup inside the formula loop
        // does not hit the database per formula item.
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class).field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype").whereEqual("fmodelid", modelIdLong).toRowList();
        int sizeInt = ruleManageRowPojoList.size();
        for (int i = 0; i < sizeInt; i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            // The order number is the 1-based position in the full row list, read-only rows
            // included, so a skipped row leaves a gap; the name-length error below reports this
            // number.
            ruleManageRowPojo.setOrderNumberInteger(i + 1);
            Dimension mainDimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            // 新增 or 更新
            DynamicObject ruleDynamicObject = ruleDynamicObjectMap.get(ruleIdLong);
            if (ruleDynamicObject == null) {
                ruleDynamicObject = RuleUtils.getRuleDynamicObj(ruleDynamicObject, ruleIdLong, modelIdLong);
            }
            ruleDynamicObjectList.add(ruleDynamicObject);
            ruleDynamicObject.set("number", ruleManageRowPojo.getNumberString());
            ruleDynamicObject.set("bizctrlrange", businessModelIdLong);
            //校验名称是否为空或超长
            if (StringUtils.isBlank(ruleManageRowPojo.getNameString()) || ruleManageRowPojo.getNameString().length() > 50) {
                throw new KDBizException(ResManager.loadResFormat("第%1规则的名称不可为空或大于50个字符", "RuleErrorInfo_61", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            ruleDynamicObject.set("name", ruleManageRowPojo.getNameString());
            ruleDynamicObject.set("description", ruleManageRowPojo.getNoteString());
            ruleDynamicObject.set("status", ruleManageRowPojo.getEnableBoolean());
            ruleDynamicObject.set("executerange", ruleManageRowPojo.getExecuterangeString());
            ruleDynamicObject.set("maindimension", mainDimension.getId());
            // Stored as a string form of the dataset id derived from the model and row.
            ruleDynamicObject.set("bizmodels", ObjUtils.getString(RuleUtils.getDatesetIdLong(modelIdLong, ruleManageRowPojo)));
            // 规则批次
            ruleDynamicObject.set("rulebatch", ObjUtils.getLong(ruleManageRowPojo.getRuleBatchIdString()));

            //公式范围
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            List<FormulaCondition> formulaConditionList = new ArrayList<>(ruleRangePojoList.size());
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
                FormulaCondition formulaCondition = new FormulaCondition();
                formulaCondition.setDimension(dimension.getId());
                formulaCondition.setDimensionNumber(dimension.getNumber());
                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                formulaCondition.setMemberList(new ArrayList<>(16));
                // 使用范围
                List<MemberCondition> memberConditionList = RuleUtils.getMemberConditionList(ruleRangePojo, ruleRangePojo.getRuleRangMemberPojoList(), modelCacheHelper, viewMap);
                if (CollectionUtils.isNotEmpty(memberConditionList)) {
                    formulaCondition.getMemberList().addAll(memberConditionList);
                }
                // 去除
                List<MemberCondition> removeMemberConditionList = RuleUtils.getMemberConditionList(ruleRangePojo, ruleRangePojo.getRemoveRuleRangMemberPojoList(), modelCacheHelper, viewMap);
                // Removed members go into the same member list as the included ones and differ
                // only by the remove flag set here.
                if (removeMemberConditionList != null && !removeMemberConditionList.isEmpty()) {
                    removeMemberConditionList.forEach(item -> {
                        if (item != null) {
                            item.setRemoveBoolean(true);
                        }
                    });
                    formulaCondition.getMemberList().addAll(removeMemberConditionList);
                }
                formulaConditionList.add(formulaCondition);
            }
            ruleDynamicObject.set("usescope", JsonUtils.getJsonString(formulaConditionList));
            // 公式
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            //保存到数据的公式
            StringBuilder formulaStringBuilder = new StringBuilder();
            //解析的公式
            StringBuilder formulaStringBuilderForParse = new StringBuilder();
            //偏移维度信息
            Map<String, Long> periodOffset = new HashMap<>(16);
            //公式项信息
            Map<String, FormulaMemberPojo> formulaMemberPojos = new LinkedHashMap<>(16);
            Map<String, IRuleFunction> functionMap = new HashMap<>(16);

            for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                String typeString = formulaPojo.getTypeString();
                if ("member".equals(typeString)) {
                    //设置成员编号
                    formulaPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
                    formulaPojo.setKeyString(StrUtils.format("formult`{}", formulaPojo.getIdString()));

                    FormulaMemberPojo memberPojo = new FormulaMemberPojo();
                    memberPojo.setMemberKey(formulaPojo.getKeyString());
                    memberPojo.setMainDimMemberId(Convert.toLong(formulaPojo.getMainMemberIdString()));
                    List<DimMemberPojo> dimMemberPojoList = new ArrayList<>(16);
                    memberPojo.setRefDimMembers(dimMemberPojoList);
                    LambdaUtils.run(() -> {
                        Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
                        // The main member is looked up in the view bound to the rule's main
                        // dimension for this business model; if the model has no view for it, the
                        // view id is null.
                        Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewMap.get(ruleManageRowPojo.getDimensionNumberString()), formulaPojo.getNumberString());
                        if (member == null) {
                            throw new KDBizException(ResManager.loadResFormat("%1规则中ID为‘%2’的维度成员不存在", "RuleBatchModifyPlugin_4", "epm-eb-formplugin", ruleManageRowPojo.getNumberString(), memberPojo.getMainDimMemberId()));
                        }
                        String dataModelNumber = null;
                        //如果是科目维度设置科目表字段
                        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                            // Only account members carry a dataset, whose number is kept with the
                            // member for later checks; other dimensions leave it null.
                            DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
                            dataModelNumber = dynamicObject.getString("number");
                        }
                        //主维度成员使用当前规则的维度编号和简称
                        dimMemberPojoList.add(new DimMemberPojo(member.getId(), member.getNumber(), member.getLongNumber(), member.getName(), ruleManageRowPojo.getDimensionNumberString(), dimension.getShortNumber(), dataModelNumber));
                    });
                    formulaMemberPojos.put(formulaPojo.getKeyString(), memberPojo);

                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            // A period-dimension member marked as a variable resolves to a period
                            // variable of this model rather than to a dimension member; no match
                            // leaves the item unchanged.
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber()) && formulaMembPojo.isVariable()) {
                                LambdaUtils.run(() -> {
                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        return;
                                    }
                                    EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()
                                    ));
                                    if (ebPeriodvariable == null) return;
                                    formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
                                    // Year-type variables still get their id stored on the item
                                    // but are not recorded as an offset; only the other group
                                    // types go into periodoffset, keyed by the formula item key.
                                    if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())) {
                                        return;
                                    }
                                    periodOffset.put(formulaPojo.getKeyString(), ebPeriodvariable.getIdLong());
                                });

                            } else {
                                LambdaUtils.run(() -> {
                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    // Checked before the member lookup so an empty selection gets
                                    // its own message; dimension is used for the message, so an
                                    // unknown dimension number would fail here first.
                                    if (StringUtils.isBlank(formulaMembPojo.getNumberString())) {
                                        // %1规则中公式项‘%2’成员范围‘%3’维度中维度成员不存在，请重新选择
                                        throw new KDBizException(ResManager.loadResFormat("%1规则中公式项‘%2’成员范围‘%3’维度中维度成员不存在，请重新选择", "RuleBatchModifyPlugin_5", "epm-eb-formplugin", ruleManageRowPojo.getNumberString(), formulaPojo.getValueString(), dimension.getName()));
                                    }

                                    Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewMap.get(formulaMembPojo.getDimNumber()), formulaMembPojo.getNumberString());
                                    if (member == null) {
                                        // %1规则中公式项‘%2’成员范围‘%3’维度中编码为‘%4’的维度成员不存在，请重新选择
                                        throw new KDBizException(ResManager.loadResFormat("%1规则中公式项‘%2’成员范围‘%3’维度中编码为‘%4’的维度成员不存在，请重新选择", "RuleBatchModifyPlugin_3", "epm-eb-formplugin", ruleManageRowPojo.getNumberString(), formulaPojo.getValueString(), dimension.getName(), formulaMembPojo.getNumberString()));
                                    }
                                    String dataModelNumber = null;
                                    //如果是科目维度设置科目表字段
                                    if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                                        DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
                                        dataModelNumber = dynamicObject.getString("number");
                                    }
                                    dimMemberPojoList.add(new DimMemberPojo(member.getId(), member.getNumber(), member.getLongNumber(), member.getName(), formulaMembPojo.getDimNumber(), dimension.getShortNumber(), dataModelNumber));
                                });
                            }
                        }
                    }
                    // Saved formula and parse formula both refer to members by key, e.g. a key
                    // with id 123 is written as MBR:[formult`123].
                    formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                    formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                } else if ("text".equals(typeString)) {
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                } else if ("logic".equals(typeString)) {
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                } else if ("function".equals(typeString)) {
                    IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                    ruleFunction.setBizRuleId(ruleIdLong);
                    functionMap.put(ruleFunction.getFunctionKey(), ruleFunction);
                    if (formulaPojo.isNewFun()) {
                        //新公式使用字符串
                        formulaStringBuilderForParse.append(ruleFunction.genNewFunParseStr());
                    } else {
                        formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                    }
                    formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                } else if ("other".equals(typeString)) {
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                }
            }
            //最终用于解析的公式
            String canParseFormula = formulaStringBuilderForParse.toString();
            //规则设置的所有公式项
            Map<String, FormulaPojo> formulaPojoMap = formulaPojoList.stream().filter(filter -> StringUtils.isNotBlank(filter.getKeyString())).collect(Collectors.toMap(FormulaPojo::getKeyString, v -> v));
            // 添加公式规则校验 这里我们拿最终的公式来校验
            if (StringUtils.isBlank(canParseFormula)) {
                throw new KDBizException(ResManager.loadKDString("您所输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0]));
            } else {

                Long datasetIdLong = RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo);
                // The returned keys name items the formula depends on; those items are flagged so
                // later steps can follow the dependency.
                Set<String> dependFormulaPojoKeyStringSet = RuleSaveUtils.checkFormulaFormat(i, ruleManageRowPojo, modelIdLong, ruleManageRowPojo.getDimensionNumberString(), datasetIdLong, canParseFormula, formulaPojoMap, functionMap);
                for (FormulaPojo formulaPojo : formulaPojoList) {
                    if (dependFormulaPojoKeyStringSet.contains(formulaPojo.getKeyString())) {
                        formulaPojo.setNeedDependBoolean(true);
                    }
                }
            }
            ruleDynamicObject.set("formulastring", formulaStringBuilder.toString());
            ruleDynamicObject.set("formulastringforparse", canParseFormula);
            ruleDynamicObject.set("formulashow", RuleUtils.getFormulaShowString(formulaPojoList));
            ruleDynamicObject.set("periodoffset", JsonUtils.getJsonString(periodOffset));
            //启用规则才保存范围
            if (Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
                //科目维度时校验左右两侧的使用范围
                if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    // Compares the account members used in the formula with the account range on
                    // the left side; runs only for rules whose main dimension is the account
                    // dimension.
                    checkLeftRightAccountDimRange(new ArrayList<>(formulaMemberPojos.values()), formulaConditionList, modelCacheHelper, ruleManageRowPojo);
                }
                ruleAuditPojo.getAllFormulaConditionMap().put(ruleIdLong, formulaConditionList);
            }
            // Functions of every written row are collected, enabled or not; the list was reset at
            // the start of this call.
            ruleAuditPojo.getFunctionList().addAll(functionMap.values());
        }
        return ruleDynamicObjectList;
    }

}
