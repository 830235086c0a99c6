/*
 * Describes the OR operator: written OR in formulas and MDX and || in Shrek expressions, and the
 * ranges of its two operands are joined during range analysis.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Token class for the OR operator, whose SID is LOGIC_OR_OP.
 */
public class OrOper extends AbstractOper {

    public final static int sid = OperationType.LOGIC_OR_OP;
    public final static String OPER = "OR";

    @Override
    public int getSID() {
        return sid;
    }

    @Override
    public String getOper() {
        return OPER;
    }

    @Override
    public String getOperForShrek() {
        return "||";
    }

    @Override
    public boolean isUnion() {
        // Either side can make the condition true, so its range is the union of both sides.
        return true;
    }
}
