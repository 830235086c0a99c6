package kd.epm.eb.business.expr.oper;

/**
 * Logical or.
 */
public class OrOper extends AbstractOper {

    public OrOper() {
        super("OR", OperationType.LOGIC_OR_OP);
    }
}
