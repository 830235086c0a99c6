package kd.epm.eb.ebBusiness.sql.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers: "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" text, year and month parts, day
 * comparison. Parsing is strict, so a day that does not exist in the month (for example Feb 29 of
 * a common year) throws ParseException.
 */
public class DateTimeUtils {

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The first day (00:00:00) of the given year.
     */
    public static Date getYearFirst(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        return calendar.getTime();
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * The month of the date, 1 to 12.
     */
    public static int getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Parses "yyyy-MM-dd" or, when a time part is given, "yyyy-MM-dd HH:mm:ss".
     */
    public static Date parseDate(String dateStr) throws ParseException {
        if (dateStr == null) {
            throw new ParseException("date string is null", 0);
        }
        String text = dateStr.trim();
        return parseDate(text, text.indexOf(' ') > 0 ? DATETIME_FORMAT : DATE_FORMAT);
    }

    public static Date parseDate(String dateStr, String pattern) throws ParseException {
        if (dateStr == null) {
            throw new ParseException("date string is null", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(dateStr.trim());
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss"; null gives null.
     */
    public static String format(Date date) {
        return format(date, DATETIME_FORMAT);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date addMinute(Date date, long minutes) {
        return new Date(date.getTime() + minutes * 60L * 1000L);
    }

    /**
     * Whether the calendar day of first is before the calendar day of second (times ignored).
     */
    public static boolean dayBefore(Date first, Date second) {
        return dayKey(first) < dayKey(second);
    }

    /**
     * Whether both dates fall on the same calendar day.
     */
    public static boolean dayEquals(Date first, Date second) {
        return dayKey(first) == dayKey(second);
    }

    private static int dayKey(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
