package kd.epm.eb.common.centralapproval;

import java.util.List;

public class ApproveRecord {

    public ApproveRecord() {
        // GAP: body to write
    }

    public ApproveRecord(String approveBillNo, Long model) {
        // GAP: body to write
    }

    public String getBillNo() {
        // GAP: body to write
        return null;
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setApproveRecordEntries(List approveRecordEntries) {
        // GAP: body to write
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public Object getModel() {
        // GAP: body to write
        return null;
    }

    public List<ApproveRecordEntry> getApproveRecordEntries() {
        // GAP: body to write
        return null;
    }
}
