package kd.epm.eb.formplugin.analysereport.service;

import java.util.Set;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;

public class AnalyseRptTemplateService {

    public static AnalyseReportTemplate getTempData(Long value) {
        // GAP: body to write
        return null;
    }

    public static Set<Long> queryShareUserIdsFromTemp(Long value) {
        // GAP: body to write
        return null;
    }
}
