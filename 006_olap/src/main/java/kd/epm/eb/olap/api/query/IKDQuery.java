package kd.epm.eb.olap.api.query;

import java.util.List;
import kd.epm.eb.common.model.Dimension;

public class IKDQuery {

    public List<Dimension> getDimension() {
        // GAP: body to write
        return null;
    }
}
