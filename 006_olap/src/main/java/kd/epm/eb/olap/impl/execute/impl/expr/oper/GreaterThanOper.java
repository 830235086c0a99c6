package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Token class for the > operator, whose SID is GREATERTHAN_OP.
 */
public class GreaterThanOper extends AbstractOper {

    public final static int sid = OperationType.GREATERTHAN_OP;
    public final static String OPER = ">";

    @Override
    public int getSID() {
        return sid;
    }

    @Override
    public String getOper() {
        return OPER;
    }
}
