/*
 * Holds the inputs of a report submission: model, report ids, submitting entity and its view,
 * process type and ids, approval texts and extension values. Each field starts with a non-null
 * default except approveNote, which stays null until set. The ids start at 0L, the collections
 * start empty, and the type fields start at "report" and ProcessTypeEnum.REPORT. Getters hand back
 * the stored collections themselves, so callers can fill them in place. Setters replace them
 * outright, so passing null replaces the default as well.
 */
package kd.epm.eb.business.report.dto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.ProcessTypeEnum;

public class ReportSubmitRequest {

    private Long modelId = 0L;

    private Set<Long> rptIds = new HashSet<>(16);

    private Long submitEntityId = 0L;

    private Long submitEntityViewId = 0L;

    /**
     * submitType and processTypeEnum are set separately. Changing one does not update the other.
     */
    private String submitType = "report";

    private ProcessTypeEnum processTypeEnum = ProcessTypeEnum.REPORT;

    private Long processId = 0L;

    private Long taskListId = 0L;

    /**
     * Off by default, so the metric not-null check only runs when a caller turns it on.
     */
    private boolean needCheckMetricNotNull = false;

    /**
     * Long keys map to free text. A report without an entry simply has no value here.
     */
    private Map<Long, String> rptApproveDescMap = new HashMap<>(16);

    private String approveNote;

    /**
     * Open String-keyed values for anything the fixed fields do not cover.
     */
    private Map<String, Object> extendParamMap = new HashMap<>(16);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Set<Long> getRptIds() {
        return rptIds;
    }

    public void setRptIds(Set<Long> rptIds) {
        this.rptIds = rptIds;
    }

    public Long getSubmitEntityId() {
        return submitEntityId;
    }

    public void setSubmitEntityId(Long submitEntityId) {
        this.submitEntityId = submitEntityId;
    }

    public Long getSubmitEntityViewId() {
        return submitEntityViewId;
    }

    public void setSubmitEntityViewId(Long submitEntityViewId) {
        this.submitEntityViewId = submitEntityViewId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }

    public String getSubmitType() {
        return submitType;
    }

    public void setSubmitType(String submitType) {
        this.submitType = submitType;
    }

    public Map<Long, String> getRptApproveDescMap() {
        return rptApproveDescMap;
    }

    public void setRptApproveDescMap(Map<Long, String> rptApproveDescMap) {
        this.rptApproveDescMap = rptApproveDescMap;
    }

    public Map<String, Object> getExtendParamMap() {
        return extendParamMap;
    }

    public void setExtendParamMap(Map<String, Object> extendParamMap) {
        this.extendParamMap = extendParamMap;
    }

    public boolean isNeedCheckMetricNotNull() {
        return needCheckMetricNotNull;
    }

    public void setNeedCheckMetricNotNull(boolean needCheckMetricNotNull) {
        this.needCheckMetricNotNull = needCheckMetricNotNull;
    }

    public String getApproveNote() {
        return approveNote;
    }

    public void setApproveNote(String approveNote) {
        this.approveNote = approveNote;
    }
}
