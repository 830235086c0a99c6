package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Token class for the * operator, whose SID is MULTIPLY_OP.
 */
public class MultiplyOper extends AbstractOper {

    public final static int sid = OperationType.MULTIPLY_OP;
    public final static String OPER = "*";

    @Override
    public int getSID() {
        return sid;
    }

    @Override
    public String getOper() {
        return OPER;
    }
}
