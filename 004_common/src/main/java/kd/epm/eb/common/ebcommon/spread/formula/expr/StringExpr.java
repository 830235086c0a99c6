/*
 * Writes a string constant back as formula text, between the ICustomerFormat before and after
 * hooks when a format is given.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;

/**
 * A string constant, written in double quotes with inner quotes doubled.
 */
public class StringExpr extends Expression {

	private String value;

	public StringExpr(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void output(StringBuffer buffer, ICustomerFormat c) {
		if (c != null) {
			c.beforeOutput(this, buffer);
		}
		buffer.append('"');
		if (this.value != null) {
			// Doubling inner quotes makes a"b come out as "a""b", and a null value gives "".
			buffer.append(this.value.replace("\"", "\"\""));
		}
		buffer.append('"');
		if (c != null) {
			c.afterOutput(this, buffer);
		}
	}
}
