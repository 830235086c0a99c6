package kd.epm.eb.common.utils;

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
}
