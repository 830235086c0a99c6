/*
 * Looks up the budget values by full period number, giving null when the balance or its value map
 * is missing.
 */
package kd.epm.eb.control.calc.impl;

import kd.epm.eb.control.calc.face.ICalculator;
import kd.epm.eb.control.face.IBudgetBalance;

public class Budget_Old implements ICalculator {

	@Override
	public Object calc(IBudgetBalance balance) {
		
		return balance == null || balance.getBudgetValues() == null ? null
				: balance.getBudgetValues().get(
						balance.getFullPeriodNumber(true));
	}

}
