/*
 * Single callback that receives a NotifyEvent for a registered action.
 */
package kd.epm.eb.ebSpread.domain.view.event;

public interface NotifyListener 
{
	public void doNotify(NotifyEvent event);
}
