package kd.epm.eb.common.ebcommon.spread.formula.ptg;

public class OperationPtg {

    public String toFormulaString() {
        // GAP: body to write
        return null;
    }

    public byte getDefaultOperandClass() {
        // GAP: body to write
        return 0;
    }

    public int getType() {
        // GAP: body to write
        return 0;
    }

    public String toFormulaString(String[] operands) {
        // GAP: body to write
        return null;
    }

    public int getNumberOfOperands() {
        // GAP: body to write
        return 0;
    }
}
