package kd.epm.eb.olap.impl.query;

import kd.epm.eb.common.utils.LogStats;

public abstract class AbstractKDData {

    public AbstractKDData() {
        // GAP: body to write
    }

    public AbstractKDData(LogStats stats) {
        // GAP: body to write
    }

    public Object getStats() {
        // GAP: body to write
        return null;
    }
}
