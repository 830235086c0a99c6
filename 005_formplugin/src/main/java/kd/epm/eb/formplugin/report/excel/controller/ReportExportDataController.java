package kd.epm.eb.formplugin.report.excel.controller;

import java.util.List;
import java.util.Map;
import kd.bos.form.CloseCallBack;

public class ReportExportDataController {

    public static ReportExportDataController getInstance() {
        // GAP: body to write
        return null;
    }

    public Map<String, String> exportReportData(List reportExportDataRequestList, Object view, CloseCallBack closeCallBack) {
        // GAP: body to write
        return null;
    }
}
