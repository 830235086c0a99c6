package kd.epm.eb.common.utils;

public class Counter {

    public int getSize() {
        // GAP: body to write
        return 0;
    }

    public void setSize(Object size) {
        // GAP: body to write
    }
}
