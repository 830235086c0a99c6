/*
 * Sums occupation, execute and actual changes for the balance, each computed through Calculator by
 * its enum number.
 */
package kd.epm.eb.control.calc.impl;

import java.math.BigDecimal;

import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.calc.face.Calculator;
import kd.epm.eb.control.calc.face.ICalculator;
import kd.epm.eb.control.face.IBudgetBalance;

public class Actual implements ICalculator {

	@Override
	public Object calc(IBudgetBalance balance) {
		
		BigDecimal actual = null;
		BigDecimal occupation = (BigDecimal) Calculator.calc(balance, CalculatorTypeEnum.OCCUPATION.getNumber());
		BigDecimal execute = (BigDecimal) Calculator.calc(balance, CalculatorTypeEnum.EXECUTE.getNumber());
		BigDecimal actualChanges = (BigDecimal) Calculator.calc(balance, CalculatorTypeEnum.ACTUALCHANGES.getNumber());
		
		// add skips nulls, so missing parts are ignored and the result is null only when all three
		// are null; for example 10, null and 5 give 15.
		actual = add(actual, occupation);
		actual = add(actual, execute);
		actual = add(actual, actualChanges);
		
		return actual;
	}

}
