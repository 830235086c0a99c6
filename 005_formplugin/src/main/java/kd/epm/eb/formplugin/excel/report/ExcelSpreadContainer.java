package kd.epm.eb.formplugin.excel.report;

import java.util.LinkedHashMap;

public class ExcelSpreadContainer {

    public LinkedHashMap<String, Object> getOperateMaps() {
        // GAP: body to write
        return null;
    }
}
