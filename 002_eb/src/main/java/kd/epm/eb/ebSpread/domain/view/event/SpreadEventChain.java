/*
 * Keeps at most one before-listener and one after-listener per action name in two EnumMaps.
 * Registering again under the same name replaces the earlier listener, and getListener picks the
 * map by its boolean flag.
 */
package kd.epm.eb.ebSpread.domain.view.event;

import java.util.EnumMap;
import java.util.Map;

import kd.epm.eb.ebSpread.domain.view.event.EventConstant.ActionName;

public class SpreadEventChain implements IRegisterEvent
{
	/**
	 * EnumMap rejects a null key on put, so registering with a null action name throws
	 * NullPointerException, while lookups with null just find nothing.
	 */
	private Map<ActionName,NotifyListener> beforeChain = new EnumMap<ActionName, NotifyListener>(ActionName.class);
	
	private Map<ActionName,NotifyListener> afterChain = new EnumMap<ActionName, NotifyListener>(ActionName.class);
	
	@Override
	public void registerBeforeEvent(ActionName name, NotifyListener ls) {
		this.beforeChain.put(name, ls);
	}

	@Override
	public void registerAfterEvent(ActionName name, NotifyListener ls) {
		this.afterChain.put(name, ls);
	}

	@Override
	public NotifyListener unregisterBeforeEvent(ActionName name) {
		return this.beforeChain.remove(name);
	}

	@Override
	public NotifyListener unregisterAfterEvent(ActionName name) {
		return this.afterChain.remove(name);
	}
	
	public boolean containsBeforeActionName(ActionName name)
	{
		return this.beforeChain.containsKey(name);
	}
	
	public boolean containsAfterActionName(ActionName name)
	{
		return this.afterChain.containsKey(name);
	}
	
	public NotifyListener getListener(boolean isBeforeEvent, ActionName name)
	{
		return isBeforeEvent ? this.beforeChain.get(name) : this.afterChain.get(name);
	}
 
}
