package kd.epm.eb.common.ebcommon.spread.formula.ptg;

public class Ref3DPtg {

    public String getSheetName() {
        // GAP: body to write
        return null;
    }

    public int getRow() {
        // GAP: body to write
        return 0;
    }

    public int getColumn() {
        // GAP: body to write
        return 0;
    }

    public boolean isColRelative() {
        // GAP: body to write
        return false;
    }

    public boolean isRowRelative() {
        // GAP: body to write
        return false;
    }
}
