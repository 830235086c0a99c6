package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Token class for "=", whose SID is ASSIGNMENT_OP (20): the assignment of a rule and, inside a
 * condition, the equality test.
 */
public class AssignOper extends AbstractOper {

    public final static int sid = OperationType.ASSIGNMENT_OP;
    public final static String OPER = "=";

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
        return "==";
    }
}
