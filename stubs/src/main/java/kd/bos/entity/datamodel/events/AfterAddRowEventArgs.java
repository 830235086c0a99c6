/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {

    private final EntryProp entryProp;

    private final kd.bos.entity.datamodel.RowDataEntity[] rows;

    public AfterAddRowEventArgs() {
        this(null, new kd.bos.entity.datamodel.RowDataEntity[0]);
    }

    /** Rows added to the entry. */
    public AfterAddRowEventArgs(EntryProp entryProp, kd.bos.entity.datamodel.RowDataEntity[] rows) {
        this.entryProp = entryProp;
        this.rows = rows;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public kd.bos.entity.datamodel.RowDataEntity[] getRowDataEntities() {
        return rows;
    }

    public int getInsertRow() {
        return rows.length == 0 ? 0 : rows[0].getRowIndex();
    }
}
