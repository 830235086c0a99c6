package kd.epm.eb.business.analyzeReport.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class AnalyseRptFuncUtil {

    public static Map<String, Set<String>> parseMembRange2Set(MemberFilter filter, IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
        return null;
    }

    public static Map<String, List<String>> parseMembRange2List(MemberFilter memberFilter, IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
        return null;
    }
}
