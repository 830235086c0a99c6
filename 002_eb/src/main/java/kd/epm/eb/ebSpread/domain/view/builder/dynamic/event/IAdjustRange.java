/*
 * Decides whether a cell position lies past an AdjustRangeEvent's axis and, if so, shifts it by
 * the event's offset along rows or columns. Implementers supply adjustRange and can pass each
 * position they hold through doAdjustRange.
 */
package kd.epm.eb.ebSpread.domain.view.builder.dynamic.event;

import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;

@FunctionalInterface
public interface IAdjustRange
{
	public void adjustRange(AdjustRangeEvent event);
	
	public default boolean isSureAdjust(AdjustRangeEvent event, String position, boolean isEndPos)
	{
		int cominx = 0;
		if(AdjustRangeEvent.OPRT_ROW == event.getOperation())
		{
			int rowIdx = ExcelUtils.pos2Y(position);
			// End positions move when at or past the axis, start positions only when strictly past
			// it; with axis 5, an end at row 5 moves while a start at row 5 stays.
			if(( isEndPos && rowIdx >= event.getAxis() ) || ( !isEndPos && rowIdx > event.getAxis() ))
				return true;
			cominx = rowIdx;
		}
		else
		{
			int colIdx = ExcelUtils.pos2X(position);
			if((isEndPos && colIdx >= event.getAxis()) || (!isEndPos && colIdx > event.getAxis()))
				return true;
			cominx = colIdx;
		}
		if(isEndPos && !event.isCheck() && (cominx+1) == event.getAxis())
			return true;
		return false;
	}
	
	public default String doAdjustRange(AdjustRangeEvent event,String position,boolean isEndPos)
	{
		if( this.isSureAdjust(event,position,isEndPos) )
		{
			return event.isOperateRow() ? 
					ExcelUtils.offsetAxisByRow(position, event.getOffSet()) : ExcelUtils.offsetAxisByCol(position, event.getOffSet());
		}
		else
		{
			return position;
		}
	}
}
