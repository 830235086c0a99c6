/*
 * Describes an extra dimension column offered in a bill table: its display name and key, the
 * dimension number and name it shows, and whether it is selected. The class is Serializable and
 * can be built empty and filled through setters, or set in full through the constructor.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * 额外添加的维度列实体
 */
public class DimColumnObj implements Serializable {
    private static final long serialVersionUID = 1L;

    private String columnName;
    private String columnKey;
    private String dimNumber;
    private String dimName;
    private boolean selected;

    /**
     * A static accessor that only exposes the serialVersionUID constant; it reads no instance
     * state.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnKey() {
        return columnKey;
    }

    public void setColumnKey(String columnKey) {
        this.columnKey = columnKey;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public DimColumnObj(){

    }

    /**
     * Sets all five fields in one call, in the order column name, column key, dimension number,
     * dimension name, then selected.
     */
    public DimColumnObj(String columnName, String columnKey, String dimNumber, String dimName, boolean selected) {
        this.columnName = columnName;
        this.columnKey = columnKey;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.selected = selected;
    }
}
