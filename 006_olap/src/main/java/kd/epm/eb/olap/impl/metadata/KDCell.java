package kd.epm.eb.olap.impl.metadata;

import kd.epm.eb.olap.api.metadata.IKDCell;
import java.util.List;
import kd.epm.eb.common.model.BgData;

public class KDCell {

    public static IKDCell of(String[] meta) {
        // GAP: body to write
        return null;
    }

    public KDCell(KDCellMeta kdCellMeta) {
        // GAP: body to write
    }

    public KDCell(Object value) {
        // GAP: body to write
    }

    public void setValue(Object value) {
        // GAP: body to write
    }

    public static IKDCell of(BgData bgData, Object value, List dimensions) {
        // GAP: body to write
        return null;
    }

    public static IKDCell of(Object[] row) {
        // GAP: body to write
        return null;
    }

    public static IKDCell of(Object[] members, Object value) {
        // GAP: body to write
        return null;
    }
}
