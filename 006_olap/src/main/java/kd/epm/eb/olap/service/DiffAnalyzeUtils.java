package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.service.request.DrillQueryRequest;

public class DiffAnalyzeUtils {

    public static DiffAnalyzeParam getQueryRequest(DrillQueryRequest request) {
        // GAP: body to write
        return null;
    }

    public static Map<MembersKey, Object[]> calcNew(DrillQueryRequest request, List bgCellList, Object leads, Object cacheMap) {
        // GAP: body to write
        return null;
    }
}
