/*
 * Calls the general-ledger balance and cash-flow services through
 * DispatchServiceHelper.invokeBizService. Each call sends the query parameter object's toString as
 * its only argument and decodes the returned JSON text into a list of row maps.
 */
package kd.epm.eb.ebBusiness.model;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;

public class GlServiceHelper {

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getBalance(BalanceQueryParam param) {
		String result = (String) DispatchServiceHelper.invokeBizService("fi", "gl",
				"BalanceService", "getBalance", new Object[] { param.toString() });

		// A null response is passed on as null, not as an empty list, so callers must check for
		// it.
		if (result == null) {
			return null;
		}

		try {
			return (List<Map<String, Object>>) JSONUtils.cast(result, List.class);
		} catch (IOException e) {
			// A JSON decoding failure is rethrown as an unchecked KDException carrying a system
			// error code.
			throw new KDException(BosErrorCode.systemError, new Object[] {e});
		}

	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getCashFlowAmount(CashflowQueryParam param) {
		
	    String result = (String) DispatchServiceHelper.invokeBizService("fi",
	        "gl", "CashflowService", "getCashFlowAmount",
	        new Object[] { param.toString() });
		
	    if (result == null) {
	    	return null;
	    }

		try {
			return (List<Map<String, Object>>) JSONUtils.cast(result, List.class);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.systemError, new Object[] {e});
		}

	}	
}
