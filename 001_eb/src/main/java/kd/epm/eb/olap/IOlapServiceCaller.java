package kd.epm.eb.olap;

import java.util.List;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;

public interface IOlapServiceCaller {

    default List<IKDCell> query(IKDOlapRequest request) {
        // GAP: body to write
        return null;
    }

    default void saveByAdd(IKDOlapRequest request) {
        // GAP: body to write
    }

    default List<IKDCell> get(IKDOlapRequest request) {
        // GAP: body to write
        return null;
    }
}
