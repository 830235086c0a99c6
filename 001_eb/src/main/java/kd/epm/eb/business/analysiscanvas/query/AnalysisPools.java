package kd.epm.eb.business.analysiscanvas.query;

import java.util.concurrent.Future;
import java.util.function.Supplier;

public enum AnalysisPools {
    COMPARE_POOL, ITEM_CALC_POOL, QUERY_POOL;

    public Future<Void> submit(Supplier supplier, Object orCreate) {
        // GAP: body to write
        return null;
    }
}
