/*
 * The binary "*" token, with no state. Parse2RPN appends it after both operands, so "2*3" yields 2
 * 3 *.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

/**
 * 二元运算符 "*"（乘）
 */
public class MultiplyPtg extends OperationPtg {

    private static final String SYMBOL = "*";

    public MultiplyPtg() {
    }

    @Override
    public int getType() {
        return TYPE_BINARY;
    }

    @Override
    public int getNumberOfOperands() {
        return 2;
    }

    @Override
    public String toFormulaString() {
        return SYMBOL;
    }

    /**
     * Expects two operands: {"A1", "B1"} gives "A1*B1".
     */
    @Override
    public String toFormulaString(String[] operands) {
        // Adds no brackets: operands "A1+B1" and "C1" give "A1+B1*C1", so an operand that needs
        // brackets must already hold them.
        return operands[0] + SYMBOL + operands[1];
    }

    @Override
    public Object clone() {
        return new MultiplyPtg();
    }
}
