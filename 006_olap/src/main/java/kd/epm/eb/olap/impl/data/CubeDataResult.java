package kd.epm.eb.olap.impl.data;

import java.util.Collection;

public class CubeDataResult {

    public Collection getCells() {
        // GAP: body to write
        return null;
    }
}
