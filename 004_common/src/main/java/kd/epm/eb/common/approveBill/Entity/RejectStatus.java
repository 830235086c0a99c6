/*
 * Works out which actions a user may take on an approval bill after a return, from flags set by
 * the caller. Setters fill the plain flags. getCanEdit, getCanAdjust and getInReject derive their
 * values on the first call and cache them in Boolean fields. Every setter must therefore run
 * before any of these getters or toString, or the cached result reflects the old flags.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.List;

/**
 * description: 审批中心单据退回状态
 */
public class RejectStatus {
    /**
     * 是否可编辑
     * 对应"调节"按钮
     */
    private Boolean canEdit;

    /**
     * 是否可调节
     * 对应"提交"按钮
     */
    private Boolean canAdjust;

    /**
     * 是否在审批中心被退回
     * 对应"退回"按钮
     */
    private Boolean isInReject;

    /**
     * 是否是审批人
     */
    private boolean isAuditor = false;
    /**
     * 是否是审批中心退回
     */
    private boolean isRejectOnApprove = false;
    /**
     * 审批中心的单据id合集
     */
    private List<Long> approveBills;

    /**
     * 是否是报表中心退回
     */
    private boolean isRejectOnReport = false;

    /**
     * 报表中心退回需要 processIds，才能退回到报表
     */
    private List<Long> processIds;

    /**
     * 报表中心单据是否可由当前提交人处理
     */
    private boolean isReportCurDeal = false;

    /**
     * 是否在提交页签
     */
    private boolean isSubmitNode = false;

    /**
     * Calls getInReject, so reading canEdit also fixes isInReject. Example: with isAuditor false
     * and isSubmitNode true, isInReject becomes true and canEdit true; with all flags false, both
     * are false.
     */
    public Boolean getCanEdit() {
        if (canEdit == null) {
            canEdit = this.isAuditor || this.getInReject();
        }
        return canEdit;
    }

    /**
     * Example: isAuditor true and isSubmitNode false gives true. isAuditor false with
     * isRejectOnReport and isReportCurDeal both true also gives true. An auditor on the submit
     * node without a report-center return gets false.
     */
    public Boolean getCanAdjust() {
        if (canAdjust == null) {
            canAdjust = (this.isAuditor && !this.isSubmitNode) || (this.isRejectOnReport && this.isReportCurDeal);
        }
        return canAdjust;
    }

    public boolean isAuditor() {
        return isAuditor;
    }

    public void setAuditor(boolean auditor) {
        isAuditor = auditor;
    }

    /**
     * True on the submit node, or when a report-center return can be handled by the current
     * submitter; isAuditor plays no part here.
     */
    public Boolean getInReject() {
        if (isInReject == null) {
            // 可编辑等同于 isSubmitNode
            this.isInReject = this.isSubmitNode || (this.isRejectOnReport && this.isReportCurDeal);
        }
        return isInReject;
    }

    /**
     * isRejectOnApprove, approveBills and processIds are stored and returned as given; none of
     * them feeds the derived values.
     */
    public boolean isRejectOnApprove() {
        return isRejectOnApprove;
    }

    public void setRejectOnApprove(boolean rejectOnApprove) {
        isRejectOnApprove = rejectOnApprove;
    }

    public List<Long> getApproveBills() {
        return approveBills;
    }

    public void setApproveBills(List<Long> approveBills) {
        this.approveBills = approveBills;
    }

    public boolean isRejectOnReport() {
        return isRejectOnReport;
    }

    public void setRejectOnReport(boolean rejectOnReport) {
        isRejectOnReport = rejectOnReport;
    }

    public List<Long> getProcessIds() {
        return processIds;
    }

    public void setProcessIds(List<Long> processIds) {
        this.processIds = processIds;
    }

    public boolean isReportCurDeal() {
        return isReportCurDeal;
    }

    public void setReportCurDeal(boolean reportCurDeal) {
        isReportCurDeal = reportCurDeal;
    }

    public boolean isSubmitNode() {
        return isSubmitNode;
    }

    public void setSubmitNode(boolean submitNode) {
        isSubmitNode = submitNode;
    }

    /**
     * Reads canEdit and isInReject through their getters, so logging an instance caches those two
     * values.
     */
    @Override
    public String toString() {
        return "RejectStatus{" +
                "canEdit=" + this.getCanEdit() +
                ", isAuditor=" + isAuditor +
                ", isInReject=" + this.getInReject() +
                ", isRejectOnApprove=" + isRejectOnApprove +
                ", approveBills=" + approveBills +
                ", isRejectOnReport=" + isRejectOnReport +
                ", processIds=" + processIds +
                ", isReportCurDeal=" + isReportCurDeal +
                ", isSubmitNode=" + isSubmitNode +
                '}';
    }

}
