package kd.epm.eb.olap.api.metadata;

import java.util.List;

public interface IOlapData {

    default List<IKDCell> getCells() {
        // GAP: body to write
        return null;
    }

    default void setDatasetId(long datasetId) {
        // GAP: body to write
    }
}
