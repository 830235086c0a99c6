/*
 * Returns the occupation amount for the balance's calc period number, or null without a balance.
 */
package kd.epm.eb.control.calc.impl;

import kd.epm.eb.control.calc.face.ICalculator;
import kd.epm.eb.control.face.IBudgetBalance;

public class Occupation implements ICalculator {

	@Override
	public Object calc(IBudgetBalance balance) {
		return balance == null ? null : balance.getOccupation(
				balance.getFullPeriodNumberByCalc());
	}

}
