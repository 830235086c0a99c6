package kd.epm.eb.business.analysiscanvas.query;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * The thread pools of the analysis canvas: comparing sandboxes, calculating the items of a box,
 * and the data queries of a calculation.
 */
public enum AnalysisPools {

    COMPARE_POOL("epm-analysis-compare", 8),

    ITEM_CALC_POOL("epm-analysis-itemcalc", 16),

    QUERY_POOL("epm-analysis-query", 16);

    private final ThreadPool pool;

    AnalysisPools(String poolName, int size) {
        this.pool = ThreadPools.newFixedThreadPool(poolName, size, "bgmd");
    }

    /**
     * Runs the task in the pool under the given request context.
     */
    public <T> Future<T> submit(Callable<T> task, RequestContext requestContext) {
        return pool.submit(task, requestContext);
    }
}
