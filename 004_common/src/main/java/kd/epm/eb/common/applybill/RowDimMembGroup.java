/*
 * Holds one entry row's dimension-member ids keyed by string, together with the entry key, the row
 * id and a current dimension column, in a serializable form.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RowDimMembGroup implements Serializable {

    /**
     * The map is created here and has no setter, so callers fill and read it through
     * getDimMembIds, which returns this same mutable map.
     */
    private Map<String, Long> dimMembIds = new HashMap<>();

    private String entryKey;

    private Long rowId;

    private String currentDimCol;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    public Map<String, Long> getDimMembIds() {
        return dimMembIds;
    }

    public String getCurrentDimCol() {
        return currentDimCol;
    }

    public void setCurrentDimCol(String currentDimCol) {
        this.currentDimCol = currentDimCol;
    }


}
