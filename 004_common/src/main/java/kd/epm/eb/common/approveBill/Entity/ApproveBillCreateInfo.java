/*
 * Describes one approval bill found for a set of dimensions as a plain bean with no behaviour. It
 * does not implement Serializable.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Set;

/**
 * An approval bill found for the submitted dimensions: its id, number, status, approval type and the
 * templates it already holds.
 */
public class ApproveBillCreateInfo {
    /**
     * A primitive long, so a new instance reports 0, not null. The approve type and its version
     * are boxed and may be null.
     */
    private long id;
    private String billNo;
    private String billStatus;
    /**
     * Null until setTemplates is called. The set is stored as given, so later changes by the
     * caller show up here.
     */
    private Set<Long> templates;
    private Long approveType;
    private Long approveTypeVersion;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public Long getApproveType() {
        return approveType;
    }

    public void setApproveType(Long approveType) {
        this.approveType = approveType;
    }

    public Long getApproveTypeVersion() {
        return approveTypeVersion;
    }

    public void setApproveTypeVersion(Long approveTypeVersion) {
        this.approveTypeVersion = approveTypeVersion;
    }
}
