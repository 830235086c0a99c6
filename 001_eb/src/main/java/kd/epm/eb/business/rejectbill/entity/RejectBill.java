package kd.epm.eb.business.rejectbill.entity;

import java.util.Date;
import kd.epm.eb.common.applybill.ApplyBillType;

public class RejectBill {

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setCreateDate(Date createdate) {
        // GAP: body to write
    }

    public void setCreator(Long creater) {
        // GAP: body to write
    }

    public void setModifier(Long modifier) {
        // GAP: body to write
    }

    public void setModifyDate(Date modifydate) {
        // GAP: body to write
    }

    public void setBillType(ApplyBillType billTypeByNumber) {
        // GAP: body to write
    }

    public void setNumber(String billnumber) {
        // GAP: body to write
    }
}
