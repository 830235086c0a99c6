/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import java.util.List;
import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {

    public List<IListColumn> getListColumns() {
        return null;
    }

    public void setListColumns(List columns) {
    }

    public void addListColumn(Object column) {
    }
}
