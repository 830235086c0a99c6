package kd.epm.eb.business.approveBill;

public class ApproveBillWF {

    public boolean hasApproveRecord(Long value) {
        // GAP: body to write
        return false;
    }
}
