package kd.epm.eb.business.utils;

public class PermControlDimUtil {

    public static void prePermControlDim(Long toModelID) {
        // GAP: body to write
    }
}
