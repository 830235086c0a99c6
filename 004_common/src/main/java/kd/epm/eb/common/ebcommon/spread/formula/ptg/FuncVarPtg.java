package kd.epm.eb.common.ebcommon.spread.formula.ptg;

public class FuncVarPtg {

    public String getName() {
        // GAP: body to write
        return null;
    }

    public int getNumberOfOperands() {
        // GAP: body to write
        return 0;
    }
}
