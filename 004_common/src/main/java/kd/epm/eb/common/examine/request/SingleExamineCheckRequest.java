/*
 * Carries the input for checking one report. It holds the model and executor IDs, the trigger
 * event, the process type and a single ReportCheckRange. It also holds variable values as a
 * two-level string map, the same shape MultiExamineCheckRequest uses. Every field starts null and
 * is set only by its setter, and getters hand back the stored references unchanged.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;

public class SingleExamineCheckRequest implements Serializable {
    //模型id
    private Long modelId;

    //执行人
    private Long executorId;

    //触发时机
    private TriggerEventEnum triggerEvent;

    /**
     * Not part of toString, so it is absent from any logged form of the request.
     */
    private ProcessTypeEnum processTypeEnum;

    private ReportCheckRange reportCheckRange; // 报表校验维度范围

    /**
     * Stored as given; there are no checks on keys or values.
     */
    private Map<String, Map<String,String>> varValues;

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

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public ReportCheckRange getReportCheckRange() {
        return reportCheckRange;
    }

    public void setReportCheckRange(ReportCheckRange reportCheckRange) {
        this.reportCheckRange = reportCheckRange;
    }

    public void setVarValues(final Map<String, Map<String,String>> varValues) {
        this.varValues = varValues;
    }

    public Map<String,Map<String,String>> getVarValues() {
        return this.varValues;
    }

    @Override
    public String toString() {
        // Leaves out the trigger event, process type and variable values; the range prints through
        // ReportCheckRange.toString.
        return "SingleExamineCheckRequest{" +
                "modelId=" + modelId +
                ", executorId=" + executorId +
                ", reportCheckRange=" + reportCheckRange +
                '}';
    }
}
