/*
 * Holds a central approval bill as a mutable serializable bean: header ids and dates, the status,
 * the current node, the entries, each approver's handled plan numbers and the waiting plan
 * numbers. The entries list and the waiting set start out empty. The process plan map starts out
 * null. Every getter returns the live field, so changes made through a result change the bill.
 * toString gives a short summary that does not depend on the entries list being non-null.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 中央审批单据（eb_centralappbill）：单据头、分录以及各审批人的审批方案。
 */
public class ApproveBill implements Serializable {

    /**
     * Fixed at 1 so the serialized form keeps the same stream version and is not given one
     * computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so an unsaved bill has a null id.
     */
    private Long id;
    private String name;
    /**
     * 单据编号
     */
    private String billNo;
    /**
     * 体系
     */
    private Long model;
    /**
     * Year, version and data type are boxed member ids that stay null until set.
     */
    private Long year;
    private Long version;
    private Long datatype;
    /**
     * 上报方案
     */
    private Long reportScheme;
    /**
     * 上报组织
     */
    private Long reportEntity;
    /**
     * 单据状态
     */
    private AppBillStatusEnum billStatus;
    /**
     * Creator, modifier and auditor are user ids. Each date is stored as the caller's own Date
     * object.
     */
    private Long creator;
    private Date createDate;
    private Long modifier;
    private Date modifyDate;
    private Long auditor;
    private Date auditDate;
    /**
     * 当前审批节点
     */
    private String curNode;
    /**
     * 单据分录
     */
    private List<ApproveBillEntry> approveBillEntries = new ArrayList<>(16);
    /**
     * 各审批人（用户id）已处理的审批方案编码
     */
    private Map<Long, Set<String>> centralProcessPlan;
    /**
     * 待审批的方案编码
     */
    private Set<String> centralWaitPlan = new HashSet<>(16);

    /**
     * Keeps the initial empty entries list and empty waiting set, but centralProcessPlan stays
     * null.
     */
    public ApproveBill() {
    }

    /**
     * Sets only id, name and billNo. Every other field keeps its default: null, or the empty
     * entries list and waiting set.
     */
    public ApproveBill(Long id, String name, String billNo) {
        this.id = id;
        this.name = name;
        this.billNo = billNo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getYear() {
        return year;
    }

    public void setYear(Long year) {
        this.year = year;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getDatatype() {
        return datatype;
    }

    public void setDatatype(Long datatype) {
        this.datatype = datatype;
    }

    public Long getReportScheme() {
        return reportScheme;
    }

    public void setReportScheme(Long reportScheme) {
        this.reportScheme = reportScheme;
    }

    public Long getReportEntity() {
        return reportEntity;
    }

    public void setReportEntity(Long reportEntity) {
        this.reportEntity = reportEntity;
    }

    /**
     * Null until set, and toString then prints billStatus=null.
     */
    public AppBillStatusEnum getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(AppBillStatusEnum billStatus) {
        this.billStatus = billStatus;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Long getAuditor() {
        return auditor;
    }

    public void setAuditor(Long auditor) {
        this.auditor = auditor;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public String getCurNode() {
        return curNode;
    }

    public void setCurNode(String curNode) {
        this.curNode = curNode;
    }

    /**
     * Returns the live list, so adding an entry to the result adds it to the bill.
     */
    public List<ApproveBillEntry> getApproveBillEntries() {
        return approveBillEntries;
    }

    /**
     * Stores the list as given. A null argument is accepted, and toString then reports 0 entries.
     */
    public void setApproveBillEntries(List<ApproveBillEntry> approveBillEntries) {
        this.approveBillEntries = approveBillEntries;
    }

    /**
     * Maps an approver's user id to the plan numbers that approver has handled. Returns null until
     * setCentralProcessPlan is called.
     */
    public Map<Long, Set<String>> getCentralProcessPlan() {
        return centralProcessPlan;
    }

    public void setCentralProcessPlan(Map<Long, Set<String>> centralProcessPlan) {
        this.centralProcessPlan = centralProcessPlan;
    }

    /**
     * Returns the live set, so adding a plan number through the result changes the bill.
     */
    public Set<String> getCentralWaitPlan() {
        return centralWaitPlan;
    }

    public void setCentralWaitPlan(Set<String> centralWaitPlan) {
        this.centralWaitPlan = centralWaitPlan;
    }

    /**
     * Prints only id, billNo, name, model, status and the entry count, for example
     * ApproveBill{id=1, billNo=B1, name=x, model=2, billStatus=null, entries=3}.
     */
    @Override
    public String toString() {
        // A null entries list counts as 0, so toString does not throw on a bill whose entries were
        // set to null.
        return "ApproveBill{id=" + id + ", billNo=" + billNo + ", name=" + name + ", model=" + model
                + ", billStatus=" + billStatus + ", entries=" + (approveBillEntries == null ? 0 : approveBillEntries.size()) + "}";
    }
}
