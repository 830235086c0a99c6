/*
 * Binary node for '-': evaluates the left subtree first and subtracts the right subtree's exact
 * result from it.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;

public class SubExpresstion extends Expression{

    public SubExpresstion(Iexpression leftExpr, Iexpression rightExpr) {
        super(leftExpr, rightExpr, "-");
    }

    @Override
    protected BigDecimal getResult() {
        return this.getLeftExpr().calculate().subtract(this.getRightExpr().calculate());
    }
}
