package kd.epm.eb.common.utils;

import java.util.Date;
import java.util.Map;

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

    public static Date parseToDate(String cellValue, boolean value) {
        // GAP: body to write
        return null;
    }

    public static Object getDayStartTime(String key) {
        // GAP: body to write
        return null;
    }

    public static Object getDayEndTime(String key) {
        // GAP: body to write
        return null;
    }

    public static Map getTodayTime() {
        // GAP: body to write
        return null;
    }

    public static Map getThisWeekTime() {
        // GAP: body to write
        return null;
    }

    public static Map getThisMonthTime() {
        // GAP: body to write
        return null;
    }

    public static Map getLastMonthTime() {
        // GAP: body to write
        return null;
    }

    public static Map<String, Date> getLastThreeMonthTime() {
        // GAP: body to write
        return null;
    }

    public static Object formatFromStr(String value) {
        // GAP: body to write
        return null;
    }
}
