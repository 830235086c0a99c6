package kd.epm.eb.formplugin.rulemanage.utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RuleUtils {

    private static final Log log = LogFactory.getLog(RuleUtils.class);

    /**
     * 区域补None
     */
    public static void addDimensionNone(Long modelIdLong) {
        // The model cache is dropped and rebuilt so that the dimension and member lookups below
        // see the current model and not stale entries.
        ModelCacheContext.removeModel(modelIdLong);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();
        // All rule updates run in one transaction. Any exception is logged, the transaction is
        // marked for rollback and the exception is rethrown as IllegalArgumentException, so a
        // partial batch never commits.
        try (TXHandle tx = TX.required()) {
            try {
                // 删除缓存中对应模型的规则缓存
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
                // The same filter is used by checkRuleEnlarge: rules in this model with status "1"
                // and ruletype other than "1".
                QFilter qFilter = new QFilter("model", "=", modelIdLong).and(new QFilter("status", "=", "1")).and(new QFilter("ruletype", "!=", "1"));
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);
                for (RuleDto ruleDto : ruleDtoList) {
                    /*
                     *  左边维度
                     */
                    Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    // A rule with no left account member has no dataset to compare against, so it
                    // is skipped.
                    if (CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)) {
                        continue;
                    }
                    // Only the first left account member is used to pick the dataset. This assumes
                    // all account members of one rule belong to one dataset.
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberStringSet.iterator().next());
                    if (leftAccountMember == null) {
                        continue;
                    }
                    List<kd.epm.eb.common.model.Dimension> leftDimensionList = datasetServiceHelper.listDimensionByDatasetId(leftAccountMember.getDatasetId());
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                    /*
                     *  右边维度
                     */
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
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                        /*
                         *  比较
                         */
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
                        Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        // 左边维度大于右边维度
                        if (CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)) {
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                            for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
                                // A dimension the rule already selects on the left is left alone.
                                // Only left-only dimensions with no selected members get the None
                                // member.
                                if (CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))) {
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                // The None member is found by the dimension's short number plus
                                // "None". A dimension that has no such member is skipped instead
                                // of failing.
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
                                // Range ONLY restricts the condition to the None member itself and
                                // excludes its descendants.
                                memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                            }
                            if (CollectionUtils.isEmpty(leftFormulaConditionList)) {
                                continue;
                            }
                            // The stored use scope is re-read for every right-hand entry that
                            // shows missing left dimensions. Each entry therefore holds the full
                            // scope plus the None conditions and does not depend on other entries.
                            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>() {
                            });
                            RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                            ruleErrorDataPojoList.add(ruleErrorDataPojo);
                            ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                            ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                            formulaConditionList.addAll(leftFormulaConditionList);
                            ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                        }
                        // 右边有独占、非独占维度不存在则补None
                        RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(), item -> item.getMemberKey().equals(rightEntry.getKey()));
                        if (rightRuleRightItemDto == null) {
                            continue;
                        }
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
                        if (CollectionUtils.isEmpty(rightMoreFormulaMemberList)) {
                            continue;
                        }
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);
                        // The item's existing formula members are copied first and the None
                        // members are appended after them. The stored list keeps its original
                        // order and grows at the end.
                        List<FormulaMemberDto> finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        if (CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
                            finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        }
                        formulaMemberListMap.put(rightEntry.getKey(), finalRightMoreFormulaMemberList);
                    }
                } // end 循环规则
                // When no rule needs changes, the method returns before any SQL is run.
                if (CollectionUtils.isEmpty(ruleErrorDataPojoList)) {
                    return;
                }
                /*
                 *
                 *  规则变更
                 *
                 */
                Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
                    // One rule can give several entries, one for the left side and one per
                    // right-hand member key. The entries are merged by rule id into the first
                    // entry seen, and that entry's insertion order is kept.
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if (leafFeature != null) {
                        itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                    }
                    if (CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())) {
                        // A later non-empty use scope replaces the earlier one. Each left-side
                        // entry was built from the full stored use scope plus its additions, so
                        // the last one wins.
                        itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                    }
                    if (MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if (formulaMemberListMap == null) {
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                            // The first right-hand map is adopted as it is, not copied. Entries
                            // merged after it write into that same map object.
                            continue;
                        }
                        // Right-hand maps are keyed by member key, so merging the maps keeps one
                        // list per key. A later entry for the same key replaces the earlier one.
                        itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                    }
                }
                // 批量 sql 1: 更新适用范围
                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                // 批量 sql 2: 更新右边独占非独占
                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                // Only rules whose use scope or right-hand item lists changed reach here. Each one
                // adds one row per batch it touches, so a rule can feed both the use-scope update
                // and several right-hand item updates.
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();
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
                // Both batches are handed over in one call inside the surrounding transaction. The
                // use-scope batch is listed first.
                DbUtils.executeBatch(usescopeDbBatchPojo, bizruleformulaaccDbBatchPojo);
            } catch (Exception e) {
                log.error(e);
                tx.markRollback();
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * 检查规则数据放大
     */
    public static void checkRuleEnlarge(IFormView formView, Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId).and(new QFilter("status", "=", "1")).and(new QFilter("ruletype", "!=", "1"));
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);
        if (CollectionUtils.isEmpty(ruleDtoList)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long, List<String>> datasetPartErrorMsgMap = new HashMap<>();
        for (RuleDto ruleDto : ruleDtoList) {
            // Any parse failure stops the whole check after one error notification. Rules after it
            // are not examined, and no summary is shown.
            IExpress expr;
            try {
                String formulaString = ruleDto.getFormulaString();
                Parse2RPN parse2RPN = new Parse2RPN(formulaString);
                parse2RPN.parse();
                expr = parse2RPN.getExpr();
            } catch (Exception e) {
                formView.showErrorNotification("parse rule [" + ruleDto.getNumber() + "] error,please check the rule.");
                return;
            }
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
            // Unlike getRuleEnlargePojo, this does not check for an empty left account set. A rule
            // without a left account member ends in an exception here.
            String next = leftAccountMembers.iterator().next();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), next);
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
            Set<String> dimNumbers = dimensionMap.keySet();
            RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
            // The formula is cast to a binary expression, and only its right side is evaluated.
            // The evaluator returns the dataset dimensions that the right side does not pin down,
            // which are the dimensions that enlarge the data.
            Set<String> notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge(evaluator);
            if (CollectionUtils.isNotEmpty(notDims)) {
                // The enlargement factor is the product of the member counts of each enlarging
                // dimension. BigInteger keeps large products from overflowing. For example, 3
                // selected left members times a dimension with 120 detail members gives 360.
                BigInteger sum = BigInteger.ONE;
                for (String notDim : notDims) {
                    Set<String> selectMembers = leftMembers.get(notDim);
                    // When a dimension has no left selection, the factor comes from its detail
                    // member count through getDetailRange. When the left side selects members,
                    // their count is used instead.
                    if (selectMembers == null) {
                        // 取维度成员数量
                        int detailRange = getDetailRange(modelCache, viewMap, notDim);
                        sum = sum.multiply(BigInteger.valueOf(detailRange));
                        continue;
                    }
                    sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
                }
                Set<String> notDimNames = notDims.stream().map(dim -> modelCache.getDimension(dim).getName()).collect(Collectors.toSet());
                // Messages are grouped by the rule's dataset id, so the alert can list them under
                // one heading per dataset.
                List<String> errorMessageStringList = datasetPartErrorMsgMap.computeIfAbsent(ruleDto.getDataSetId(), v -> new LinkedList<>());
                errorMessageStringList.add(ResManager.loadResFormat("%1规则数据放大，放大维度为：%2,放大倍数为:%3", "RuleErrorInfo_27", "epm-eb-formplugin", ruleDto.getNumber(), notDimNames, sum));
            }
        }

        // When no rule enlarges data, a success notification is shown in place of the alert.
        if (MapUtils.isEmpty(datasetPartErrorMsgMap)) {
            formView.showSuccessNotification(ResManager.loadResFormat("不存在数据放大的规则", "RuleErrorInfo_28", "epm-eb-formplugin"));
            return;
        }
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        List<String> errorMessageStringList = Lists.newLinkedList();
        for (Map.Entry<Long, List<String>> entry : datasetPartErrorMsgMap.entrySet()) {
            Long datasetId = entry.getKey();
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
            errorMessageStringList.add(ResManager.loadResFormat("数据集[%1]的放大规则如下", "RuleErrorInfo_34", "epm-eb-formplugin", dataSet.getName()));
            List<String> errMsg = entry.getValue();
            errorMessageStringList.addAll(errMsg);
            // A blank line separates the message groups of different datasets.
            errorMessageStringList.add(" ");
        }
        dynamicAlertPojo.setMessageString(String.join("\n", errorMessageStringList));
        dynamicAlertPojo.setOperationTypeString("know");
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
    }

    /**
     * 获取规则数据对象列表
     *
     * @param ruleDtoList 规则数据列表
     * @return 规则数据对象列表
     */
    public static List<RuleEnlargePojo> getRuleEnlargePojoList(List<RuleDto> ruleDtoList) {
        // Rules that have no left account member or no enlarging dimension give null and are
        // dropped. The result holds only enlarging rules, in input order.
        return ruleDtoList.stream().map(item -> getRuleEnlargePojo(item)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 获取规则数据对象
     *
     * @param ruleDto 规则数据
     * @return 规则数据对象
     */
    public static RuleEnlargePojo getRuleEnlargePojo(RuleDto ruleDto) {
        // This repeats the enlargement calculation of checkRuleEnlarge but returns the result
        // instead of showing it. Parse errors are thrown here instead of being reported to a view.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleDto.getModelId());
        String formulaString = ruleDto.getFormulaString();
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isEmpty(leftAccountMembers)) {
            return null;
        }
        String next = leftAccountMembers.iterator().next();
        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), next);
        // A left account number missing from the cache gives a null member, and the dataset lookup
        // then fails. Only an empty account set is guarded.
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
        Set<String> dimNumbers = dimensionMap.keySet();
        RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
        Set<String> notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge(evaluator);
        if (CollectionUtils.isEmpty(notDims)) {
            return null;
        }
        BigInteger sum = BigInteger.ONE;
        for (String notDim : notDims) {
            Set<String> selectMembers = leftMembers.get(notDim);
            if (selectMembers == null) {
                // 取维度成员数量
                int detailRange = getDetailRange(modelCache, viewMap, notDim);
                sum = sum.multiply(BigInteger.valueOf(detailRange));
                continue;
            }
            sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
        }
        Set<String> notDimNames = notDims.stream().map(dim -> modelCache.getDimension(dim).getName()).collect(Collectors.toSet());
        RuleEnlargePojo ruleEnlargePojo = new RuleEnlargePojo();
        ruleEnlargePojo.setRuleIdLong(ruleDto.getId());
        ruleEnlargePojo.setRuleNumberString(ruleDto.getNumber());
        // The factor is 1 only if every enlarging dimension contributes 1. An empty dimension set
        // has already returned null above.
        ruleEnlargePojo.setMagnificationTimesBigInteger(sum);
        // The field named for dimension numbers receives dimension names, the same values shown in
        // the alert text.
        ruleEnlargePojo.setDimensionNumberStringSet(notDimNames);
        return ruleEnlargePojo;
    }
}
