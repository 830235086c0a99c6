package kd.epm.eb.olap.impl.metadata;

public class KDCellMeta {

    public KDCellMeta() {
        // GAP: body to write
    }

    public KDCellMeta(String[] values) {
        // GAP: body to write
    }

    public static Object of(String[] memberArray) {
        // GAP: body to write
        return null;
    }
}
