package kd.epm.eb.business.approveBill;

public class ApproveUpdata {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
