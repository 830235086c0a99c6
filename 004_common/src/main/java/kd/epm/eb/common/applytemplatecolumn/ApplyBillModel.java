/*
 * Holds the header of one apply bill as a serializable bean: the organization, year and bill
 * number, plus who applied, created, modified and audited it, and when. The accessors store and
 * return each field as given, with no checks or copying.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.Date;

/**
 * 申报单模型: the header values of an apply bill (org, year, number, dates and users) passed to
 * the forms that show it.
 */
public class ApplyBillModel implements Serializable {

    /**
     * Fixed at 1 so the serialized form keeps the same stream version and is not given one
     * computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 申报组织
     */
    private Long applyOrgId;
    /**
     * 年度
     */
    private Long yearId;
    /**
     * 单据编号
     */
    private String billNumber;
    /**
     * 申报日期
     */
    private Date applyDate;
    /**
     * 申报人
     */
    private Long applyerId;
    /**
     * 创建人
     */
    private Long createrId;
    /**
     * 创建日期
     */
    private Date createDate;
    /**
     * 修改人
     */
    private Long modifierId;
    /**
     * 修改日期
     */
    private Date modifyDate;
    /**
     * 审核人
     */
    private Long auditorId;
    /**
     * 审核日期
     */
    private Date auditDate;

    /**
     * All user, org and year ids are boxed Longs, so each is null until its setter runs.
     */
    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public void setApplyOrgId(Long applyOrgId) {
        this.applyOrgId = applyOrgId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    /**
     * Returns the stored Date object itself. Since Date is mutable, a caller that changes the
     * returned value also changes this model.
     */
    public Date getApplyDate() {
        return applyDate;
    }

    /**
     * Keeps the caller's Date object rather than a copy, so later changes to that object show up
     * here.
     */
    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public Long getApplyerId() {
        return applyerId;
    }

    public void setApplyerId(Long applyerId) {
        this.applyerId = applyerId;
    }

    public Long getCreaterId() {
        return createrId;
    }

    public void setCreaterId(Long createrId) {
        this.createrId = createrId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    /**
     * Like the other dates, this keeps the given object. Passing null clears the modify date.
     */
    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Long getAuditorId() {
        return auditorId;
    }

    public void setAuditorId(Long auditorId) {
        this.auditorId = auditorId;
    }

    /**
     * Returns null for a bill that has no audit date set.
     */
    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }
}
