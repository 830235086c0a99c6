package kd.epm.eb.formplugin.task.dto;

import java.util.Date;

public class TaskReportDto {

    public Long getTaskId() {
        // GAP: body to write
        return null;
    }

    public Long getOrgId() {
        // GAP: body to write
        return null;
    }

    public String getTaskState() {
        // GAP: body to write
        return null;
    }

    public String getOrgName() {
        // GAP: body to write
        return null;
    }

    public Object getTaskPackageId() {
        // GAP: body to write
        return null;
    }

    public Object getTaskPackageName() {
        // GAP: body to write
        return null;
    }

    public Object getTaskName() {
        // GAP: body to write
        return null;
    }

    public Object getStartDate() {
        // GAP: body to write
        return null;
    }

    public Date getEndDate() {
        // GAP: body to write
        return null;
    }

    public Object getTaskType() {
        // GAP: body to write
        return null;
    }

    public Object getPeriodName() {
        // GAP: body to write
        return null;
    }

    public Object getDataTypeName() {
        // GAP: body to write
        return null;
    }

    public Object getVersionName() {
        // GAP: body to write
        return null;
    }

    public Object getTemplateName() {
        // GAP: body to write
        return null;
    }

    public Object getTemplateNumber() {
        // GAP: body to write
        return null;
    }

    public Object getTemplateId() {
        // GAP: body to write
        return null;
    }

    public Object getTemplateType() {
        // GAP: body to write
        return null;
    }

    public Object getExecutableCount() {
        // GAP: body to write
        return null;
    }

    public Object getCompletedCount() {
        // GAP: body to write
        return null;
    }

    public Long getReportProcessId() {
        // GAP: body to write
        return null;
    }

    public Object getSubmitDate() {
        // GAP: body to write
        return null;
    }

    public Object getSubmitUserName() {
        // GAP: body to write
        return null;
    }

    public Object getSubmitEntityName() {
        // GAP: body to write
        return null;
    }

    public Object getApproveBillNo() {
        // GAP: body to write
        return null;
    }

    public Object getApproveDesc() {
        // GAP: body to write
        return null;
    }

    public Object getExecutorName() {
        // GAP: body to write
        return null;
    }

    public Object getTaskProcessId() {
        // GAP: body to write
        return null;
    }

    public Object getModifyDate() {
        // GAP: body to write
        return null;
    }

    public void setReportProcessId(Long id) {
        // GAP: body to write
    }

    public void setTaskState(String status) {
        // GAP: body to write
    }

    public void setSubmitDate(String submitDate) {
        // GAP: body to write
    }

    public void setSubmitUserName(Object submitUserName) {
        // GAP: body to write
    }

    public void setSubmitEntityName(Object submitEntityName) {
        // GAP: body to write
    }

    public void setApproveBillNo(String billno) {
        // GAP: body to write
    }

    public void setApproveDesc(String approveDesc) {
        // GAP: body to write
    }

    public void setTaskId(Long taskId) {
        // GAP: body to write
    }

    public void setTaskName(String taskName) {
        // GAP: body to write
    }

    public void setTaskPackageId(Long taskListId) {
        // GAP: body to write
    }

    public void setTaskPackageName(String taskListName) {
        // GAP: body to write
    }

    public void setStartDate(Date taskBeginTime) {
        // GAP: body to write
    }

    public void setEndDate(Date taskDeadline) {
        // GAP: body to write
    }

    public void setOrgId(Long orgId) {
        // GAP: body to write
    }

    public void setOrgName(String orgName) {
        // GAP: body to write
    }

    public void setTaskType(String catalog) {
        // GAP: body to write
    }

    public void setPeriodName(String year) {
        // GAP: body to write
    }

    public void setDataTypeName(String dataType) {
        // GAP: body to write
    }

    public void setVersionName(String version) {
        // GAP: body to write
    }

    public void setTemplateId(Long templateId) {
        // GAP: body to write
    }

    public void setTemplateName(String templateName) {
        // GAP: body to write
    }

    public void setTemplateNumber(String templateNumber) {
        // GAP: body to write
    }

    public void setTemplateType(String templateType) {
        // GAP: body to write
    }

    public void setExecutableCount(int executableCount) {
        // GAP: body to write
    }

    public void setCompletedCount(int completedCount) {
        // GAP: body to write
    }

    public void setExecutorName(String executor) {
        // GAP: body to write
    }

    public void setTaskProcessId(Long taskProcessId) {
        // GAP: body to write
    }

    public void setModifyDate(Date modifydate) {
        // GAP: body to write
    }
}
