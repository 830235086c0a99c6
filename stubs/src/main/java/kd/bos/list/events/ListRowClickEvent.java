/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** A click on a list row: the list clicked, the row clicked and the rows now selected. */
public class ListRowClickEvent {

    private final Object source;
    private final ListSelectedRow currentListSelectedRow;
    private final ListSelectedRowCollection listSelectedRowCollection;
    private boolean cancel;

    public ListRowClickEvent() {
        this(null, null, new ListSelectedRowCollection());
    }

    public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow, ListSelectedRowCollection listSelectedRowCollection) {
        this.source = source;
        this.currentListSelectedRow = currentListSelectedRow;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public Object getSource() {
        return source;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }
}
