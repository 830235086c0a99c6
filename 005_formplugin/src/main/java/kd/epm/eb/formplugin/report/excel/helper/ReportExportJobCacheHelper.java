package kd.epm.eb.formplugin.report.excel.helper;

import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

public class ReportExportJobCacheHelper {

    public static void remove(Object value, ReportExportTaskRequest reportExportTaskRequest) {
        // GAP: body to write
    }

    public static Object getReportExportJobInfoCacheKey(Long modelId) {
        // GAP: body to write
        return null;
    }

    public static void cache(Object value, ReportExportTaskRequest reportExportTaskRequest) {
        // GAP: body to write
    }
}
