package kd.epm.eb.formplugin.rulemanage.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RuleUtils {
    private static final Log log = LogFactory.getLog(RuleUtils.class);

    /**
     * 修复模型下规则的错误数据
     *
     * @param modelIdLong 模型id
     */
    public static void fixErrorData(Long modelIdLong) {
        // The cached model is dropped first so the checks below read current members and
        // dimensions rather than a stale cache.
        ModelCacheContext.removeModel(modelIdLong);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();
        // All updates run in one required transaction; any exception is logged, marks it for
        // rollback and is rethrown to the caller.
        try (TXHandle tx = TX.required()) {
            try {
                // 补全业务模型为空的规则
                LambdaUtils.run(() -> {
                    List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                            .field("fid", "fbizmodels")
                            .whereEqual("fmodel", modelIdLong)
                            .toRowList();
                    if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                        return;
                    }
                    List<String> stringArrayList = Lists.newArrayList("", " ");
                    ebBizrulesetList = ebBizrulesetList.stream()
                            .filter(item -> stringArrayList.contains(item.getBizmodelsString()))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                        return;
                    }
                    List<Long> ruleIdLongList = ebBizrulesetList.stream()
                            .map(EbBizruleset::getIdLong).collect(Collectors.toList());
                    DbBatchPojo dbBatchPojo = new DbBatchPojo();
                    dbBatchPojo.setDbRoute(DBRoute.of("epm"));
                    dbBatchPojo.setSqlString("update t_eb_bizruleset set fbizmodels=? where fid=?");
                    dbBatchPojo.setParamArrayList(new ArrayList<>(16));
                    for (Long ruleIdLong : ruleIdLongList) {
                        // A failure on one rule is only logged, so the remaining rules can still
                        // be filled in.
                        try {
                            List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLong));
                            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                                continue;
                            }
                            dbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(ObjUtils.getString(getDatesetIdLong(modelIdLong, ruleManageRowPojoList.get(0))), ruleIdLong));
                        } catch (Throwable throwable) {
                            log.error(throwable);
                        }
                    }
                    // Returning from the lambda only ends this first step; the checks below still
                    // run when nothing needed an update.
                    if (CollectionUtils.isEmpty(dbBatchPojo.getParamArrayList())) {
                        return;
                    }
                    DbUtils.executeBatch(dbBatchPojo);
                });
                // The rule cache for the model is cleared after the business model update so that
                // listRule reloads the rules with the filled-in values.
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
                QFilter qFilter = new QFilter("model", "=", modelIdLong)
                        .and(new QFilter("status", "=", "1"))
                        .and(new QFilter("ruletype", "!=", "1"));
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);
                for (RuleDto ruleDto : ruleDtoList) {
                    //region 检查规则左边的度量维成员不能带有集合类型的汇总方式
                    Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                    // Assumes every rule has at least one metric member on the left; a missing
                    // metric entry or an empty set throws here and the exception rolls back the
                    // whole fix.
                    Member leftMetricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), leftMemberNumberStringMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next());
                    // A left metric member with an aggregation type is only valid when the rule
                    // executes on leaf members, so such rules are recorded to be switched to LEAF.
                    if (leftMetricMember != null && leftMetricMember.hasAgg() && LeafFeature.LEAF != ruleDto.getNewLeafFeature()) {
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        ruleErrorDataPojo.setLeafFeature(LeafFeature.LEAF);
                    }
                    //endregion
                    //region 规则左边和右边的维度不一致
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    // Without a left account member there is no dataset to compare against, so the
                    // dimension check is skipped for this rule.
                    if (CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)) {
                        continue;
                    }
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberStringSet.iterator().next());
                    if (leftAccountMember == null) {
                        continue;
                    }
                    List<kd.epm.eb.common.model.Dimension> leftDimensionList = datasetServiceHelper.listDimensionByDatasetId(leftAccountMember.getDatasetId());
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());
                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()) {
                        Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                        if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                            continue;
                        }
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
                        if (accountMember == null) {
                            continue;
                        }
                        List<kd.epm.eb.common.model.Dimension> rightDimensionList = datasetServiceHelper.listDimensionByDatasetId(accountMember.getDatasetId());
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());
                        // The dimensions of the left dataset and of each right account's dataset
                        // are compared by number. For example, if the left has Entity, Account and
                        // Project and the right has Entity, Account and Currency, the intersection
                        // is Entity and Account, the left extra is Project and the right extra is
                        // Currency.
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
                        //左边跟右边交集比较，左边多右边少时，判断使用范围中是否有左边的，没有添加，有判断是否缺失的
                        //左边跟右边交集比较，右边多左边少时，给右边公式补充缺失维度的None成员
                        Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        if (CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)) {
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                            for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
                                // Dimensions the left side already names a member for need no
                                // filler.
                                if (CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))) {
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                // The filler is the dimension's None member, found by appending
                                // "None" to its short number; dimensions without one are skipped.
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }
                                FormulaCondition formulaCondition = new FormulaCondition();
                                leftFormulaConditionList.add(formulaCondition);
                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);
                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);
                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                // The filler member is added to the use scope with the ONLY range,
                                // meaning just that member.
                                memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                            }
                            if (CollectionUtils.isEmpty(leftFormulaConditionList)) {
                                // Continuing here skips the right side checks for this right entry
                                // too, even when the right side has extra dimensions.
                                continue;
                            }
                            // The existing use scope is read and the new conditions are appended
                            // to it. A later right entry for the same rule builds a fresh list
                            // from the stored use scope, so the merge keeps only the last one.
                            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>() {
                            });
                            RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                            ruleErrorDataPojoList.add(ruleErrorDataPojo);
                            ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                            ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                            formulaConditionList.addAll(leftFormulaConditionList);
                            ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                        }
                        // The right item is matched to this right entry by member key; without a
                        // match there is no formula member list to change.
                        RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(), item -> item.getMemberKey().equals(rightEntry.getKey()));
                        if (rightRuleRightItemDto == null) {
                            continue;
                        }
                        // The budget period member is taken out of a copy of the formula members;
                        // it is dropped from the saved list only when the rule also has an offset
                        // for this member key.
                        List<FormulaMemberDto> withoutBudgetPeriodFormulaMemberDtoList = rightRuleRightItemDto.getFormulaMemberList().stream().filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getDimNumber())).collect(Collectors.toList());
                        Integer integer = ruleDto.getOffsetMap().get(rightEntry.getKey());
                        Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        if (CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)) {
                            for (String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet) {
                                if (CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))) {
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }
                                rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member));
                            }
                        }
                        // True only when the right item has a budget period member and the rule
                        // has an offset for this member key.
                        boolean budgetPeriodBoolean = rightRuleRightItemDto.getFormulaMemberList().size() > withoutBudgetPeriodFormulaMemberDtoList.size() && integer != null;
                        if (budgetPeriodBoolean || CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
                            RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                            ruleErrorDataPojoList.add(ruleErrorDataPojo);
                            ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                            ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                            Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                            ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);
                            List<FormulaMemberDto> finalRightMoreFormulaMemberList;
                            if (budgetPeriodBoolean) {
                                finalRightMoreFormulaMemberList = new ArrayList<>(withoutBudgetPeriodFormulaMemberDtoList);
                            } else {
                                finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                            }
                            if (CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
                                finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                            }
                            // The saved list is keyed by member key, so each right entry is
                            // written to its own formula row.
                            formulaMemberListMap.put(rightEntry.getKey(), finalRightMoreFormulaMemberList);
                        }
                    }
                    //endregion
                }
                // Returning here still leaves the transaction to commit the business model updates
                // made above.
                if (CollectionUtils.isEmpty(ruleErrorDataPojoList)) {
                    return;
                }
                Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
                    // The first record seen for a rule id becomes the merge target; later records
                    // only overwrite its leaf feature and use scope, and add their formula member
                    // entries by member key.
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if (leafFeature != null) {
                        itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                    }
                    if (CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())) {
                        itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                    }
                    if (MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if (formulaMemberListMap == null) {
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                        } else {
                            itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                        }
                    }
                }
                DbBatchPojo executerangeDbBatchPojo = new DbBatchPojo();
                executerangeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                executerangeDbBatchPojo.setSqlString("update t_eb_bizruleset set fexecuterange=? where fid=?");
                executerangeDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                // One update per changed field is queued for each rule: execute range when a leaf
                // feature was set, use scope when conditions were added, and one fixed dimension
                // JSON row per member key.
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if (leafFeature != null) {
                        executerangeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(leafFeature.getNumber(), ruleIdLong));
                    }
                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    if (CollectionUtils.isNotEmpty(formulaConditionList)) {
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(JsonUtils.getJsonString(formulaConditionList), ruleIdLong));
                    }
                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if (MapUtils.isNotEmpty(formulaMemberListMap)) {
                        for (Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()) {
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()), ruleIdLong, formulaMemberListMapEntry.getKey()));
                        }
                    }
                }
                // All three batches run together inside the transaction, so they are committed or
                // rolled back with the business model update.
                DbUtils.executeBatch(executerangeDbBatchPojo, usescopeDbBatchPojo, bizruleformulaaccDbBatchPojo);
            } catch (Exception e) {
                log.error(e);
                tx.markRollback();
                throw e;
            }
        }
    }

}
