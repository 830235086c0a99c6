/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import java.util.Map;

public class TreeEntryGrid extends EntryGrid {

    public void addTreeNodeQueryListener(kd.bos.form.control.events.TreeNodeQueryListener listener) {
    }

    public Object getExpandNodes() {
        return null;
    }

    public void loadChildrenData(Map map) {
    }

    public void setCollapse(boolean collapse) {
    }

    public void expandOne(Object rows) {
    }

    /** Selects a row: alone, or added to the rows selected (clearOldSelect false). */
    public void selectRows(int rowIndex, boolean clearOldSelect) {
        int[] old = clearOldSelect ? new int[0] : getSelectRows();
        int[] rows = java.util.Arrays.copyOf(old, old.length + 1);
        rows[old.length] = rowIndex;
        selectRows(rows, rowIndex);
    }

    public void collapse(int[] indexs) {
    }

    public void collapse(Object rows) {
    }

    public void addCellClickListener(Object listener) {
        super.addCellClickListener(listener);
    }

    public void addHyperClickListener(Object listener) {
    }

    public void collapseOne(int[] allRowIndexs) {
    }

    public void setColumnProperty(String key, String property, Boolean value) {
    }

    public void setRowBackcolor(String key, int[] rowIndexs) {
    }

    public void expand(int value) {
    }
}
