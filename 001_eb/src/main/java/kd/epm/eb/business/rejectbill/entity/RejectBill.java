/*
 * Plain holder for the header of a reject bill: its id, number, bill type, and creation and
 * modification stamps. Every field is a boxed type or reference and starts as null, so unset
 * values read as null rather than zero.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.util.Date;
import kd.epm.eb.common.applybill.ApplyBillType;

/**
 * 拒绝单
 */
public class RejectBill {

    /**
     * Boxed Long, so an id that was never set reads as null, not 0.
     */
    private Long id;
    private String number;
    /**
     * Held as an ApplyBillType value, not as a code string.
     */
    private ApplyBillType billType;
    private Long creator;
    private Date createDate;
    private Long modifier;
    private Date modifyDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ApplyBillType getBillType() {
        return billType;
    }

    public void setBillType(ApplyBillType billType) {
        this.billType = billType;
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
}
