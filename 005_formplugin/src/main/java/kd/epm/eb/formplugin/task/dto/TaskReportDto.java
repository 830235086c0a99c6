/*
 * Carries one row of a task execution list as a plain serializable bean: task, organisation,
 * template, report process, submission and approval fields. Each field has a getter and setter
 * with no logic of its own. Id fields are boxed Long and read null until set. The two counts are
 * primitive int and read 0 until set, so only for ids can a caller tell "not set" from a real
 * value. Task dates and the modify date are java.util.Date, but the submit date is held as already
 * formatted text.
 */
package kd.epm.eb.formplugin.task.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 任务执行列表的一行：任务（任务包、类型、起止日期）、组织、模板、报表实例及其状态、提交与审批信息、执行人和可执行/已完成数量。
 */
public class TaskReportDto implements Serializable {

    /**
     * Fixed version id, so serialized rows stay readable across compatible changes to the class;
     * change it only when the field layout stops being compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an absent task reads as null rather than 0; the same holds for every Long id field
     * below.
     */
    private Long taskId;

    private String taskName;

    private Long taskPackageId;

    private String taskPackageName;

    private String taskType;

    private String taskState;

    /**
     * The bean keeps this apart from reportProcessId and does not relate the two; each is set and
     * read on its own.
     */
    private Long taskProcessId;

    private Date startDate;

    /**
     * No check that startDate precedes endDate; the bean stores whatever pair the caller sets.
     */
    private Date endDate;

    private Long orgId;

    private String orgName;

    /**
     * Only display names are held for period, data type and version; unlike the organisation and
     * the template, no id comes with them.
     */
    private String periodName;

    private String dataTypeName;

    private String versionName;

    private Long templateId;

    private String templateName;

    private String templateNumber;

    private String templateType;

    /**
     * Primitive, so it defaults to 0 and can never be null.
     */
    private int executableCount;

    /**
     * Nothing keeps this at or below executableCount: for example, 3 executable and 5 completed is
     * stored exactly as given.
     */
    private int completedCount;

    private Long reportProcessId;

    /**
     * Held as text rather than a Date, so any formatting happens before it is set, and it can't be
     * compared as a date through this bean.
     */
    private String submitDate;

    private String submitUserName;

    private String submitEntityName;

    private String approveBillNo;

    private String approveDesc;

    private String executorName;

    /**
     * The last change time is kept as a Date, unlike submitDate.
     */
    private Date modifyDate;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public Long getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(Long taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public String getTaskPackageName() {
        return taskPackageName;
    }

    public void setTaskPackageName(String taskPackageName) {
        this.taskPackageName = taskPackageName;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskState() {
        return taskState;
    }

    public void setTaskState(String taskState) {
        this.taskState = taskState;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public void setDataTypeName(String dataTypeName) {
        this.dataTypeName = dataTypeName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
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

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public int getExecutableCount() {
        return executableCount;
    }

    /**
     * Accepts any int, including negatives; no range is enforced.
     */
    public void setExecutableCount(int executableCount) {
        this.executableCount = executableCount;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    /**
     * Takes the string as given, with no parsing or validation.
     */
    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }

    public String getSubmitUserName() {
        return submitUserName;
    }

    public void setSubmitUserName(String submitUserName) {
        this.submitUserName = submitUserName;
    }

    public String getSubmitEntityName() {
        return submitEntityName;
    }

    public void setSubmitEntityName(String submitEntityName) {
        this.submitEntityName = submitEntityName;
    }

    public String getApproveBillNo() {
        return approveBillNo;
    }

    public void setApproveBillNo(String approveBillNo) {
        this.approveBillNo = approveBillNo;
    }

    public String getApproveDesc() {
        return approveDesc;
    }

    public void setApproveDesc(String approveDesc) {
        this.approveDesc = approveDesc;
    }

    public String getExecutorName() {
        return executorName;
    }

    public void setExecutorName(String executorName) {
        this.executorName = executorName;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    /**
     * Stores the caller's Date reference without copying it, so later changes to that Date object
     * show through this bean.
     */
    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
