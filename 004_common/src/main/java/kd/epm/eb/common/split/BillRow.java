/*
 * Holds one bill row for splitting: its id, a DimMember for each string key, and the row's column
 * values by key.
 */
package kd.epm.eb.common.split;

import java.util.HashMap;
import java.util.Map;

public class BillRow {
    private Long rowId;

    private Map<String, DimMember> rowDimMembInfo;

    private Map<String, Object> colVals;


    /**
     * Only colVals is created here, so getColVals returns a map unless it is set to null.
     * rowDimMembInfo stays null until setRowDimMembInfo is called.
     */
    public BillRow(){
        colVals = new HashMap<>(16);
    }

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    public Map<String, DimMember> getRowDimMembInfo() {
        return rowDimMembInfo;
    }

    public void setRowDimMembInfo(Map<String, DimMember> rowDimMembInfo) {
        this.rowDimMembInfo = rowDimMembInfo;
    }

    public Map<String, Object> getColVals() {
        return colVals;
    }

    public void setColVals(Map<String, Object> colVals) {
        this.colVals = colVals;
    }
}
