package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.List;
import kd.bos.form.control.AbstractGrid;
import kd.epm.eb.common.cache.impl.Model;

public class RelationEntryGridControl {

    public void setView(Object view) {
        // GAP: body to write
    }

    public void setModel(Model model) {
        // GAP: body to write
    }

    public void setKey(String key) {
        // GAP: body to write
    }

    public void setEntryKey(String key) {
        // GAP: body to write
    }

    public void setSplitPage(boolean splitPage) {
        // GAP: body to write
    }

    public Object getItems() {
        // GAP: body to write
        return null;
    }

    public AbstractGrid.GridState getEntryState() {
        // GAP: body to write
        return null;
    }

    public void setPageIndex(Integer currentPageIndex) {
        // GAP: body to write
    }

    public void setEntryPageInfo(int pageRows, int entryRowCount, int startRowIndex) {
        // GAP: body to write
    }

    public List<Integer> getRowsToSave() {
        // GAP: body to write
        return null;
    }

    public void saveMember(List rows, boolean value) {
        // GAP: body to write
    }

    public String getSelectId(int row) {
        // GAP: body to write
        return null;
    }

    public void setPageIndex(int value, boolean value2) {
        // GAP: body to write
    }

    public void addRow() {
        // GAP: body to write
    }
}
