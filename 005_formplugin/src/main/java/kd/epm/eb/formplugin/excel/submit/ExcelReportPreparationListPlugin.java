package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

public class ExcelReportPreparationListPlugin {

    public ExcelReportPreparationListPlugin() {
        // GAP: body to write
    }

    public ExcelReportPreparationListPlugin(ExcelSpreadContainer spreadContainer, ExcelReportSubMitParams reportSubmitParams, ExcelOpenReportParams excelOpenReportParams) {
        // GAP: body to write
    }
}
