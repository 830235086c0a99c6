/*
 * Loads a rule case record and resolves its selected rules into executable rows. Scalar fields are
 * copied from the record, and each row of the "selectruleentity" collection is matched to a
 * RuleDto. The lookup uses the business model's local rule cache first, and a direct query to the
 * rule service only when the case status is NONE. Matched rules become RuleRow objects carrying
 * the member ranges parsed from that row's JSON.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleCase {
    private Long id;
    private Long modelId;
    private Long bizModelId;
    private Long dataSetId;
    private String caseNumber;
    private String caseName;
    /**
     * Mapped from the record's "updatestatus" code; it decides whether uncached rules may be
     * fetched from the rule service.
     */
    private CaseUpdateStatusEnum status;
    /**
     * Set by of to a non-null list that may be empty; holds only rules that could be resolved, in
     * entry order.
     */
    private List<RuleRow> rowList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }


    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    public String getCaseName() {
        return caseName;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public CaseUpdateStatusEnum getStatus() {
        return status;
    }

    public void setStatus(CaseUpdateStatusEnum status) {
        this.status = status;
    }

    public List<RuleRow> getRowList() {
        return rowList;
    }

    public void setRowList(List<RuleRow> rowList) {
        this.rowList = rowList;
    }

    /**
     * Unresolvable rule entries are skipped silently, so the row count can be lower than the entry
     * count.
     */
    public static RuleCase of(DynamicObject doj) {
        RuleCase ruleCase = new RuleCase();
        ruleCase.setId(doj.getLong("id"));
        ruleCase.setModelId(doj.getLong("model.id"));
        ruleCase.setBizModelId(doj.getLong("bizmodel.id"));
        ruleCase.setDataSetId(doj.getLong("dataset.id"));
        ruleCase.setCaseNumber(doj.getString("number"));
        ruleCase.setCaseName(doj.getString("name"));
        ruleCase.setStatus(CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")));

        LinkedList<RuleRow> rowList = new LinkedList<>();
        DynamicObjectCollection dojColl = doj.getDynamicObjectCollection("selectruleentity");
        if (!dojColl.isEmpty()) {
            // The cache is read only when there is at least one entry, keyed by the business model
            // id.
            RuleCacheContext ruleCacheContext = RuleCacheService.getInstance().listRuleFromLocalCache(ruleCase.getBizModelId());
            List<RuleDto> ruleDtoList = ruleCacheContext.getRuleDtoList();
            // Collectors.toMap throws IllegalStateException if two cached rules share an id.
            Map<Long, RuleDto> ruleDtoMap = ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, v -> v));

            for (DynamicObject childDoj : dojColl) {
                long ruleId = childDoj.getLong("rulename.id");
                RuleDto ruleDto = ruleDtoMap.get(ruleId);
                // Example: rule 42 missing from the cache is queried directly when status is NONE;
                // with any other status it is dropped.
                if (ruleDto == null && CaseUpdateStatusEnum.NONE == ruleCase.getStatus()) {
                    // Not in the local cache: look the rule up through the rule service
                    List<RuleDto> list = RuleService.getInstance().listRule(ruleCase.getBizModelId(), null, Collections.singletonList(ruleId));
                    if (list.size() > 0) {
                        ruleDto = list.get(0);
                    }
                }
                // Rules found neither in the cache nor through the service produce no row.
                if (ruleDto == null) {
                    continue;
                }
                RuleRow row = new RuleRow(ruleDto);
                // An empty map is the default, so a row whose "rangejson" is blank still gets a
                // non-null exec range.
                Map<String, List<MemberCondition>> memberListMap = new HashMap<>();
                String rangeJson = childDoj.getString("rangejson");
                if (StringUtils.isNotEmpty(rangeJson)) {
                    memberListMap = JsonUtils.readValue(
                            rangeJson, new TypeReference<Map<String, List<MemberCondition>>>() {});
                }
                row.setExecRange(memberListMap);
                rowList.add(row);
            }
        }

        ruleCase.setRowList(rowList);
        return ruleCase;
    }
}
