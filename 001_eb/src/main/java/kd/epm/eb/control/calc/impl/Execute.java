/*
 * Returns the execute amount for the balance's calc period number, or null when there is no
 * balance.
 */
package kd.epm.eb.control.calc.impl;

import kd.epm.eb.control.calc.face.ICalculator;
import kd.epm.eb.control.face.IBudgetBalance;

public class Execute implements ICalculator {

	@Override
	public Object calc(IBudgetBalance balance) {
		return balance == null ? null : balance.getExecute(
				balance.getFullPeriodNumberByCalc());
	}

}
