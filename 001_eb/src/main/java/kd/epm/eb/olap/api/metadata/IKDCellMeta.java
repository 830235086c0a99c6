package kd.epm.eb.olap.api.metadata;

public class IKDCellMeta {

    public Object[] getNumber() {
        // GAP: body to write
        return null;
    }
}
