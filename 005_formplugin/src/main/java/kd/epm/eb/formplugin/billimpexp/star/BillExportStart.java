package kd.epm.eb.formplugin.billimpexp.star;

import java.util.Map;

public class BillExportStart {

    public void exportData(Object view, Map params) {
        // GAP: body to write
    }
}
