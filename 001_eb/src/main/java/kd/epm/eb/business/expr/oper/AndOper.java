package kd.epm.eb.business.expr.oper;

/**
 * Logical and.
 */
public class AndOper extends AbstractOper {

    public AndOper() {
        super("AND", OperationType.LOGIC_AND_OP);
    }
}
