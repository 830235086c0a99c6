package kd.epm.eb.common.centralapproval;

import java.util.Date;

public class ApproveBillEntry {

    public void setReportBillNo(String reportBill) {
        // GAP: body to write
    }

    public void setReportType(String reportType) {
        // GAP: body to write
    }

    public void setTemplate(Long template) {
        // GAP: body to write
    }

    public void setEntity(Long entityId) {
        // GAP: body to write
    }

    public void setCentralEntity(Long centralOrg) {
        // GAP: body to write
    }

    public void setReporter(Long usrId) {
        // GAP: body to write
    }

    public void setReportDate(Date date) {
        // GAP: body to write
    }

    public void setSumBillNo(String billNo) {
        // GAP: body to write
    }

    public String getReportBillNo() {
        // GAP: body to write
        return null;
    }

    public String getSumBillNo() {
        // GAP: body to write
        return null;
    }

    public long getTemplate() {
        // GAP: body to write
        return 0L;
    }

    public long getCentralEntity() {
        // GAP: body to write
        return 0L;
    }

    public long getEntity() {
        // GAP: body to write
        return 0L;
    }
}
