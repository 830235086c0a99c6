package kd.epm.eb.business.rejectbill.entity;

import java.util.Date;

public class RejectLog {

    public String getBhbillNumber() {
        // GAP: body to write
        return null;
    }

    public String getSpbillNumber() {
        // GAP: body to write
        return null;
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setSpbillNumber(String spbillNumber) {
        // GAP: body to write
    }

    public void setBhbillNumber(String bhbillNumber) {
        // GAP: body to write
    }

    public void setTemplateId(Long templateId) {
        // GAP: body to write
    }

    public void setDataJson(String dataJson) {
        // GAP: body to write
    }

    public void setRejectStatus(String rejectStatus) {
        // GAP: body to write
    }

    public void setRejectuser(Long rejectuser) {
        // GAP: body to write
    }

    public void setCreatedate(Date createdate) {
        // GAP: body to write
    }

    public void setCreator(Long creator) {
        // GAP: body to write
    }

    public void addRejectLogDetail(RejectLogDetail rejectLogDetail) {
        // GAP: body to write
    }

    public Object getRejectStatus() {
        // GAP: body to write
        return null;
    }

    public String getDataJson() {
        // GAP: body to write
        return null;
    }

    public Object getTemplateId() {
        // GAP: body to write
        return null;
    }

    public Object getRejectuser() {
        // GAP: body to write
        return null;
    }
}
