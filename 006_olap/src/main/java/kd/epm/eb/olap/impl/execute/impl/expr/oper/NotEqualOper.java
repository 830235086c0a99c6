package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Token class for the <> operator, whose SID is NOTEQUAL_OP.
 */
public class NotEqualOper extends AbstractOper {

    public final static int sid = OperationType.NOTEQUAL_OP;
    public final static String OPER = "<>";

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
        return "!=";
    }
}
