/*
 * Names the spreadsheet actions used as keys when listeners are registered for before and after
 * events.
 */
package kd.epm.eb.ebSpread.domain.view.event;

public final class EventConstant
{
	public enum ActionName
	{
		TABLE_BEFORE,TABLE_AFTER,REMOVE_ROW,REMOVE_COL,ADD_ROW,ADD_COL,CELL_EDIT,UPDATE_VALUE,UPDATE_VALUE_NEEDSM,CELL_SELECT,UPDATE_FORMULA,UPDATE_MULVALUE
	}
}
