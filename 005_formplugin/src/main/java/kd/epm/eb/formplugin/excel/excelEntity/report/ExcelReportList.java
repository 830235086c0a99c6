package kd.epm.eb.formplugin.excel.excelEntity.report;

public class ExcelReportList {

    public Object getBaseInfo() {
        // GAP: body to write
        return null;
    }
}
