package kd.epm.eb.common.ebcommon.common.util;

public class ChineseUtil {

    public static boolean isChinesePunctuation(char value) {
        // GAP: body to write
        return false;
    }
}
