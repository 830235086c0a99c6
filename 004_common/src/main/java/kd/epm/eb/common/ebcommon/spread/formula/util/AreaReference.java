package kd.epm.eb.common.ebcommon.spread.formula.util;

public class AreaReference {

    public AreaReference() {
        // GAP: body to write
    }

    public AreaReference(int start_row, int start_col, int end_row, int end_col) {
        // GAP: body to write
    }

    public Object[] getCells() {
        // GAP: body to write
        return null;
    }
}
