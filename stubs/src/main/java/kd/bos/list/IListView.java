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
}
