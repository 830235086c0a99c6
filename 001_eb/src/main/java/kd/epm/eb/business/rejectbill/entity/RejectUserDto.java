package kd.epm.eb.business.rejectbill.entity;

public class RejectUserDto {

    public Long getUserId() {
        // GAP: body to write
        return null;
    }

    public String getApproveNodeName() {
        // GAP: body to write
        return null;
    }

    public void addaAllPlanCodeSet(Object planCodeSet) {
        // GAP: body to write
    }

    public Object getPlanCodeSet() {
        // GAP: body to write
        return null;
    }

    public void addPlanCodeSet(String planNumber) {
        // GAP: body to write
    }

    public void setUserId(Object userId) {
        // GAP: body to write
    }

    public void setApproveClassify(Object classifyName) {
        // GAP: body to write
    }

    public void setApproveOrg(Object approveOrg) {
        // GAP: body to write
    }

    public void setApproveNodeName(String approveNodeName) {
        // GAP: body to write
    }

    public Object getApproveOrg() {
        // GAP: body to write
        return null;
    }

    public Object getApproveClassify() {
        // GAP: body to write
        return null;
    }

    public void setBillNo(String billNoFromRecord) {
        // GAP: body to write
    }

    public String getBillNo() {
        // GAP: body to write
        return null;
    }
}
