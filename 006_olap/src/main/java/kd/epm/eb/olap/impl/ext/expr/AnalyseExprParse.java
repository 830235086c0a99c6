package kd.epm.eb.olap.impl.ext.expr;

import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.metadata.DataRow;

public class AnalyseExprParse {

    public static Object parse(DataRow dataRow, IModelCacheHelper modelCacheHelper, Map dataRowMap, Map _commMemberMap) {
        // GAP: body to write
        return null;
    }
}
