/*
 * Receives a NotifyEvent before and after a spreadsheet action; batch processing is reported
 * unsupported for every action unless overridden.
 */
package kd.epm.eb.ebSpread.domain.view.event;

import kd.epm.eb.ebSpread.domain.view.event.EventConstant.ActionName;

public interface ISpreadListener
{
	public void doBeforeNotify(NotifyEvent event);
	
	public void doAfterNotify(NotifyEvent event);
	 
	public default boolean isSupportBatchProcess(ActionName name){ return false; } 
	
}
