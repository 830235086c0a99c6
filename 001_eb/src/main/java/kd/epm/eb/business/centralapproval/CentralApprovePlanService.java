package kd.epm.eb.business.centralapproval;

public class CentralApprovePlanService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
