/*
 * Listener for spreadsheet cell value updates, cell clicks and double-clicks on locked cells; each
 * method defaults to doing nothing.
 */
package kd.epm.eb.spread.command.event;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;

public interface SpreadActionListener {

    default void cellValueUpdate(CellValueEvent cellValueEvent){};

    default void cellClick(SpreadSelector spreadSelector) {};

    default void doubleClickLockedCell(int row,int col) {};
}
