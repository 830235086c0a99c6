/*
 * Integer literal node backed by BigInteger, written through its decimal text, so values of any
 * size print in full without exponent form.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import java.math.BigInteger;

import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;

public class IntExpr extends Expression {
	private BigInteger value;

	public BigInteger getValue() {
		return this.value;
	}

	public void setValue(BigInteger value) {
		this.value = value;
	}

	public IntExpr() {
	}

	public IntExpr(BigInteger v) {
		this.value = v;
	}

	public void output(StringBuffer buffer, ICustomerFormat c) {
		if (c != null) {
			c.beforeOutput(this, buffer);
		}
		buffer.append(this.value);
		if (c != null) {
			c.afterOutput(this, buffer);
		}
	}
}
