/*
 * Contract for a formula tree node: operator text, two children, a BigDecimal calculate, and a
 * context passed in through setContext.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;

public interface Iexpression {

    public String getOperation();

    public Iexpression getLeftExpr();

    public Iexpression getRightExpr();

    public BigDecimal calculate();

    public ExpressionContext getContext();
    public void setContext(ExpressionContext context);
}
