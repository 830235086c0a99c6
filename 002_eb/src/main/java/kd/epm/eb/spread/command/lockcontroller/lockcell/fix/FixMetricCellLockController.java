/*
 * Locks all sheet data and sets the context's stop flag when the page-view Metric member has a use
 * of chain growth rate or year-on-year rate. Only the Metric page entry is examined; every other
 * page dimension is skipped.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricUseEnum;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/***
 * 链接增长率(跟上一年同期对比 、跟上一期比较) 的不可编辑单元格
 * 
 */
public class FixMetricCellLockController implements ISpreadLockControl {
	// region Private Fields

	private static final Log log = LogFactory.getLog(FixMetricCellLockController.class);

	// endregion Private Fields

	// region Public Methods

	@Override
	public void controlfix(FixSpreadLockContext styleControlContext) {
		
		String DARKCOLOR = "#E6E8EE";
		//维度指标
		IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
		for(Map.Entry<String, PageViewDimMember> stringStringEntry : ebSpreadManager.getPageViewDims().entrySet())
		{
			if(!SysDimensionEnum.Metric.getNumber().equals(stringStringEntry.getKey()))
				continue;
			String useType = stringStringEntry.getValue().getUse();
			if (MetricUseEnum.ChainGrowthRate.getIndex().equals(useType) ||
			MetricUseEnum.YearOnYearRate.getIndex().equals(useType)) {
				styleControlContext.lockAllData(null,DARKCOLOR);
				// Sets the context's stop flag after locking, so the context can tell that the
				// sheet is already fully locked.
				styleControlContext.setStopcommand(true);
				log.info("locked by FixMetricCellLockController");
				break;
			}

			// Ends the loop after the Metric entry whether or not it matched, since a map holds at
			// most one entry for that key.
			break;

		}

		return;
	}
	// endregion Public Methods
}
