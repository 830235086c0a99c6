package kd.epm.eb.common.ebcommon.spread.formula.ptg;

public class BoolPtg {

    public boolean getValue() {
        // GAP: body to write
        return false;
    }
}
