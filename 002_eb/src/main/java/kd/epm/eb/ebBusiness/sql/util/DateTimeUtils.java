package kd.epm.eb.ebBusiness.sql.util;

import java.util.Date;

public class DateTimeUtils {

    public static Date getYearFirst(Object value) {
        // GAP: body to write
        return null;
    }

    public static int getYear(Date firstDate) {
        // GAP: body to write
        return 0;
    }

    public static int getMonth(Date date) {
        // GAP: body to write
        return 0;
    }

    public static Date parseDate(String dateStr) {
        // GAP: body to write
        return null;
    }

    public static String format(Date date) {
        // GAP: body to write
        return null;
    }
}
