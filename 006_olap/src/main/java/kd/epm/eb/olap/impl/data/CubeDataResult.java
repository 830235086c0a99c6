package kd.epm.eb.olap.impl.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * Outcome of a save: the cells written, each carrying the value it replaced.
 */
public class CubeDataResult implements Serializable {

    private static final long serialVersionUID = 3050983306930617565L;

    private final List<IKDCell> cells;

    public CubeDataResult(List<IKDCell> cells) {
        this.cells = cells == null ? new ArrayList<>() : cells;
    }

    public List<IKDCell> getCells() {
        return cells;
    }
}
