package kd.epm.eb.olap.impl.execute.impl.expr.oper;

import java.io.Serializable;

/**
 * Operator token of a rule formula: its SID from {@link OperationType}, its text in formulas and
 * MDX, and its text in multidimensional (Shrek) expressions.
 */
public abstract class AbstractOper implements Serializable {

    public abstract int getSID();

    public abstract String getOper();

    /**
     * Text of the operator in a Shrek expression; the formula text unless an operator says
     * otherwise.
     */
    public String getOperForShrek() {
        return getOper();
    }

    /**
     * Whether the ranges of the two operands are joined (true) or intersected (false) when the
     * range an expression touches is analysed: a sum has data where either side has, a product
     * only where both have.
     */
    public boolean isUnion() {
        return false;
    }

    @Override
    public String toString() {
        return getOper();
    }
}
