/*
 * Contract for holders of an IEbSpreadManager: read it, replace it, and ask for it to be cached.
 */
package kd.epm.eb.spread.template.spread;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public interface IReportModelSupport {

	IEbSpreadManager getSpreadManager() ;
	
	void setEbSpreadManager(IEbSpreadManager ebSpreadManager);

	void cacheSpreadManager();

}
