/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IListView {

    default ListSelectedRowCollection getSelectedRows() {
        return null;
    }

    default void clearSelection() {
    }

    default void refresh() {
    }

    /** The values chosen in the list's filter (none where the list has no filter set up). */
    default kd.bos.entity.filter.ControlFilters getControlFilters() {
        return null;
    }
}
