/*
 * Serializable carrier for a report template's approval data, with plain getters and setters. The
 * no-argument constructor sets status and approveDesc to "" and approveBillId and subTaskId to 0L.
 * Those four are therefore non-null until a setter passes null; every other field starts null.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

public class ApproveBillRptTemp implements Serializable {
    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1111111111111111114L;
    private Long rptId;
    private Long tempId;
    private String tempNumber;
    private String tempName;
    private String rptType; // 单据/集中模板
    private Long orgId;
    private String status;//审批状态
    private Long approveBillId;//审批单id
    /**
     * Unlike subTaskId, this gets no default from the constructor and stays null until it is set.
     */
    private Long taskListId;
    private Long subTaskId;//子任务id
    private String approveDesc;//审批意见

    public String getTempNumber() {
        return tempNumber;
    }

    public void setTempNumber(String tempNumber) {
        this.tempNumber = tempNumber;
    }

    public Long getRptId() {
        return rptId;
    }

    public void setRptId(Long rptId) {
        this.rptId = rptId;
    }

    public Long getTempId() {
        return tempId;
    }

    public void setTempId(Long tempId) {
        this.tempId = tempId;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public String getApproveDesc() {
        return approveDesc;
    }

    public void setApproveDesc(String approveDesc) {
        this.approveDesc = approveDesc;
    }

    public ApproveBillRptTemp() {
        status = "";
        approveBillId = 0L;
        subTaskId = 0L;
        approveDesc = "";
    }

}
