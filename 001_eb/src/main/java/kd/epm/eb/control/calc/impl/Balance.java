/*
 * Returns the balance's own balance value, or null when no balance is given.
 */
package kd.epm.eb.control.calc.impl;

import kd.epm.eb.control.calc.face.ICalculator;
import kd.epm.eb.control.face.IBudgetBalance;

public class Balance implements ICalculator {

	@Override
	public Object calc(IBudgetBalance balance) {
		if (balance == null) {
			return null;
		}
		return balance.getBalance();
	}

}
