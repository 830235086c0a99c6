package kd.epm.eb.common.ebcommon.spread.formula.ptg;

/**
 * An operator or function token. It takes its operands from the tokens before it in reverse
 * polish order.
 */
public abstract class OperationPtg extends Ptg {

    public final static int TYPE_UNARY = 0;
    public final static int TYPE_BINARY = 1;
    public final static int TYPE_FUNCTION = 2;

    /**
     * One of TYPE_UNARY, TYPE_BINARY or TYPE_FUNCTION.
     */
    public abstract int getType();

    public abstract int getNumberOfOperands();

    /**
     * The formula text of this operation applied to the given operand texts.
     */
    public abstract String toFormulaString(String[] operands);

    /**
     * Operators take their operands as values unless they say otherwise.
     */
    @Override
    public byte getDefaultOperandClass() {
        return Ptg.CLASS_VALUE;
    }
}
