/*
 * Registers and removes listeners for an action name, with before and after events kept apart; the
 * unregister methods hand back the listener that was removed.
 */
package kd.epm.eb.ebSpread.domain.view.event;

import kd.epm.eb.ebSpread.domain.view.event.EventConstant.ActionName;

public interface IRegisterEvent
{
	public void registerBeforeEvent(ActionName name, NotifyListener ls);
	
	public void registerAfterEvent(ActionName name, NotifyListener ls);
	
	public NotifyListener unregisterBeforeEvent(ActionName name);
	
	public NotifyListener unregisterAfterEvent(ActionName name);
	
}
