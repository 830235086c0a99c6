/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The selected rows of a list: a list of rows with their primary keys. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private boolean clearFlag;

    public ListSelectedRowCollection() {
    }

    public void setClearFlag(boolean clearFlag) {
        this.clearFlag = clearFlag;
    }

    public boolean isClearFlag() {
        return clearFlag;
    }

    public Object[] getPrimaryKeyValues() {
        Object[] values = new Object[size()];
        for (int i = 0; i < size(); i++) {
            values[i] = get(i).getPrimaryKeyValue();
        }
        return values;
    }

    public Object[] getEntryPrimaryKeyValues() {
        Object[] values = new Object[size()];
        for (int i = 0; i < size(); i++) {
            values[i] = get(i).getEntryPrimaryKeyValue();
        }
        return values;
    }

    @Override
    public ListSelectedRowCollection subList(int fromIndex, int toIndex) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(super.subList(fromIndex, toIndex));
        return rows;
    }
}
