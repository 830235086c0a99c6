package kd.epm.eb.olap.api.metadata;

import java.util.Set;

public interface IRelation {

    default boolean hasRelation() {
        // GAP: body to write
        return false;
    }

    default Set<String> getRowDims() {
        // GAP: body to write
        return null;
    }

    default Set<String> getColDims() {
        // GAP: body to write
        return null;
    }
}
