package kd.epm.eb.olap.api.query;

import java.util.List;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class IKDQueryView {

    public List<IKDCell> getCells() {
        // GAP: body to write
        return null;
    }
}
