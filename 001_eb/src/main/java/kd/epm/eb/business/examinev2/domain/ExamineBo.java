/*
 * Builds a runnable form of one check in its constructor. It parses the formula and walks it to
 * collect the items and the members referenced per dataset. It then finds, for each item, the
 * dimensions of that item's dataset, and the union of dimension numbers over the check's main
 * dataset and all item datasets. Scopes start as copies of the check's own scopes and then gain
 * members resolved from variable conditions. After construction the getters hand out the internal
 * collections themselves.
 */
package kd.epm.eb.business.examinev2.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.examinev2.FillEnvironment;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.common.var.ReportVarUtil;

/**
 * A check ready to run: its parsed formula, the items (member operands) of the formula with the
 * members they pin, the members the formula refers to per dataset, and its scope with the
 * variable dimensions resolved by the given variable values.
 */
public class ExamineBo {

    private ExamineDto examineDto;

    private IExpress expr;

    private List<ExamineItem> examineItemList = new ArrayList<>(16);

    /**
     * Keyed by member key. A repeated key keeps the last item here, while examineItemList keeps
     * all of them.
     */
    private Map<String, ExamineItem> examineItemMap = new LinkedHashMap<>(16);

    /**
     * Filled by ExamineUtils.fillExprRefMembers, keyed by dataset id.
     */
    private Map<Long, Map<String, Set<String>>> exprRefMembers = new LinkedHashMap<>(4);

    /**
     * Dimension number to member numbers, holding both fixed and variable-resolved scope members.
     */
    private Map<String, Set<String>> scopes = new HashMap<>(16);

    private Set<String> usedDimNumbers = new LinkedHashSet<>(16);

    /**
     * An item with no dataset maps to an empty set.
     */
    private Map<String, Set<String>> memberKeyUsedDimMap = new HashMap<>(16);

    public ExamineBo() {
    }

    /**
     * busModelId may be null; variable scopes are then resolved with no view.
     */
    public ExamineBo(ExamineDto examineDto, Long busModelId, Map<String, Map<String, String>> varValues) {
        this.examineDto = examineDto;
        // The model cache comes from the check's own model, not from the business model passed in.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(examineDto.getModelId());
        this.expr = ExamineUtils.parse(examineDto.getFormulaStr());
        // The environment starts at the formula root, with the check's main dataset.
        FillEnvironment fillEnvironment = new FillEnvironment(examineDto, examineDto.getDatasetId(), modelCache, varValues);
        // Fills exprRefMembers and examineItemList in place; the loops below read the filled list.
        ExamineUtils.fillExprRefMembers(expr, exprRefMembers, examineItemList, fillEnvironment);

        // The main dataset goes first, and a dataset shared by several items is counted once.
        Set<Long> datasetIds = new LinkedHashSet<>(4);
        if (examineDto.getDatasetId() != null) {
            datasetIds.add(examineDto.getDatasetId());
        }
        for (ExamineItem examineItem : examineItemList) {
            examineItemMap.put(examineItem.getMemberKey(), examineItem);
            if (examineItem.getDatasetId() == null) {
                // The item is still registered in examineItemMap but adds no dataset.
                memberKeyUsedDimMap.put(examineItem.getMemberKey(), Collections.emptySet());
                continue;
            }
            datasetIds.add(examineItem.getDatasetId());
            Map<String, Dimension> itemDimensions = modelCache.getDimensionMap(examineItem.getDatasetId());
            // A copy of the key set is stored; a dataset with no dimension map gets an empty set.
            memberKeyUsedDimMap.put(examineItem.getMemberKey(),
                    itemDimensions == null ? Collections.emptySet() : new LinkedHashSet<>(itemDimensions.keySet()));
        }
        // With main dataset dimensions {Entity, Period, Account} and item dimensions {Entity,
        // Metric}, the union is {Entity, Period, Account, Metric}.
        for (Long datasetId : datasetIds) {
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
            if (dimensionMap != null) {
                usedDimNumbers.addAll(dimensionMap.keySet());
            }
        }

        Map<String, Set<String>> examineScopes = examineDto.getScopes();
        if (examineScopes != null) {
            // Each member set is copied, so adding resolved members later leaves the check's own
            // sets unchanged.
            examineScopes.forEach((dimNumber, members) -> scopes.put(dimNumber, new LinkedHashSet<>(members)));
        }
        // Runs after the copy so variable members are added on top of the fixed scopes.
        appendVarScopes(modelCache, busModelId, varValues);
    }

    /**
     * Scope conditions on variables are read with the variable's value and added to the scope.
     */
    private void appendVarScopes(IModelCacheHelper modelCache, Long busModelId, Map<String, Map<String, String>> varValues) {
        Map<String, List<MemberCondition>> varConditions = examineDto.getVarConditions();
        if (varConditions == null || varConditions.isEmpty()) {
            return;
        }
        Long modelId = examineDto.getModelId();
        // With no business model the map is empty, so every view lookup below gives null.
        Map<String, Long> viewMap = busModelId == null ? Collections.emptyMap() : modelCache.getViewsByBusModel(busModelId);
        // Member property cache for the check's model, passed to the range analysis.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        for (Map.Entry<String, List<MemberCondition>> entry : varConditions.entrySet()) {
            String dimNumber = entry.getKey();
            // One real condition for each variable condition, in the same order.
            List<MemberCondition> realConditions = new ArrayList<>(entry.getValue().size());
            for (MemberCondition condition : entry.getValue()) {
                // Built for each condition and handed to transVarNumToRealNum; it names the check,
                // the dimension and the variable.
                String msg = ResManager.loadResFormat("勾稽关系[%1]使用到的%2维度变量%3没有设置值，请在方案中设置。",
                        "ReportVarUtil_0", "epm-eb-spread", examineDto.getNumber(), dimNumber, condition.getNumber());
                // The variable number is replaced by the value found for it in varValues.
                String realNumber = ReportVarUtil.transVarNumToRealNum(modelId, dimNumber, condition.getNumber(), varValues, msg);
                // The copy keeps id, name, relation, range, range level and long number; only the
                // number changes.
                MemberCondition realCondition = new MemberCondition(realNumber, condition.getName(), condition.getRelation(), condition.getRange());
                realCondition.setId(condition.getId());
                realCondition.setRangeLevel(condition.getRangeLevel());
                realCondition.setLongnumber(condition.getLongnumber());
                realConditions.add(realCondition);
            }
            // Resolves the real conditions to member numbers through the dimension's view for the
            // business model.
            Set<String> members = AnalyzeRangeUtils.analyzeMemberConditionToMember2(dimNumber, viewMap.get(dimNumber),
                    realConditions, modelCache, memberPropCache, null, false);
            // A null or empty result leaves the scope as it was. Otherwise the members join any
            // fixed ones: fixed {A} plus resolved {B, C} gives {A, B, C}.
            if (members != null && !members.isEmpty()) {
                scopes.computeIfAbsent(dimNumber, v -> new LinkedHashSet<>(members.size())).addAll(members);
            }
        }
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    /**
     * The dimensions of the datasets the formula reads from.
     */
    public Set<String> getUsedDimNumbers() {
        return usedDimNumbers;
    }

    public Map<String, Set<String>> getScopes() {
        return scopes;
    }

    public List<ExamineItem> getExamineItemList() {
        return examineItemList;
    }

    public Map<Long, Map<String, Set<String>>> getExprRefMembers() {
        return exprRefMembers;
    }

    public IExpress getExpr() {
        return expr;
    }

    /**
     * Per item, the dimensions of the dataset it reads from.
     */
    public Map<String, Set<String>> getMemberKeyUsedDimMap() {
        return memberKeyUsedDimMap;
    }

    public Map<String, ExamineItem> getExamineItemMap() {
        return examineItemMap;
    }
}
