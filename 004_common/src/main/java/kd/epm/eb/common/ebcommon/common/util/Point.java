package kd.epm.eb.common.ebcommon.common.util;

public class Point {

    public Point() {
        // GAP: body to write
    }

    public Point(int value, int value2) {
        // GAP: body to write
    }

    public int y;
    public int x;
}
