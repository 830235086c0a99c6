/*
 * Tells whether a model or a report-type index belongs to the EB application, and resolves a form
 * view's application enum. A null model or report type gives false.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class ApplicationUtils {
	
	public static boolean isEB(DynamicObject model) {
		if(null==model)
			return false;
		return isEB(model.getString("reporttype"));
	}
	
	public static boolean isEB(String reportType) {
		if(null==reportType)
			return false;
		return ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(reportType));
	}
	
	public static ApplicationTypeEnum queryApp(IFormView view){
		String appNumber=view.getFormShowParameter().getAppId();
		// The view must not be null. It is passed along with its app id to the lookup.
		return ApplicationTypeEnum.getEnumByNumber(appNumber,view);
	}
}
