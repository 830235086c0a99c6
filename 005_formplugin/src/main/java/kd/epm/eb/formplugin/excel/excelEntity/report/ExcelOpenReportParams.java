package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.Map;

public class ExcelOpenReportParams {

    public Object getBaseInfo() {
        // GAP: body to write
        return null;
    }

    public Map<String, Long> getDimFilterParams() {
        // GAP: body to write
        return null;
    }

    public Object getDataUnit() {
        // GAP: body to write
        return null;
    }

    public int getStartrow() {
        // GAP: body to write
        return 0;
    }

    public int getStartcol() {
        // GAP: body to write
        return 0;
    }

    public String getPageCacheId() {
        // GAP: body to write
        return null;
    }

    public Object getValue() {
        // GAP: body to write
        return null;
    }

    public Integer getEndrow() {
        // GAP: body to write
        return null;
    }

    public Integer getEndcol() {
        // GAP: body to write
        return null;
    }
}
