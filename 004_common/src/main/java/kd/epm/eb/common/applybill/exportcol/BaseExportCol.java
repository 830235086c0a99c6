/*
 * Holds the descriptive data of one exported column: its display name, number, column kind, group
 * heading and whether input is required. Every field starts null and is filled through the
 * setters. Subclasses add data for a particular kind of column, such as dimension member ranges or
 * a field type.
 */
package kd.epm.eb.common.applybill.exportcol;

import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;

public class BaseExportCol {

    private String name;

    private String number;

    private ColumnEnum rowType;

    private String groupTitle;

    /**
     * This is boxed, so it reads null until setMustInput is called, unlike the primitive flag in
     * BaseColumn.
     */
    private Boolean mustInput;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ColumnEnum getRowType() {
        return rowType;
    }

    public void setRowType(ColumnEnum rowType) {
        this.rowType = rowType;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    public BaseExportCol() {

    }
}
