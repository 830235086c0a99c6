package kd.epm.eb.business.adjust;

public class AdjustOp {

    public static Object get() {
        // GAP: body to write
        return null;
    }
}
