/*
 * Decimal literal node; the BigDecimal is written through its toString, which can use exponent
 * form, e.g. a value built from "1E+3" prints as 1E+3.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import java.math.BigDecimal;

import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;

public class NumberExpr extends Expression {
	private BigDecimal value;

	public void output(StringBuffer buffer, ICustomerFormat c) {
		if (c != null) {
			c.beforeOutput(this, buffer);
		}
		buffer.append(this.value);
		if (c != null) {
			c.afterOutput(this, buffer);
		}
	}

	public NumberExpr(BigDecimal value) {
		this.value = value;
	}

	public NumberExpr() {
	}
}
