package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public abstract class AbstractOper {

    public String getOper() {
        // GAP: body to write
        return null;
    }

    public int getSID() {
        // GAP: body to write
        return 0;
    }

    public boolean getOperForShrek() {
        // GAP: body to write
        return false;
    }

    public boolean isUnion() {
        // GAP: body to write
        return false;
    }
}
