/*
 * Callback for the plain pre-order walk; it sees every node, parents first.
 */
package kd.epm.eb.common.ebcommon.spread.formula;

import kd.epm.eb.common.ebcommon.spread.formula.expr.Expression;

public interface IExpressionHandler {

	void handle(Expression exp);
}
