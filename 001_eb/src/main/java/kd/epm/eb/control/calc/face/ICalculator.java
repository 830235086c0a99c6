/*
 * Contract for one balance calculation, plus helpers the implementations share.
 */
package kd.epm.eb.control.calc.face;

import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.control.face.IBudgetBalance;

public interface ICalculator {
	
	public Object calc(IBudgetBalance balance);
	
	/**
	 * Null counts as absent: add(null, 5) is 5, and add(null, null) is null.
	 */
	default BigDecimal add(BigDecimal a, BigDecimal b) {
		if (b != null) {
			if (a == null) {
				return b;
			} else {
				return a.add(b);
			}
		} else {
			return a;
		}
	}
	
	/**
	 * Null when the balance, its actual values or the map for number is absent.
	 */
	default BigDecimal getActualOld(IBudgetBalance balance, String number) {
		
		if (balance == null || balance.getActualValues() == null) {
			return null;
		}
		
		if (balance.getActualValues().get(number) == null) {
			return null;
		}
		
		return (BigDecimal) ((Map) balance.getActualValues().get(number)).get(
				balance.getFullPeriodNumber(true));
	}
	
	/**
	 * Zero when either value is null or budget is zero; 30/120 gives 0.25000000.
	 */
	default Object calcRate(BigDecimal budget, BigDecimal actual) {
		if (actual != null && budget != null && BigDecimal.ZERO.compareTo(budget) != 0) {
			return actual.divide(budget, 8, BigDecimal.ROUND_HALF_UP);
		}
		
		return BigDecimal.ZERO;
	}

}
