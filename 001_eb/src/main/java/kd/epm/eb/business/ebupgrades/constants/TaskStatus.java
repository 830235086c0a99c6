package kd.epm.eb.business.ebupgrades.constants;

public class TaskStatus {
    public static final String NULL = "NULL";

    public static Object getStatusByVal(int value) {
        // GAP: body to write
        return null;
    }
}
