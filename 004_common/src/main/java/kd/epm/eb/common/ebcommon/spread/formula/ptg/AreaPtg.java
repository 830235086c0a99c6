package kd.epm.eb.common.ebcommon.spread.formula.ptg;

public class AreaPtg {

    public int getFirstRow() {
        // GAP: body to write
        return 0;
    }

    public int getFirstColumn() {
        // GAP: body to write
        return 0;
    }

    public int getLastRow() {
        // GAP: body to write
        return 0;
    }

    public int getLastColumn() {
        // GAP: body to write
        return 0;
    }

    public boolean isFirstColRelative() {
        // GAP: body to write
        return false;
    }

    public boolean isLastColRelative() {
        // GAP: body to write
        return false;
    }

    public boolean isFirstRowRelative() {
        // GAP: body to write
        return false;
    }

    public boolean isLastRowRelative() {
        // GAP: body to write
        return false;
    }
}
