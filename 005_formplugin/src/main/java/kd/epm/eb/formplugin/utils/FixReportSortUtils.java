package kd.epm.eb.formplugin.utils;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.template.ITemplateModel;

public class FixReportSortUtils {

    public static void sortByPageConfig(List floatRows, Map sortInfoMap, ITemplateModel templateModel, IModelCacheHelper modelCache, List floatMemberInfo) {
        // GAP: body to write
    }

    public static void defaultSort(List floatRows, List floatMemberInfo, int i, ITemplateModel templateModel) {
        // GAP: body to write
    }

    public static void sortByMemberNumber(List sortedRows) {
        // GAP: body to write
    }

    public static List<Map<String, Object>> getSubMenus() {
        // GAP: body to write
        return null;
    }
}
