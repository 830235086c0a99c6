/*
 * Callbacks around writing an expression into a shared buffer, operator text rewriting, and an
 * opt-in for value output on nested expressions, which defaults to off.
 */
package kd.epm.eb.common.ebcommon.spread.formula;

import kd.epm.eb.common.ebcommon.spread.formula.expr.Expression;

public interface ICustomerFormat {

	void beforeOutput(Expression ex,StringBuffer sb);
	
	void afterOutput(Expression ex,StringBuffer sb);
	
	String formatOP(String op);
	
	default boolean isOutputValueExpress(){ return false; }
	
	default void outputValueOnNestExpress(Expression ex,StringBuffer sb) {}
}
