/*
 * Wraps one mutable Calendar in the default time zone, set to the creation time unless a non-null
 * date is given; the no-argument getters, add and the two process methods read or change that
 * shared instant, while the overloads taking a Date build a separate Calendar and leave it
 * untouched. The no-argument getters work on a one-based month and the Date overloads on
 * Calendar's zero-based month, so their quarter and half-year formulas differ by one.
 */
package kd.epm.eb.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日历工具：持有一个时间点（默认为当前时间），取其年、半年、季度、月、日。月从 1 开始，半年为 1 或 2，季度为 1 到 4。
 */
public class CalendarHelper {

    private final Calendar calendar = Calendar.getInstance();

    public CalendarHelper() {
    }

    public CalendarHelper(Date time) {
        setTime(time);
    }

    /**
     * 设置时间点；null 时保持不变
     */
    public void setTime(Date time) {
        if (time != null) {
            calendar.setTime(time);
        }
    }

    public Date getTime() {
        return calendar.getTime();
    }

    /**
     * 在当前时间点上增减，field 为 Calendar 的字段常量
     */
    public void add(int field, int amount) {
        calendar.add(field, amount);
    }

    public int getCurrentlyYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getCurrentlyMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getCurrentlyDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getCurrentlyQuarter() {
        // Works on the one-based month: month 8 gives (8 - 1) / 3 + 1 = 3.
        return (getCurrentlyMonth() - 1) / 3 + 1;
    }

    public int getCurrentlyHalfYear() {
        return getCurrentlyMonth() <= 6 ? 1 : 2;
    }

    public int getCurrentlyYear(Date date) {
        return of(date).get(Calendar.YEAR);
    }

    public int getCurrentlyQuarter(Date date) {
        // Calendar.MONTH is zero-based here, so no minus one is needed: the eighth month is 7, and
        // 7 / 3 + 1 = 3.
        return of(date).get(Calendar.MONTH) / 3 + 1;
    }

    public int getCurrentlyHalfYear(Date date) {
        // Zero-based month, so values 0 to 5 are the first half.
        return of(date).get(Calendar.MONTH) < 6 ? 1 : 2;
    }

    /**
     * 把时间点设为当天 23:59:59.999
     */
    public void processSetMaxTime() {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /**
     * 把时间点设为当天 00:00:00.000
     */
    public void processClearTime() {
        clearTime(calendar);
    }

    /**
     * 给定日期当天的 00:00:00.000；null 返回 null
     */
    public static Date clearTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = of(date);
        clearTime(c);
        return c.getTime();
    }

    /**
     * 给定日期当天的开始时刻 00:00:00.000
     */
    public Date getStartDate(Date date) {
        return clearTime(date);
    }

    /**
     * 给定日期的前一天（00:00:00.000）；null 返回 null
     */
    public Date getDayBefore(Date date) {
        if (date == null) {
            return null;
        }
        // Time is cleared before stepping back, and the DAY_OF_MONTH subtraction rolls over month
        // and year, so the first day of a month gives the last day of the previous one at
        // midnight.
        Calendar c = of(date);
        clearTime(c);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    private static Calendar of(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static void clearTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }
}
