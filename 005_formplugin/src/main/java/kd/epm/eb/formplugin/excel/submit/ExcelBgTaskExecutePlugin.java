package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

public class ExcelBgTaskExecutePlugin {

    public ExcelBgTaskExecutePlugin() {
        // GAP: body to write
    }

    public ExcelBgTaskExecutePlugin(ExcelSpreadContainer spreadContainer, ExcelReportSubMitParams reportSubmitParams, ExcelOpenReportParams excelOpenReportParams) {
        // GAP: body to write
    }
}
