package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.oper.AbstractOper;
import kd.epm.eb.business.expr.oper.OperationType;

/**
 * An expression built around an operator; comparisons and logic give Boolean, arithmetic gives
 * Number.
 */
public abstract class OperationExpr extends AbstractExpr {

    private AbstractOper operType;

    public OperationExpr() {
    }

    public OperationExpr(AbstractOper operType) {
        this.operType = operType;
    }

    public AbstractOper getOperType() {
        return operType;
    }

    public void setOperType(AbstractOper operType) {
        this.operType = operType;
    }

    @Override
    public Type getReturnType() {
        if (operType == null) {
            return Type.All;
        }
        Type type = OperationType.getReturnTypeBySid(operType.getSID());
        return type == null ? Type.All : type;
    }
}
