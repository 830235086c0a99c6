package kd.epm.eb.formplugin.excel.report;

import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.spread.template.ITemplateModel;

public class ExcelReportCheck {

    public static boolean checkVailad(ITemplateModel templateModel, ExcelOpenReportParams openReportParams, Object value) {
        // GAP: body to write
        return false;
    }
}
