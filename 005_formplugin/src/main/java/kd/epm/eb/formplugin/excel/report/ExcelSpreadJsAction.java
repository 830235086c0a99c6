package kd.epm.eb.formplugin.excel.report;

import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

public class ExcelSpreadJsAction {

    public ExcelSpreadJsAction() {
        // GAP: body to write
    }

    public ExcelSpreadJsAction(AbstractReportPlugin plugin, String spreadKey) {
        // GAP: body to write
    }

    public void cellValueUpdate(ExcelOpenReportParams openReportParams) {
        // GAP: body to write
    }
}
