/*
 * Builds one rule execution log record and saves it as an "eb_ruleexeccaselog" object. Fields
 * start with placeholder defaults: single-space strings, zero ids, progress "0%", QUEUE status,
 * report_exec type and order 1. Callers set what they know and then call create, which writes
 * every field plus the request's trace id and current user, and returns the generated id.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.TaskLogTypeEnum;

public class RuleExecLog {
    /**
     * Stays 0 until create runs; create then overwrites it with the saved object's id.
     */
    private Long id = 0L;
    private String caseName = " ";
    private String template = " ";
    private String execEntity = " ";
    private Long modelId = 0L;
    private Long reportProcessId = 0L;
    private Long queueId = 0L;
    private String message = " ";
    private TaskLogTypeEnum taskLogTypeEnum = TaskLogTypeEnum.report_exec;
    private String progress = "0%";
    /**
     * Stored in the record as its code, not as the enum name.
     */
    private ReportRuleExecStatusEnum reportRuleExecStatusEnum = ReportRuleExecStatusEnum.QUEUE;
    private Integer order = 1;

    /**
     * Each call saves a freshly built object, so calling it twice saves twice and id keeps the
     * last result.
     */
    public Long create() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeccaselog");
        // Trace id and executor come from the current request context, not from fields, so they
        // reflect the thread that calls create.
        dy.set("traceid", RequestContext.getOrCreate().getTraceId());
        dy.set("case", caseName);
        dy.set("template", template);
        dy.set("execEntity", execEntity);
        dy.set("model", modelId);
        dy.set("reportProcess", reportProcessId);
        dy.set("queueid", queueId);
        dy.set("message", message);
        // Both enums are persisted by code, so a changed code would no longer match older records.
        dy.set("type", taskLogTypeEnum.getCode());
        dy.set("status", reportRuleExecStatusEnum.getCode());
        dy.set("progress", progress);
        dy.set("order", order);
        dy.set("executor", RequestContext.getOrCreate().getCurrUserId());

        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dy});
        // The id is read back from the first saved object because the new object carries none
        // before saving.
        long id = ((DynamicObject) save[0]).getLong("id");
        this.id = id;
        return id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCaseName() {
        return caseName;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getExecEntity() {
        return execEntity;
    }

    public void setExecEntity(String execEntity) {
        this.execEntity = execEntity;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getQueueId() {
        return queueId;
    }

    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public TaskLogTypeEnum getTaskLogTypeEnum() {
        return taskLogTypeEnum;
    }

    public void setTaskLogTypeEnum(TaskLogTypeEnum taskLogTypeEnum) {
        this.taskLogTypeEnum = taskLogTypeEnum;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public ReportRuleExecStatusEnum getReportRuleExecStatusEnum() {
        return reportRuleExecStatusEnum;
    }

    public void setReportRuleExecStatusEnum(ReportRuleExecStatusEnum reportRuleExecStatusEnum) {
        this.reportRuleExecStatusEnum = reportRuleExecStatusEnum;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
}
