package kd.epm.eb.business.expr.oper;

/**
 * An operator of a formula: its text, which is also the name of its calculation, and its SID
 * from OperationType.
 */
public abstract class AbstractOper {

    private final String oper;

    private final int sid;

    protected AbstractOper(String oper, int sid) {
        this.oper = oper;
        this.sid = sid;
    }

    public String getOper() {
        return oper;
    }

    public int getSID() {
        return sid;
    }

    @Override
    public String toString() {
        return oper;
    }
}
