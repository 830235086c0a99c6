package kd.epm.eb.business.applybill.util;

public class BgApplySplitUtil {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
