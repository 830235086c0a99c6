/*
 * Holds one floating area of an import sheet as its first and last cell positions in text form,
 * plus a range type string. The positions are stored as given, with no parsing and no check that
 * the first comes before the last.
 */
package kd.epm.eb.formplugin.report.excel.entity;

/**
 * 导入页签中的一个浮动区域：首、尾单元格位置（如 A3、D9）和区域类型。
 */
public class ReportImportDataFloatArea {

    private String floatAreaFirstPos;

    private String floatAreaLastPos;

    private String rangeType;

    public void setFloatAreaFirstPos(String floatAreaFirstPos) {
        this.floatAreaFirstPos = floatAreaFirstPos;
    }

    public void setFloatAreaLastPos(String floatAreaLastPos) {
        this.floatAreaLastPos = floatAreaLastPos;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public String getRangeType() {
        return rangeType;
    }

    public String getFloatAreaFirstPos() {
        return floatAreaFirstPos;
    }

    public String getFloatAreaLastPos() {
        return floatAreaLastPos;
    }
}
