package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Date;
import java.util.HashMap;

public class StringUtils {

    public static boolean isNotEmpty(Object value) {
        // GAP: body to write
        return false;
    }

    public static boolean isEmpty(Object entityNumber) {
        // GAP: body to write
        return false;
    }

    public static boolean equals(Object value, Object value2) {
        // GAP: body to write
        return false;
    }

    public static String join(Object value, Object value2) {
        // GAP: body to write
        return null;
    }

    public static boolean notEquals(String value, String storageType) {
        // GAP: body to write
        return false;
    }

    public static boolean isNumeric(String id) {
        // GAP: body to write
        return false;
    }

    public static List<String> asList(String value) {
        // GAP: body to write
        return null;
    }

    public static Date isDate(String val) {
        // GAP: body to write
        return null;
    }

    public static Object substring(Object info, int value) {
        // GAP: body to write
        return null;
    }

    public static String replace(String baseMsg, String value, String value2) {
        // GAP: body to write
        return null;
    }

    public static boolean isEmptyArray(String[] _tables) {
        // GAP: body to write
        return false;
    }

    public static String toTrimString(Object value) {
        // GAP: body to write
        return null;
    }

    public static String toNoEmptyString(Object value) {
        // GAP: body to write
        return null;
    }

    public static final String EMPTY = "EMPTY";

    public static String replace(String searchText, HashMap replaceArgs) {
        // GAP: body to write
        return null;
    }
}
