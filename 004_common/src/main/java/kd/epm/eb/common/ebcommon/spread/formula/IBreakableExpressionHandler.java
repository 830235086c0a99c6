package kd.epm.eb.common.ebcommon.spread.formula;

import kd.epm.eb.common.ebcommon.spread.formula.expr.Expression;

/**
 * Handler for the walk that can skip a node's children.
 */
public interface IBreakableExpressionHandler {

	/**
	 * @return 返回true 继续遍历 false 结束
	 */
	boolean handle(Expression exp);
}
