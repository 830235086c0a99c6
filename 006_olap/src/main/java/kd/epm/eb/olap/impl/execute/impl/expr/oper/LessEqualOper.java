package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Token class for the <= operator, whose SID is LESSEQUAL_OP.
 */
public class LessEqualOper extends AbstractOper {

    public final static int sid = OperationType.LESSEQUAL_OP;
    public final static String OPER = "<=";

    @Override
    public int getSID() {
        return sid;
    }

    @Override
    public String getOper() {
        return OPER;
    }
}
