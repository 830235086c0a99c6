/*
 * A decimal constant token that prints its BigDecimal with toPlainString, so a value of 1E+3
 * prints as 1000 rather than in exponent form; a null value prints as an empty string.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

import java.math.BigDecimal;

/**
 * 小数常量
 */
public class NumberPtg extends Ptg {

    private final BigDecimal value;

    public NumberPtg(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public String toFormulaString() {
        return value == null ? "" : value.toPlainString();
    }

    @Override
    public byte getDefaultOperandClass() {
        return Ptg.CLASS_VALUE;
    }

    @Override
    public Object clone() {
        return new NumberPtg(value);
    }
}
