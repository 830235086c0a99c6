/*
 * Loads the impl class named by calcType, creates it and runs its calc on the balance.
 */
package kd.epm.eb.control.calc.face;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.control.face.IBudgetBalance;

public class Calculator {
	
	private static final Log log = LogFactory.getLog(Calculator.class);
	
	public static Object calc(IBudgetBalance balance, String calcType) {
		
		try {
			Class<?> cal = Class.forName("kd.epm.eb.control.calc.impl." + calcType);
			ICalculator icalc =  (ICalculator) cal.newInstance();
			return icalc.calc(balance);
		} catch (Throwable e) {
			log.info("" + e);
		}
		
		return null;
	}

}
