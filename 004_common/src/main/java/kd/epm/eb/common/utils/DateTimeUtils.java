package kd.epm.eb.common.utils;

import java.util.Date;

public class DateTimeUtils {

    public static Date parseToDate(Object value) {
        // GAP: body to write
        return null;
    }

    public static Object format(Object value) {
        // GAP: body to write
        return null;
    }

    public static Object parse(Date bizTime) {
        // GAP: body to write
        return null;
    }
}
