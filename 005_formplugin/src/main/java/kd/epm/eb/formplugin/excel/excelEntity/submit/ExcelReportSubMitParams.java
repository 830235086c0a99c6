package kd.epm.eb.formplugin.excel.excelEntity.submit;

import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;

public class ExcelReportSubMitParams {

    public Object getSubmitType() {
        // GAP: body to write
        return null;
    }

    public String getBtnName() {
        // GAP: body to write
        return null;
    }

    public List<ExcelReportList> getExcelReportLists() {
        // GAP: body to write
        return null;
    }

    public Object getPageCacheId() {
        // GAP: body to write
        return null;
    }

    public Map<String, String> getDimFilterParams() {
        // GAP: body to write
        return null;
    }
}
