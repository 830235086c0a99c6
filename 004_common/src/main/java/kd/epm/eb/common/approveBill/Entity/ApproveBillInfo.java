/*
 * Carries one approval bill's fields for the approval and central-fill code. The DynamicObject
 * constructor copies most fields from a loaded bill. subMitDim, templates, isMaster and
 * isMainAudit are filled afterwards through setters or addTemplate. Only a Child central type
 * counts as a central bill, and CentralBillRptSubmitHelper.buildSubmitRecord checks exactly this
 * before writing submit records.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.approveBill.ApproveBillQuery;

/**
 * 审批单数据载体
 */
public class ApproveBillInfo {
    /**
     * The bill's primary key; getFid and getBillId both return it, and only setFid changes it.
     */
    private Long fid;
    private String billNo;
    /**
     * ApproveBillStatus.getStatusByNumber turns these codes into the enum, which also defines F
     * for discarded.
     */
    private String billStatus; // 审批单状态 A C B E
    private Long creatorId; // 创建人
    private boolean isMaster; // 是否是主单据
    private CentralBillType centralBillType;// 集中填报或者集中评审
    /**
     * When this is null, buildSubmitRecord loads the filter from the bill itself.
     */
    private ApproveBillSubMitDim subMitDim; // 提报过滤条件
    //===============================================================================================
    // 主单据维度
    //===============================================================================================
    private Long parentBillId; // 主单据id eb_approve_approvebill.parentbillid
    private Long budgetOrgId; // eb_approve_approvebill.eborgid
    private Long approveTypeId; // eb_approve_approvebill.approvetype
    private boolean isMainAudit; // eb_approve_approvebill.auditbill
    private Long centralOrgId; // eb_approve_approvebill.centralorg
    private String nodeId; // eb_approve_approvebill.auditnode
    private Date createTime; // 单据创建时间
    /**
     * Stays null until setTemplates or the first addTemplate call.
     */
    private Set<Long> templates; // 父明细entry.template
    //===============================================================================================
    // 子单据维度
    //===============================================================================================
    private int splitVersion; // eb_approve_approvebill.splitversion

    public int getSplitVersion() {
        return splitVersion;
    }

    public void setSplitVersion(int splitVersion) {
        this.splitVersion = splitVersion;
    }

    public ApproveBillInfo() {

    }

    /**
     * A null object leaves every field at its default (null, false or 0). centralOrgId is read
     * through the centralorg reference path, not a plain column.
     */
    public ApproveBillInfo(DynamicObject billObj) {
        if (billObj != null) {
            fid = billObj.getLong("id");
            billNo = billObj.getString("billno");
            billStatus = billObj.getString("billstatus");
            creatorId = billObj.getLong("createrid");
            parentBillId = billObj.getLong("parentbillid");
            budgetOrgId = billObj.getLong("eborgid");
            centralOrgId = billObj.getLong("centralorg.id");
            nodeId = billObj.getString("auditnode");
            centralBillType = CentralBillType.getTypeByNumber(billObj.getString("centralbilltype"));
            approveTypeId = billObj.getLong("approvetype");
            createTime = billObj.getDate("createdate");
            splitVersion = billObj.getInt("splitversion");
        }
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public ApproveBillSubMitDim getSubMitDim() {
        return subMitDim;
    }

    public void setSubMitDim(ApproveBillSubMitDim subMitDim) {
        this.subMitDim = subMitDim;
    }

    public CentralBillType getCentralBillType() {
        return centralBillType;
    }

    public void setCentralBillType(CentralBillType centralBillType) {
        this.centralBillType = centralBillType;
    }

    public Long getBillId() {
        return fid;
    }

    public Long getParentBillId() {
        return parentBillId;
    }

    public void setParentBillId(Long parentBillId) {
        this.parentBillId = parentBillId;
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

    public boolean isMainAudit() {
        return isMainAudit;
    }

    public void setMainAudit(boolean mainAudit) {
        isMainAudit = mainAudit;
    }

    public Long getCentralOrgId() {
        return centralOrgId;
    }

    public void setCentralOrgId(Long centralOrgId) {
        this.centralOrgId = centralOrgId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * True only for CentralBillType.Child; a null type or any other type gives false.
     */
    public boolean isCentralBill() {
        return CentralBillType.Child == centralBillType;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    /**
     * Creates the set on first use; being a set, it keeps each template once, so adding 5 twice
     * leaves one entry.
     */
    public void addTemplate(Long template) {
        if (templates == null) {
            templates = new HashSet<>(16);
        }
        templates.add(template);
    }

    //审批单状态与报表状态映射
    public String getStatus4Rpt() {
        // Passes billStatus as it is to ApproveBillQuery, which does the mapping.
        return ApproveBillQuery.getInstance().switchBillStatus2Rpt(getBillStatus());
    }

}
