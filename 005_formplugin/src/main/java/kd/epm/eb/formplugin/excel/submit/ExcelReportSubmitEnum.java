package kd.epm.eb.formplugin.excel.submit;

public enum ExcelReportSubmitEnum {
    TASK, REPORT, REPORTORG;

    public static ExcelReportSubmitEnum getEnumByIndex(Object submitType) {
        // GAP: body to write
        return null;
    }
}
