package kd.epm.eb.common.ebcommon.spread.formula.ptg;

public class StringPtg {

    public Object getValue() {
        // GAP: body to write
        return null;
    }
}
