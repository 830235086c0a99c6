/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState {

    private PkSnapshotSet pkSnapshotSet;
    private boolean bizChanged;
    private boolean fromDatabase;
    private final Map<Object, int[]> entryPaging = new HashMap<>();

    public PkSnapshotSet getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }

    /**
     * The ordinal is ignored here, so one flag stands for every property, where the platform keeps
     * a separate change flag for each property.
     */
    public void setBizChanged(Object ordinal, boolean value) {
        this.bizChanged = value;
    }

    public boolean isBizChanged() {
        return bizChanged;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setEntryPageSize(Object key, int pageSize) {
        entryPaging.computeIfAbsent(key, k -> new int[3])[0] = pageSize;
    }

    public void setEntryRowCount(Object key, int rowCount) {
        entryPaging.computeIfAbsent(key, k -> new int[3])[1] = rowCount;
    }

    public void setEntryStartRowIndex(Object key, int startRowIndex) {
        entryPaging.computeIfAbsent(key, k -> new int[3])[2] = startRowIndex;
    }
}
