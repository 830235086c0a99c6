/*
 * Binary node for '+': evaluates the left subtree, then the right, and returns their exact
 * BigDecimal sum.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;

public class AddingExpression extends Expression{


    public  AddingExpression(Iexpression leftExpr, Iexpression rightExpr) {
        super(leftExpr, rightExpr, "+");
    }

    @Override
    protected BigDecimal getResult() {
        return this.getLeftExpr().calculate().add(this.getRightExpr().calculate());
    }
}
