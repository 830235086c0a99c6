package kd.epm.eb.olap.impl.query.task;

import java.util.concurrent.Callable;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.query.IKDQueryView;

/**
 * One slice of a query run on its own; all slices of a load share the loader's statistics.
 */
public abstract class AbstractBaseTask implements Callable<IKDQueryView> {

    private LogStats stats;

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    public LogStats getStats() {
        return stats;
    }
}
