/*
 * Maps an expression node to a code string for its callers.
 */
package kd.epm.eb.common.ebcommon.spread.formula;

import kd.epm.eb.common.ebcommon.spread.formula.expr.Expression;

public interface ICodeSupplier {

	String getCode(Expression exp);
	
}
