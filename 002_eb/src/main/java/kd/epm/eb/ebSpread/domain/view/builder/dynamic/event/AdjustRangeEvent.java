/*
 * Carries one row or column shift request: the axis index it starts from, whether rows or columns
 * are affected, and the offset to apply. IAdjustRange.isSureAdjust reads these fields to decide
 * which positions move.
 */
package kd.epm.eb.ebSpread.domain.view.builder.dynamic.event;

import java.io.Serializable;

public class AdjustRangeEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int OPRT_ROW = 0;
	
	public static final int OPRT_COL = 1;
	
	private int operation;
	
	private int offSet = 0;
	
	private int axis = -1;
	
	/**
	 * Defaults to true; when cleared, isSureAdjust also moves an end position lying one before the
	 * axis.
	 */
	private boolean isCheck = true;
	
	public AdjustRangeEvent(int axis, int operation, int offSet)
	{
		this.offSet = offSet;
		this.operation = operation;
		this.axis = axis;
	}
	
	public int getOperation()
	{
		return this.operation;
	}
	
	public int getOffSet()
	{
		return this.offSet;
	}
	
	public boolean isOperateRow()
	{
		return this.operation == OPRT_ROW;
	}
 
	public int getAxis()
	{
		return this.axis;
	}
	
	public void setCheck(boolean isCheck)
	{
		this.isCheck = isCheck;
	}
	
	public boolean isCheck()
	{
		return this.isCheck;
	}
}
