/*
 * Declares a single builder step, doBuild, which takes no arguments and returns nothing.
 */
package kd.epm.eb.ebSpread.domain.view.builder;

public interface IBuilder {
	void doBuild();
}
