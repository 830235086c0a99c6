/*
 * Carries the input for checking several reports in one call. It holds the model and executor IDs,
 * the trigger event and the process type. It also holds a list of per-report check ranges,
 * two-level string maps of variable values, and sets of ExamineDto grouped under Long keys. Every
 * field starts null and changes only through its setter. Getters return the stored references, so
 * a caller that edits a returned list or map edits the request.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;

public class MultiExamineCheckRequest {
    //模型id
    private Long modelId;

    //执行人
    private Long executorId;

    //触发时机
    private TriggerEventEnum triggerEvent;

    /**
     * 每个范围下面都有对应的每张报表
     */
    private List<ReportCheckRange> reportCheckRangeList;

    /**
     * Outer and inner keys are both strings; the request does not check or copy the map it is
     * given.
     */
    private Map<String, Map<String,String>> varValues;

    /**
     * Keyed by a Long; each value is a set, so ExamineDto equality decides which duplicates
     * collapse.
     */
    private Map<Long, Set<ExamineDto>> templateMetricNullChcekExamineMap;

    private ProcessTypeEnum processTypeEnum;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public TriggerEventEnum getTriggerEvent() {
        return triggerEvent;
    }

    public void setTriggerEvent(TriggerEventEnum triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public List<ReportCheckRange> getReportCheckRangeList() {
        return reportCheckRangeList;
    }

    public void setReportCheckRangeList(List<ReportCheckRange> reportCheckRangeList) {
        this.reportCheckRangeList = reportCheckRangeList;
    }

    public void setVarValues(final Map<String, Map<String,String>> varValues) {
        this.varValues = varValues;
    }

    public Map<String,Map<String,String>> getVarValues() {
        return this.varValues;
    }

    public Map<Long, Set<ExamineDto>> getTemplateMetricNullChcekExamineMap() {
        return templateMetricNullChcekExamineMap;
    }

    public void setTemplateMetricNullChcekExamineMap(Map<Long, Set<ExamineDto>> templateMetricNullChcekExamineMap) {
        this.templateMetricNullChcekExamineMap = templateMetricNullChcekExamineMap;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    @Override
    public String toString() {
        // Omits the trigger event, process type, variable values and the ExamineDto map. Each
        // ReportCheckRange in the list prints through its own toString, which in turn prints every
        // CheckRange.
        return "MultiExamineCheckRequest{" +
                "modelId=" + modelId +
                ", executorId=" + executorId +
                ", reportCheckRangeList=" + reportCheckRangeList +
                '}';
    }
}
