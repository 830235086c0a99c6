/*
 * Leaf node holding one BigDecimal. With no children, calculate only returns the number, and
 * toString prints it instead of a parenthesized pair.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;

public class NumberExpression extends Expression{

    private BigDecimal number;

    public NumberExpression(BigDecimal number) {
        super(null, null, "self");
        this.number=number;
    }

    @Override
    protected BigDecimal getResult() {
        return this.number;
    }

    @Override
    public String toString() {
        return this.number.toString();
    }
}
