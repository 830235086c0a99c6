package kd.epm.eb.common.centralapproval;

import java.util.Date;

public class ApproveRecordEntry {

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setPlans(String plans) {
        // GAP: body to write
    }

    public void setApprover(Long approver) {
        // GAP: body to write
    }

    public void setAdminOrg(Long adminOrg) {
        // GAP: body to write
    }

    public void setApproveNode(String approveNode) {
        // GAP: body to write
    }

    public void setApproveStatus(String approveStatus) {
        // GAP: body to write
    }

    public void setApproveDate(Date approveDate) {
        // GAP: body to write
    }

    public String getPlans() {
        // GAP: body to write
        return null;
    }

    public String getApproveNode() {
        // GAP: body to write
        return null;
    }

    public Long getApprover() {
        // GAP: body to write
        return null;
    }

    public int getId() {
        // GAP: body to write
        return 0;
    }

    public Object getAdminOrg() {
        // GAP: body to write
        return null;
    }

    public Object getApproveStatus() {
        // GAP: body to write
        return null;
    }

    public Object getApproveDate() {
        // GAP: body to write
        return null;
    }
}
