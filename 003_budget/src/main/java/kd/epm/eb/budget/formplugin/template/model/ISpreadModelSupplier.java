/*
 * Contract for obtaining a SpreadManager model and handing one back for caching.
 */
package kd.epm.eb.budget.formplugin.template.model;

import kd.epm.eb.ebSpread.domain.view.SpreadManager;

public interface ISpreadModelSupplier {
	
	SpreadManager getSpreadModel();
	
	void cacheSpreadModel(SpreadManager model);
	
}
