package kd.epm.eb.olap.impl.query;

import kd.epm.eb.common.utils.LogStats;

/**
 * Base of the data loaders: carries the statistics of the call they serve.
 */
public abstract class AbstractKDData {

    private final LogStats stats;

    public AbstractKDData(LogStats stats) {
        this.stats = stats == null ? new LogStats("budget-olap-log : ") : stats;
    }

    public LogStats getStats() {
        return stats;
    }
}
