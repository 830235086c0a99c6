package kd.epm.eb.business.easupgrade.utils;

import java.util.List;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;

public class EASUpgradeUtils {

    public static String getDataCenter(Long value) {
        // GAP: body to write
        return null;
    }

    public static void dealException(String value, Exception ex, List results) {
        // GAP: body to write
    }

    public static ILocaleString getLocaleStr(Row row, String value) {
        // GAP: body to write
        return null;
    }

    public static String getNumber(String key) {
        // GAP: body to write
        return null;
    }

    public static ILocaleString getLocaleStr(Row row, String value, String viewNameKey) {
        // GAP: body to write
        return null;
    }

    public static Object getNumber1(Object value, String value2) {
        // GAP: body to write
        return null;
    }

    public static String getNumber(String key, String value) {
        // GAP: body to write
        return null;
    }
}
