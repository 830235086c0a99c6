package kd.epm.eb.common;

public class Page<T> {

    public int getTotal() {
        // GAP: body to write
        return 0;
    }

    public int getSize() {
        // GAP: body to write
        return 0;
    }

    public Object getRecords() {
        // GAP: body to write
        return null;
    }
}
