package kd.epm.eb.olap.enums;

public enum DataRowEnum {
    CUSTOM, DATA;

    public Object getIndex() {
        // GAP: body to write
        return null;
    }
}
