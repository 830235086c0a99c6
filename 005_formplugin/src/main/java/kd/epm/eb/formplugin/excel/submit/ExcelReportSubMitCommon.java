package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

public class ExcelReportSubMitCommon {

    public static Object iniFormView(Object value, String formId, ExcelSpreadContainer spreadContainer) {
        // GAP: body to write
        return null;
    }
}
