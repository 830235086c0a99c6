/*
 * The unary plus operator token, which takes one operand; the array form puts '+' before that
 * operand's text, and the no-argument form returns the bare sign.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

/**
 * 一元运算符 "+"
 */
public class UnaryPlusPtg extends OperationPtg {

    private static final char PLUS = '+';

    public UnaryPlusPtg() {
    }

    @Override
    public int getType() {
        return TYPE_UNARY;
    }

    @Override
    public int getNumberOfOperands() {
        return 1;
    }

    @Override
    public String toFormulaString() {
        return "+";
    }

    /**
     * Expects one operand: {"A1"} gives "+A1".
     */
    @Override
    public String toFormulaString(String[] operands) {
        // Because operands[0] is a String, + here joins text, so the char becomes a leading "+"
        // and is not added as a number.
        return PLUS + operands[0];
    }

    @Override
    public Object clone() {
        return new UnaryPlusPtg();
    }
}
