package kd.epm.eb.formplugin.report.excel.entity;

public class ReportImportDataFloatArea {

    public void setFloatAreaFirstPos(String floatAreaFirstPos) {
        // GAP: body to write
    }

    public void setFloatAreaLastPos(String floatAreaLastPos) {
        // GAP: body to write
    }

    public void setRangeType(String rangeTypeStr) {
        // GAP: body to write
    }

    public String getFloatAreaFirstPos() {
        // GAP: body to write
        return null;
    }

    public String getFloatAreaLastPos() {
        // GAP: body to write
        return null;
    }
}
