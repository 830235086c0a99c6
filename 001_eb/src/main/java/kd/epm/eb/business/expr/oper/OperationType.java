package kd.epm.eb.business.expr.oper;

public class OperationType {

    public static int comparePRI(Object sid, Object value) {
        // GAP: body to write
        return 0;
    }
}
