/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.IDataModel;

public interface CellClickListener {

    default void cellClick(CellClickEvent cellClickEvent) {
    }

    default void cellDoubleClick(CellClickEvent cellClickEvent) {
    }






}
