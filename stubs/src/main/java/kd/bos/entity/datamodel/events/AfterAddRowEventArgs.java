/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {

    public EntryProp getEntryProp() {
        return null;
    }

    public kd.bos.entity.datamodel.RowDataEntity[] getRowDataEntities() {
        return new kd.bos.entity.datamodel.RowDataEntity[0];
    }

    public int getInsertRow() {
        return 0;
    }
}
