/*
 * Reads the old-style actual value kept under the Execute key for the full period.
 */
package kd.epm.eb.control.calc.impl;

import kd.epm.eb.control.calc.face.ICalculator;
import kd.epm.eb.control.face.IBudgetBalance;

public class Execute_Old implements ICalculator {

	@Override
	public Object calc(IBudgetBalance balance) {
		return getActualOld(balance, "Execute");

	}

}
