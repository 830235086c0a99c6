/*
 * Describes one bill in a central audit: its id and its parent bill's id, a number, the owning
 * sub-organization, the approve type, the audit node, a sort value, a main-audit flag, the bill
 * type and the status. It is a plain holder whose getters and setters store and return values
 * without checks.
 */
package kd.epm.eb.common.centralaudit;

import kd.epm.eb.common.approveBill.Entity.CentralBillType;

public class CentralAuditBill {
    private Long billId;
    //下级审批单据父级审批单据id
    private Long parentBillId;

    private Long billNumber;
    //单据所属子组织
    private Long budgetOrgId;
    private Long approveTypeId;

    private String auditNode;

    /**
     * sortVal is a boxed Long, so sorting bills by it needs a null-aware comparison when some
     * leave it unset.
     */
    private Long sortVal;

    /**
     * Primitive flag that stays false unless setMainAudit(true) is called. Its accessors are
     * isMainAudit and setMainAudit, so bean tools see the property as mainAudit.
     */
    private boolean isMainAudit;

    private CentralBillType centralBillType;

    private String billStatus;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getParentBillId() {
        return parentBillId;
    }

    public void setParentBillId(Long parentBillId) {
        this.parentBillId = parentBillId;
    }

    public Long getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(Long billNumber) {
        this.billNumber = billNumber;
    }

    public Long getBudgetOrgId() {
        return budgetOrgId;
    }

    public void setBudgetOrgId(Long budgetOrgId) {
        this.budgetOrgId = budgetOrgId;
    }

    public Long getApproveTypeId() {
        return approveTypeId;
    }

    public void setApproveTypeId(Long approveTypeId) {
        this.approveTypeId = approveTypeId;
    }

    public Long getSortVal() {
        return sortVal;
    }

    public void setSortVal(Long sortVal) {
        this.sortVal = sortVal;
    }

    public boolean isMainAudit() {
        return isMainAudit;
    }

    public void setMainAudit(boolean mainAudit) {
        isMainAudit = mainAudit;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public CentralBillType getCentralBillType() {
        return centralBillType;
    }

    public void setCentralBillType(CentralBillType centralBillType) {
        this.centralBillType = centralBillType;
    }

    public String getAuditNode() {
        return auditNode;
    }

    public void setAuditNode(String auditNode) {
        this.auditNode = auditNode;
    }
}
