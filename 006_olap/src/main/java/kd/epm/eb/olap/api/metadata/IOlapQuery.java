package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.api.query.IKDQuery;
import java.util.Map;

public interface IOlapQuery {

    default boolean check() {
        // GAP: body to write
        return false;
    }

    default IKDQuery getQuery(String query) {
        // GAP: body to write
        return null;
    }

    default void setUseDimension(String[] dimensionArrays) {
        // GAP: body to write
    }

    default void setDimensionMap(Map dimensionMap) {
        // GAP: body to write
    }
}
