/*
 * Boolean constant token. Parse2RPN makes it from TRUE or FALSE in any letter case, and it always
 * writes back in upper case.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

/**
 * 布尔常量 TRUE / FALSE
 */
public class BoolPtg extends Ptg {

    private final boolean value;

    public BoolPtg(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String toFormulaString() {
        return value ? "TRUE" : "FALSE";
    }

    @Override
    public byte getDefaultOperandClass() {
        return Ptg.CLASS_VALUE;
    }

    @Override
    public Object clone() {
        return new BoolPtg(value);
    }
}
