/*
 * Stores the row and column dimension settings that IRowColDimensionEntry only stubs out, keeping
 * each in a field so its setter and getter pair up, on top of the page dimension data inherited
 * from DefaultPageDimensionEntry. The boolean flags start false and the object fields start null
 * until set.
 */
package kd.epm.eb.spread.template.arearangedim;

import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;

public class DefaultRowColDimensionEntry extends DefaultPageDimensionEntry implements IRowColDimensionEntry {

    private boolean isFloat;
    private boolean isQuickAddNew;
    private String defaultParentNum;
    private CellStyleInfo cellStyleInfo;
    private String viewId;
    private String viewNumber;

    @Override
    public String getDefaultParentNum() {
        return defaultParentNum;
    }

    @Override
    public void setDefaultParentNum(String defaultParentNum) {
        this.defaultParentNum = defaultParentNum;
    }

    @Override
    public boolean isFloat() {
        return isFloat;
    }

    @Override
    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    @Override
    public boolean isQuickAddNew() {
        return isQuickAddNew;
    }

    @Override
    public void setQuickAddNew(boolean quickAddNew) {
        isQuickAddNew = quickAddNew;
    }

    @Override
    public CellStyleInfo getCellStyleInfo() {
        return cellStyleInfo;
    }

    /**
     * setStyle writes the field that getCellStyleInfo reads; the two names differ but act as one
     * property.
     */
    @Override
    public void setStyle(CellStyleInfo cellStyleInfo) {
        this.cellStyleInfo = cellStyleInfo;
    }

    /**
     * View id and view number are not on IRowColDimensionEntry, so they can be reached only
     * through this class type.
     */
    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }
}
