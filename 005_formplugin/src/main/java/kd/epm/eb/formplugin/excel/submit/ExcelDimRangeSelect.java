package kd.epm.eb.formplugin.excel.submit;

public class ExcelDimRangeSelect {

    public Object doSubMit(String value) {
        // GAP: body to write
        return null;
    }
}
