package kd.epm.eb.ebSpread.model.dao;

public class Tuple<T, U> {

    public static Object newOne(Object value, Object cols) {
        // GAP: body to write
        return null;
    }

    public T k;
    public U v;
}
