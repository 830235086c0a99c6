/*
 * Maps the numeric submit type sent by Excel to one of four submit modes by its index.
 */
package kd.epm.eb.formplugin.excel.submit;

/**
 * Excel 插件提交报表的方式：按任务报表、按任务组织、按编制方案报表、按编制方案组织。
 */
public enum ExcelReportSubmitEnum {
    TASK(0), TASKORG(1), REPORT(2), REPORTORG(3);

    private final int index;

    ExcelReportSubmitEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * 未知或为空时返回 null
     */
    public static ExcelReportSubmitEnum getEnumByIndex(Integer submitType) {
        // Found by linear scan: 2 gives REPORT, while null or an index outside 0 to 3, such as 7,
        // gives null.
        if (submitType == null) {
            return null;
        }
        for (ExcelReportSubmitEnum value : values()) {
            if (value.index == submitType) {
                return value;
            }
        }
        return null;
    }
}
