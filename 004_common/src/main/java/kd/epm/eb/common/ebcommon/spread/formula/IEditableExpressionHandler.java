/*
 * Callback whose returned expression replaces the visited node during the editable walk.
 */
package kd.epm.eb.common.ebcommon.spread.formula;

import kd.epm.eb.common.ebcommon.spread.formula.expr.Expression;

public interface IEditableExpressionHandler {

	/**
	 * @return 返回替换后的表达式
	 */
	Expression handle(Expression exp);
}
