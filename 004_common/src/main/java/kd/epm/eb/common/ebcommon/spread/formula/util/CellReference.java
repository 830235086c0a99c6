package kd.epm.eb.common.ebcommon.spread.formula.util;

public class CellReference {

    public CellReference() {
        // GAP: body to write
    }

    public CellReference(int row, int col) {
        // GAP: body to write
    }

    public void setColAbsolute(boolean colAbsolute) {
        // GAP: body to write
    }

    public void setRowAbsolute(boolean rowAbsolute) {
        // GAP: body to write
    }
}
