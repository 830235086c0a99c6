/*
 * Name node that writes its stored text exactly as given, with no quoting or escaping, between the
 * formatter hooks.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;

public class NameExpr extends Expression {
	private String name;

	public NameExpr(String n) {
		this.name = n;
	}

	public void output(StringBuffer buffer, ICustomerFormat c) {
		if (c != null) {
			c.beforeOutput(this, buffer);
		}
		buffer.append(this.name);
		if (c != null) {
			c.afterOutput(this, buffer);
		}
	}
}
