/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import java.util.List;
import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {

    private List<IListColumn> listColumns = new java.util.ArrayList<>();

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    @SuppressWarnings("unchecked")
    public void setListColumns(List columns) {
        this.listColumns = columns == null ? new java.util.ArrayList<>() : columns;
    }

    public void addListColumn(Object column) {
        if (column instanceof IListColumn) {
            listColumns.add((IListColumn) column);
        }
    }
}
