/*
 * Boolean literal node that writes TRUE or FALSE in upper case between the formatter's before and
 * after hooks.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;

public class BoolExpr extends Expression {
	private boolean value;

	public void output(StringBuffer buffer, ICustomerFormat c) {
		if (c != null) {
			c.beforeOutput(this, buffer);
		}
		buffer.append(this.value ? "TRUE" : "FALSE");
		if (c != null) {
			c.afterOutput(this, buffer);
		}
	}

	public BoolExpr(boolean value) {
		this.value = value;
	}
}
