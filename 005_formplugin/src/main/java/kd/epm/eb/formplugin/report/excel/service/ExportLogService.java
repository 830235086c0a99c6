package kd.epm.eb.formplugin.report.excel.service;

public class ExportLogService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
