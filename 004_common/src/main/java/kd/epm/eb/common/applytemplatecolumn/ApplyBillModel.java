package kd.epm.eb.common.applytemplatecolumn;

import java.util.Date;

public class ApplyBillModel {

    public void setApplyOrgId(Object applyOrgId) {
        // GAP: body to write
    }

    public void setYearId(Object yearId) {
        // GAP: body to write
    }

    public void setBillNumber(String billNumber) {
        // GAP: body to write
    }

    public void setApplyDate(Date applyDate) {
        // GAP: body to write
    }

    public void setApplyerId(Object applyerId) {
        // GAP: body to write
    }

    public void setCreaterId(Object createrId) {
        // GAP: body to write
    }

    public void setCreateDate(Date createDate) {
        // GAP: body to write
    }

    public void setModifierId(Object modifierId) {
        // GAP: body to write
    }

    public void setModifyDate(Date modifyDate) {
        // GAP: body to write
    }

    public void setAuditorId(Object auditorId) {
        // GAP: body to write
    }

    public void setAuditDate(Date auditDate) {
        // GAP: body to write
    }
}
