package kd.epm.eb.olap.api.metadata;

import java.util.Set;

/**
 * Row and column layout of a report: the short numbers of the dimensions on each axis.
 */
public interface IRelation {

    /**
     * Whether any row or column dimension is given.
     */
    default boolean hasRelation() {
        Set<String> rows = getRowDims();
        Set<String> cols = getColDims();
        return (rows != null && !rows.isEmpty()) || (cols != null && !cols.isEmpty());
    }

    Set<String> getRowDims();

    Set<String> getColDims();
}
