/*
 * Marks nodes whose id the encode pass replaces; Expression already supplies getUUID.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

public interface Functional {
	String getUUID();
}
