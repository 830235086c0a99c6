package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;

/**
 * A text literal, written between single quotes.
 */
public class StringExpr extends AbstractExpr {

    private String value;

    public StringExpr() {
    }

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public Object doCalc(Evaluator evaluator) {
        // A literal counts as a non-null operand for the all-null tracking.
        evaluator.setAllNull(false);
        return value;
    }

    @Override
    public Type getReturnType() {
        return Type.String;
    }

    @Override
    public String toString() {
        return "'" + value + "'";
    }
}
