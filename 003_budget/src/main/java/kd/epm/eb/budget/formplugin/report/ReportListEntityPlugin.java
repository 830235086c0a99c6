/*
 * Replaces the list's data provider with ReportListDataProvider when the model, year and period
 * fields all hold values. It passes the model id, year number, period id and this page's cache;
 * otherwise the default provider stays in place.
 */
package kd.epm.eb.budget.formplugin.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 报表模式
 *
 */
public class ReportListEntityPlugin extends AbstractListPlugin {

	private static final String model = "model";
	private static final String year = "year";
	private static final String period = "period";

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// 修改数据集的提供实例
		DynamicObject modelObj = (DynamicObject) getModel().getValue(model);
		DynamicObject yearObj = (DynamicObject) getModel().getValue(year);
		DynamicObject periodObj = (DynamicObject) getModel().getValue(period);
        if (modelObj != null && yearObj != null && periodObj != null) {
            // The year is passed by its number, while model and period are passed by id.
            args.setListDataProvider(new ReportListDataProvider(modelObj.getString("id"), yearObj.getString("number"),
                    periodObj.getString("id"), this.getPageCache()));
        }
        // The base handler runs after the provider has been chosen.
        super.beforeCreateListDataProvider(args);
	}
}
