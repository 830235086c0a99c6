/*
 * Ratio of the old-style actual to the old-style budget, each computed through Calculator by enum
 * number.
 */
package kd.epm.eb.control.calc.impl;

import java.math.BigDecimal;

import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.calc.face.Calculator;
import kd.epm.eb.control.calc.face.ICalculator;
import kd.epm.eb.control.face.IBudgetBalance;

public class Rate_Old implements ICalculator {

	@Override
	public Object calc(IBudgetBalance balance) {
		BigDecimal budget = (BigDecimal) Calculator.calc(balance, CalculatorTypeEnum.BUDGET_OLD.getNumber());
		BigDecimal actual = (BigDecimal) Calculator.calc(balance, CalculatorTypeEnum.ACTUAL_OLD.getNumber());
		// A null on either side or a zero budget yields zero; 50 over 200 gives 0.25000000.
		return calcRate(budget, actual);
	}

}
