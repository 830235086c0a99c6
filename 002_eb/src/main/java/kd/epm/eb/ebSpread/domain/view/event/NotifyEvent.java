/*
 * Describes one spreadsheet action passed to listeners: its source object, its action name, an
 * optional parameter, and a cancel flag a listener can set.
 */
package kd.epm.eb.ebSpread.domain.view.event;

import java.util.EventObject;

import kd.epm.eb.ebSpread.domain.view.event.EventConstant.ActionName;

public class NotifyEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null when the event is built with the source-only constructor.
	 */
	private ActionName name;
	
	private boolean isCancel = false;
	
	private Object param;
	
	public NotifyEvent(Object source)
	{
		super(source);
	}
	
	public NotifyEvent(Object source, ActionName name)
	{
		this(source);
		this.name = name;
	}
	
	public NotifyEvent(Object source, ActionName name, Object param)
	{
		this(source, name);
		this.param = param;
	}
	
	public ActionName getActionName()
	{
		return this.name;
	}
	
	public boolean isCancel()
	{
		return this.isCancel;
	}
	
	public void setCancel(boolean isCancel)
	{
		this.isCancel = isCancel;
	}
	
	public Object getParam()
	{
		return this.param;
	}
}
