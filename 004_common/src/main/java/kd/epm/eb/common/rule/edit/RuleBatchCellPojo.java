/*
 * Holds four string fields that describe one cell of a batch rule edit. They are set and read only
 * through plain accessors with no checks, so every field stays null until its setter runs.
 */
package kd.epm.eb.common.rule.edit;

/**
 * 单元格对象
 *
 */
public class RuleBatchCellPojo {

    private String rowIdString;
    private String typeString; // left or right
    private String uniqueKeyString;
    private String dimensionNumberString;


    public String getRowIdString() {
        return rowIdString;
    }

    public void setRowIdString(String rowIdString) {
        this.rowIdString = rowIdString;
    }

    public String getTypeString() {
        return typeString;
    }

    /**
     * Any string is accepted here, and nothing in this class limits the value to the two sides
     * named beside the field.
     */
    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getUniqueKeyString() {
        return uniqueKeyString;
    }

    public void setUniqueKeyString(String uniqueKeyString) {
        this.uniqueKeyString = uniqueKeyString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }
}
