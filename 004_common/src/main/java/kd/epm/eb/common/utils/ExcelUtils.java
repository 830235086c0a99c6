package kd.epm.eb.common.utils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelUtils {

    public static String xy2Pos(int value, int value2) {
        // GAP: body to write
        return null;
    }

    public static String int2pos(int i) {
        // GAP: body to write
        return null;
    }

    public static Point pos2Point(String pointStr) {
        // GAP: body to write
        return null;
    }

    public static int[] pos2XY(String startposition) {
        // GAP: body to write
        return null;
    }

    public static int pos2X(String pointStr) {
        // GAP: body to write
        return 0;
    }

    public static int pos2Y(String pointStr) {
        // GAP: body to write
        return 0;
    }

    public static boolean isOverlap(String key, String value) {
        // GAP: body to write
        return false;
    }

    public static boolean isOverlap(Object rangeSelect, Object valueRange) {
        // GAP: body to write
        return false;
    }

    public static void xlsx2xls(Object xssfWb, HSSFWorkbook hssfWb) {
        // GAP: body to write
    }
}
