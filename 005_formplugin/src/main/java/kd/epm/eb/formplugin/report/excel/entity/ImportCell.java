package kd.epm.eb.formplugin.report.excel.entity;

public class ImportCell {

    public String getValue() {
        // GAP: body to write
        return null;
    }
}
