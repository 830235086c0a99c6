package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.Evaluator;

/**
 * A bare name in a formula, e.g. a placeholder that is replaced after parsing. It has no value of
 * its own.
 */
public class NameExpr extends AbstractExpr {

    private String name;

    public NameExpr() {
    }

    public NameExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Object doCalc(Evaluator evaluator) {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
