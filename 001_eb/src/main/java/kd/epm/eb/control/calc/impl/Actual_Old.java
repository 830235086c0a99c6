/*
 * Old-style actual: sums the old occupation, execute and actual-change results, each computed
 * through Calculator by its enum number.
 */
package kd.epm.eb.control.calc.impl;

import java.math.BigDecimal;

import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.calc.face.Calculator;
import kd.epm.eb.control.calc.face.ICalculator;
import kd.epm.eb.control.face.IBudgetBalance;

public class Actual_Old implements ICalculator {

	@Override
	public Object calc(IBudgetBalance balance) {
		
		BigDecimal actual = null;
		BigDecimal occupation = (BigDecimal) Calculator.calc(balance, CalculatorTypeEnum.OCCUPATION_OLD.getNumber());
		BigDecimal execute = (BigDecimal) Calculator.calc(balance, CalculatorTypeEnum.EXECUTE_OLD.getNumber());
		BigDecimal actualChanges = (BigDecimal) Calculator.calc(balance, CalculatorTypeEnum.ACTUALCHANGES_OLD.getNumber());
		
		// Starting from null, add ignores missing parts: null, 4 and 6 give 10, and three nulls
		// give null, not zero.
		actual = add(actual, occupation);
		actual = add(actual, execute);
		actual = add(actual, actualChanges);
		
		return actual;
	}

}
