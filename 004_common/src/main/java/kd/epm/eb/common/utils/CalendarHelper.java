package kd.epm.eb.common.utils;

import java.util.Date;

public class CalendarHelper {

    public CalendarHelper(Date bizTime) {
        // GAP: body to write
    }

    public CalendarHelper() {
        // GAP: body to write
    }

    public int getCurrentlyYear() {
        // GAP: body to write
        return 0;
    }

    public int getCurrentlyMonth() {
        // GAP: body to write
        return 0;
    }

    public void setTime(Object time) {
        // GAP: body to write
    }

    public boolean getCurrentlyHalfYear() {
        // GAP: body to write
        return false;
    }

    public boolean getCurrentlyQuarter() {
        // GAP: body to write
        return false;
    }

    public Object getCurrentlyDay() {
        // GAP: body to write
        return null;
    }

    public int getCurrentlyYear(Date date) {
        // GAP: body to write
        return 0;
    }

    public void processSetMaxTime() {
        // GAP: body to write
    }

    public Date getTime() {
        // GAP: body to write
        return null;
    }

    public int getCurrentlyHalfYear(Date bizTime) {
        // GAP: body to write
        return 0;
    }

    public int getCurrentlyQuarter(Date bizTime) {
        // GAP: body to write
        return 0;
    }

    public static Date clearTime(Date date) {
        // GAP: body to write
        return null;
    }

    public Object getStartDate(Date date) {
        // GAP: body to write
        return null;
    }

    public Object getDayBefore(Date toChangeDate) {
        // GAP: body to write
        return null;
    }

    public void processClearTime() {
        // GAP: body to write
    }
}
