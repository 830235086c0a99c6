package kd.epm.eb.business.task.util;

public class DateCheckUtil {

    public static boolean isLegalDate(int value, String value2, String value3) {
        // GAP: body to write
        return false;
    }
}
