/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import java.util.List;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import java.util.ArrayList;
import java.util.Collection;

public class EntryGrid extends AbstractGrid {

    private final EntryGridState entryState = new EntryGridState();

    public EntryGridState getEntryState() {
        dropSelectionOfRowsLoadedAnew();
        return entryState;
    }

    /** The entry's rows the selection was made on: once the grid's rows are loaded anew (other rows in their places), it
     * selects none, as the host's grid does. */
    private List<Object> selectedOn = new ArrayList<>();

    private List<Object> rowsAt(int[] indexes) {
        IDataModel data = getModel();
        Object rows = data == null || data.getDataEntity() == null ? null : data.getDataEntity().get(getEntryKey());
        List<Object> found = new ArrayList<>();
        for (int index : indexes) {
            found.add(rows instanceof List && index >= 0 && index < ((List<?>) rows).size() ? ((List<?>) rows).get(index) : null);
        }
        return found;
    }

    private void dropSelectionOfRowsLoadedAnew() {
        List<Object> now = rowsAt(entryState.selectedRows);
        for (int i = 0; i < now.size(); i++) {
            if (now.get(i) != selectedOn.get(i)) {
                entryState.selectedRows = new int[0];
                selectedOn = new ArrayList<>();
                return;
            }
        }
    }

    /** The grid's client state: focused row and field, selected rows. */
    public static class EntryGridState extends GridState {

        private int focusRow = -1;
        private String focusField;
        private int[] selectedRows = new int[0];
        private boolean selectAllRows;

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public String getFocusField() {
            return focusField;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectAllRows(boolean selectAllRows) {
            this.selectAllRows = selectAllRows;
        }

        public Object get(String key) {
            return "row".equals(key) ? focusRow : null;
        }

        public java.util.Map<String, Object> getState() {
            return new java.util.HashMap<>();
        }
    }

    public void setCellStyle(List cellStyle) {
    }


    public int[] getSelectRows() {
        dropSelectionOfRowsLoadedAnew();
        return entryState.selectedRows;
    }

    /** Selects one row and focuses it. */
    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }

    private final List<kd.bos.form.control.events.SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public void addSelectRowsListener(Object listener) {
        if (listener instanceof kd.bos.form.control.events.SelectRowsEventListener) {
            selectRowsListeners.add((kd.bos.form.control.events.SelectRowsEventListener) listener);
        }
    }

    public void selectRows(int[] rowIndexs, int focusRow) {
        entryState.selectedRows = rowIndexs == null ? new int[0] : rowIndexs;
        selectedOn = rowsAt(entryState.selectedRows);
        entryState.focusRow = focusRow;
    }

    /** The grid selects nothing and focuses no row. */
    public void clearEntryState() {
        selectRows(new int[0], -1);
    }

    private final List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(Object listener) {
        if (listener instanceof kd.bos.form.control.events.CellClickListener) {
            cellClickListeners.add((kd.bos.form.control.events.CellClickListener) listener);
        }
    }

    /** The user clicks a cell of a row (a tick of its row among them): the grid's state holds the cell focused, and the
     * cell click listeners hear of it. */
    public void cellClick(int row, String fieldKey) {
        entryState.focusRow = row;
        entryState.focusField = fieldKey;
        for (kd.bos.form.control.events.CellClickListener listener : cellClickListeners) {
            listener.cellClick(new kd.bos.form.control.events.CellClickEvent(this, row, fieldKey));
        }
    }

    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(Object listener) {
        if (listener instanceof kd.bos.form.control.events.RowClickEventListener) {
            rowClickListeners.add((kd.bos.form.control.events.RowClickEventListener) listener);
        }
    }

    public void setPageIndex(int pageIndex) {
    }

    public void setPageRows(int rows) {
    }

    public void setRowLock(boolean locked, int[] rowIndexs) {
    }

    public void addDataBindListener(Object applyDialogTemplateEditPlugin) {
    }

    /** The rows a page of the grid shows, as its design gives them. */
    private int pageRow;

    public void setPageRow(Object pageRow) {
        this.pageRow = pageRow == null ? 0 : Integer.parseInt(String.valueOf(pageRow));
    }

    public void setColumnProperty(String key, String property, Object value) {
    }

    public void addHyperClickListener(Object reportSchemeListPlugin) {
    }

    public void bindData(Object value) {
    }

    /** The grid's columns: a control a field of the entry it shows, as the form's metadata declares the entry. */
    public Collection<? extends Control> getControls() {
        List<Control> columns = new ArrayList<>();
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty entry = model == null || model.getDataEntityType() == null ? null
                : model.getDataEntityType().getProperty(getEntryKey());
        if (entry != null && entry.getItemType() != null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty field : entry.getItemType().getProperties()) {
                Control column = new Control();
                column.setKey(field.getName());
                columns.add(column);
            }
        }
        return columns;
    }

    public void addClickListener(Object listener) {
    }

    /** The rows of the grid's entry in its view's model (one page holds them all). */
    public EntryData getEntryData() {
        IDataModel data = model != null ? model : view == null ? null : view.getModel();
        return new EntryData(data == null ? null : data.getEntryEntity(getEntryKey()));
    }

    /** The entry the grid shows: the grid's own key. */
    public String getEntryKey() {
        return getKey();
    }

    /** Selects one row (and focuses it), as the client does for selectRows(row, clearSelection). */
    public void selectRows(Object rowIndex, Object clearSelection) {
        if (rowIndex instanceof Integer) {
            int row = (Integer) rowIndex;
            selectRows(new int[] {row}, row);
        }
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setEntryKey(String key) {
    }

    public void setSplitPage(boolean splitPage) {
    }

    /** The selection changes to the new rows (focused on the last), the old rows left: the select-rows listeners hear of
     * it, as the host raises the client's selection. */
    @SuppressWarnings("unchecked")
    public void selectRowsChanged(List newRows, List oldRows) {
        int[] rows = ((List<Integer>) newRows).stream().mapToInt(Integer::intValue).toArray();
        selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
        kd.bos.form.control.events.SelectRowsEvent event = new kd.bos.form.control.events.SelectRowsEvent(this, oldRows, newRows);
        for (kd.bos.form.control.events.SelectRowsEventListener listener : new ArrayList<>(selectRowsListeners)) {
            listener.selectRowsChange(event);
        }
    }

    /** The user clicks a row: the listeners hear of it. */
    public void entryRowClick(int matchIndex) {
        for (kd.bos.form.control.events.RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, matchIndex));
        }
    }

    public void setRowBackcolor(String key, int[] rowIndexs) {
    }

    public void focusCell(int row, String focusField) {
    }
}
