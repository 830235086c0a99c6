/*
 * Binary node for '*': evaluates the left subtree, then the right, and returns their exact
 * product, whose scale is the sum of both scales.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;

public class MultExpresstion extends Expression{
    public MultExpresstion(Iexpression leftExpr, Iexpression rightExpr) {
        super(leftExpr, rightExpr, "*");
    }

    @Override
    protected BigDecimal getResult() {
        return this.getLeftExpr().calculate().multiply(this.getRightExpr().calculate());
    }
}
