/*
 * Reports whether the selection is an initial period; it always returns false.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

public class InitPeriodServiceHelper {
	public static boolean isInitPeriod(Object modelId, Object orgId, Object scenarioId, String selectYearNum,
			Object selectPeriodId) {

		return false;
	}

}
