package kd.epm.eb.common.ebcommon.spread.formula.ptg;

public class NamePtg {

    public String getText() {
        // GAP: body to write
        return null;
    }
}
