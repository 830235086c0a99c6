/*
 * Lets a lambda handle after-events by action name alone; the NotifyEvent overload only forwards
 * the event's action name.
 */
package kd.epm.eb.ebSpread.domain.view.event;

import kd.epm.eb.ebSpread.domain.view.event.EventConstant.ActionName;

/**
 * 报表后事件处理接听
 */
@FunctionalInterface
public interface IAfterEventHandle
{
	public void afterSpreadEventHandle(ActionName actionName);
	
	public default void afterSpreadEventHandle(NotifyEvent event)
	{
		this.afterSpreadEventHandle(event.getActionName());
	}
}
