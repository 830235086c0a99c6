package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Token class for the AND operator, whose SID is LOGIC_AND_OP.
 */
public class AndOper extends AbstractOper {

    public final static int sid = OperationType.LOGIC_AND_OP;
    public final static String OPER = "AND";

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
        return "&&";
    }
}
