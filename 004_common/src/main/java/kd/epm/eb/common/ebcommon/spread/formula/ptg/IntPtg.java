/*
 * Integer constant token. The BigInteger lets Parse2RPN keep a digit run of any length, and clone
 * can share it because BigInteger is immutable.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

import java.math.BigInteger;

/**
 * 整数常量
 */
public class IntPtg extends Ptg {

    private final BigInteger value;

    public IntPtg(BigInteger value) {
        this.value = value;
    }

    public BigInteger getValue() {
        return value;
    }

    @Override
    public String toFormulaString() {
        // Writes plain decimal digits, so text "007" comes back as 7.
        return String.valueOf(value);
    }

    @Override
    public byte getDefaultOperandClass() {
        return Ptg.CLASS_VALUE;
    }

    @Override
    public Object clone() {
        return new IntPtg(value);
    }
}
