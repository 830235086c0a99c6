/*
 * Divides actual by budget, both computed through Calculator by enum number, giving a ratio
 * rounded to eight places.
 */
package kd.epm.eb.control.calc.impl;

import java.math.BigDecimal;

import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.calc.face.Calculator;
import kd.epm.eb.control.calc.face.ICalculator;
import kd.epm.eb.control.face.IBudgetBalance;

public class Rate implements ICalculator {

	@Override
	public Object calc(IBudgetBalance balance) {
		BigDecimal budget = (BigDecimal) Calculator.calc(balance, CalculatorTypeEnum.BUDGET.getNumber());
		BigDecimal actual = (BigDecimal) Calculator.calc(balance, CalculatorTypeEnum.ACTUAL.getNumber());
		// Missing values or a zero budget give zero rather than null.
		return calcRate(budget, actual);
	}

}
