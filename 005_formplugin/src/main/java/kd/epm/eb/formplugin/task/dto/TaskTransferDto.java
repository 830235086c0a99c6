/*
 * Holds one task of a transfer setting as a serializable bean: organisation, task, task package,
 * period, state and date range. Each field has a getter and setter with no logic. State comes as a
 * code and name pair, so a caller can match on the code and show the name. All ids are boxed Long
 * and read null until set.
 */
package kd.epm.eb.formplugin.task.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 任务转交设置（eb_task_transfer_setting）的一条任务：组织、任务、任务包、期间、状态和起止日期，
 * 序列化后作为界面参数传递。
 */
public class TaskTransferDto implements Serializable {

    /**
     * Fixed version id, so a serialized instance passed between pages can be read back while the
     * class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long orgId;

    private String orgName;

    private Long taskId;

    private String taskName;

    private Long taskPackageId;

    private String taskPackageName;

    /**
     * Code and display name are set separately, and nothing here keeps them in step.
     */
    private String taskStateCode;

    private String taskStateName;

    private String periodName;

    /**
     * Start of the date range; its accessors are getStartData and setStartData, so bean tooling
     * sees a property named startData.
     */
    private Date startData;

    private Date endDate;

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

    public String getTaskStateCode() {
        return taskStateCode;
    }

    public void setTaskStateCode(String taskStateCode) {
        this.taskStateCode = taskStateCode;
    }

    public String getTaskStateName() {
        return taskStateName;
    }

    public void setTaskStateName(String taskStateName) {
        this.taskStateName = taskStateName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public Date getStartData() {
        return startData;
    }

    /**
     * No check against endDate is made; any pair is stored as given.
     */
    public void setStartData(Date startData) {
        this.startData = startData;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
