/*
 * Identifies one report for the Excel client. It holds the model, the organization (id, number and
 * view), the parent, the process, the task process, the template, and the report and process
 * types. It is a serializable bean without logic, and ExcelOpenReportParams and ExcelReportList
 * each wrap one.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.io.Serializable;

/**
 * Excel 插件打开/提交的一张报表的基本信息：体系、组织（视图、编码）、模板、报表实例、任务（方案）实例和类型。
 */
public class ExcelReportBaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All ids are boxed Long, so an unset id is null rather than 0, and callers must check for
     * null before unboxing.
     */
    private Long modelId;

    private Long orgId;

    /**
     * The number is set separately from orgId, and nothing here keeps the two consistent.
     */
    private String orgNumber;

    private Long orgViewId;

    private Long parentId;

    private Long processId;

    /**
     * The process type and report type are plain strings, and no set of allowed values is enforced
     * here.
     */
    private String processType;

    private String reportType;

    private Long taskProcessId;

    private Long templateId;

    /**
     * The name is stored as given next to templateId and is not looked up from it.
     */
    private String templateName;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
