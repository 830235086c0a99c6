package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class Convert {

    public static boolean toBool(Object value, boolean value2) {
        // GAP: body to write
        return false;
    }

    public static BigDecimal toBigDecimal(Object listValue) {
        // GAP: body to write
        return null;
    }

    public static Double toDouble(Object value2) {
        // GAP: body to write
        return null;
    }

    public static int toStr(Object value2) {
        // GAP: body to write
        return 0;
    }

    public static Long toLong(Object value2) {
        // GAP: body to write
        return null;
    }

    public static Integer toInt(Object value2) {
        // GAP: body to write
        return null;
    }

    public static BigInteger toBigInteger(Object value2) {
        // GAP: body to write
        return null;
    }

    public static Boolean toBool(Object value2) {
        // GAP: body to write
        return null;
    }

    public static Date toDate(Object value) {
        // GAP: body to write
        return null;
    }

    public static String toStr(Object value, String value2) {
        // GAP: body to write
        return null;
    }

    public static int toInt(String unit, int value) {
        // GAP: body to write
        return 0;
    }

    public static Long toLong(Object e, long value) {
        // GAP: body to write
        return null;
    }

    public static Stack toLongArray(List list) {
        // GAP: body to write
        return null;
    }
}
