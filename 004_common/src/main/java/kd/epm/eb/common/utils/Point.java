package kd.epm.eb.common.utils;

public class Point {
    public int x;
    public int y;

    public Point() {
        // GAP: body to write
    }

    public Point(int value, int value2) {
        // GAP: body to write
    }

    public Point(Object value, Object value2) {
        // GAP: body to write
    }
}
