package kd.epm.eb.formplugin.report.excel.entity;

public class ImportExcelResult {

    public void setCode(String code) {
        // GAP: body to write
    }

    public void setData(Object data) {
        // GAP: body to write
    }

    public Object getData() {
        // GAP: body to write
        return null;
    }
}
