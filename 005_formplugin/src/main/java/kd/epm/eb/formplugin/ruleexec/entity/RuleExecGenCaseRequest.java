/*
 * Carries the inputs for generating a rule case: model, business model and data set ids,
 * per-dimension member ranges and an optional case id. It implements Serializable, so serialising
 * it succeeds only if the ranges map and its MemberCondition values are serialisable too.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.formula.MemberCondition;

public class RuleExecGenCaseRequest implements Serializable {
    private Long modelId;
    private Long bizModelId;
    private Long dataSetId;
    private Map<String, List<MemberCondition>> ranges;
    private Long caseId;

    /**
     * Leaves every field null; callers fill them through the setters.
     */
    public RuleExecGenCaseRequest() {
    }

    /**
     * Ranges and caseId stay null until set separately.
     */
    public RuleExecGenCaseRequest(Long modelId, Long bizModelId, Long dataSetId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dataSetId = dataSetId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public void setRanges(Map<String, List<MemberCondition>> ranges) {
        this.ranges = ranges;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public Map<String, List<MemberCondition>> getRanges() {
        return ranges;
    }

    public void setCaseId(Long caseId) {
        this.caseId = caseId;
    }

    public Long getCaseId() {
        return caseId;
    }

}
