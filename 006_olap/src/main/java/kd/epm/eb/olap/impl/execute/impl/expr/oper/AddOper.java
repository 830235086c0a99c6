package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Token class for the + operator, whose SID is ADD_OP.
 */
public class AddOper extends AbstractOper {

    public final static int sid = OperationType.ADD_OP;
    public final static String OPER = "+";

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
