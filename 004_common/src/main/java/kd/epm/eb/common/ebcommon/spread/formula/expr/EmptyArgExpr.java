/*
 * Placeholder for an omitted argument; it writes nothing and skips the formatter hooks.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;

public class EmptyArgExpr extends Expression {

	@Override
	public void output(StringBuffer buffer, ICustomerFormat c) {
	}
}
