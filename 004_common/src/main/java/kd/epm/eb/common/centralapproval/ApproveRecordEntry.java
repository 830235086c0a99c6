/*
 * Describes one approval step within an ApproveRecord: the approval plans, approver,
 * administrative org, node name, status and time, plus its own id. The id is a primitive long set
 * through a null-tolerant setter, while approver and adminOrg stay nullable Longs.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Date;

/**
 * 中央审批记录分录：一次审批的方案、审批人、管理组织、节点、状态与时间。
 * An entry not yet stored has id 0.
 */
public class ApproveRecordEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * 审批方案编码，逗号分隔
     */
    private String plans;
    private Long approver;
    private Long adminOrg;
    /**
     * 审批节点名称
     */
    private String approveNode;
    /**
     * Kept as a plain string; no check of its value is made here.
     */
    private String approveStatus;
    private Date approveDate;

    public long getId() {
        return id;
    }

    /**
     * Accepts a Long so a possibly null id can be passed in directly; null is stored as 0 instead
     * of failing on unboxing.
     */
    public void setId(Long id) {
        this.id = id == null ? 0L : id;
    }

    public String getPlans() {
        return plans;
    }

    public void setPlans(String plans) {
        this.plans = plans;
    }

    public Long getApprover() {
        return approver;
    }

    public void setApprover(Long approver) {
        this.approver = approver;
    }

    public Long getAdminOrg() {
        return adminOrg;
    }

    public void setAdminOrg(Long adminOrg) {
        this.adminOrg = adminOrg;
    }

    public String getApproveNode() {
        return approveNode;
    }

    public void setApproveNode(String approveNode) {
        this.approveNode = approveNode;
    }

    public String getApproveStatus() {
        return approveStatus;
    }

    public void setApproveStatus(String approveStatus) {
        this.approveStatus = approveStatus;
    }

    public Date getApproveDate() {
        return approveDate;
    }

    public void setApproveDate(Date approveDate) {
        this.approveDate = approveDate;
    }
}
