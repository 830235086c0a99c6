/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent {

    public void setCancel(boolean cancel) {
    }

    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
        return new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    public Object getSource() {
        return null;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return null;
    }
}
