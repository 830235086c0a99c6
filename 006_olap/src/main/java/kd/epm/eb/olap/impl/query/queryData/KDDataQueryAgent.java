package kd.epm.eb.olap.impl.query.queryData;

import kd.epm.eb.common.utils.LogStats;

public class KDDataQueryAgent {

    public static Object get(LogStats stats) {
        // GAP: body to write
        return null;
    }
}
