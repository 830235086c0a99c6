package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Token class for the - operator, whose SID is SUB_OP.
 */
public class SubOper extends AbstractOper {

    public final static int sid = OperationType.SUB_OP;
    public final static String OPER = "-";

    @Override
    public int getSID() {
        return sid;
    }

    @Override
    public String getOper() {
        return OPER;
    }

    @Override
    public boolean isUnion() {
        return true;
    }
}
