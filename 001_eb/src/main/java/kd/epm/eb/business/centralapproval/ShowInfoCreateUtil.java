package kd.epm.eb.business.centralapproval;

public class ShowInfoCreateUtil {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
