/*
 * Operator node for the comma separator; its id comes from OperationType.COMMA_OP and its text
 * from the "," constant.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class CommaOper extends AbstractOper {

    @Override
    public int getSID() {
        return OperationType.COMMA_OP;
    }
    @Override
    public String getOper() {
        return OPER;
    }

    @Override
    public String toString() {
        return OPER;
    }

    public final static int sid = OperationType.COMMA_OP;
    public final static String OPER = ",";
}
