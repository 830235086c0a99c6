package kd.epm.eb.control.utils;

public class BgControlRelationUtils {

    public static Object get() {
        // GAP: body to write
        return null;
    }
}
