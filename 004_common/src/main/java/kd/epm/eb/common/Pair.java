package kd.epm.eb.common;

public class Pair<T, U> {

    public Pair() {
        // GAP: body to write
    }

    public Pair(T first, U second) {
        // GAP: body to write
    }

    public Object p2;
    public T p1;

    public static Object onePair(String leftMdx, String rightMdx) {
        // GAP: body to write
        return null;
    }
}
