package kd.epm.eb.business.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.olap.dataSources.SelectCommandInfo;

public class PageUtil {

    public static Collection<? extends Map<String, Set<String>>> getPageMapExcludeBp(Map map, int pageSize) {
        // GAP: body to write
        return null;
    }

    public static List<SelectCommandInfo> getSelectCommandInfoPage(SelectCommandInfo queryInfo, int orgPageSize, int value) {
        // GAP: body to write
        return null;
    }

    public static List<SelectCommandInfo> getSelectCommandInfoPage2(SelectCommandInfo queryInfo, int value, int value2) {
        // GAP: body to write
        return null;
    }

    public static List<Map<String, Set<String>>> getPageMapExcludeBp(Map map, int value, Object pageSize) {
        // GAP: body to write
        return null;
    }
}
