package kd.epm.eb.formplugin.billimpexp.util;

import java.util.Map;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;

public class BillImpExpStarFactory {

    public static BillExportStart getExportStart(String billKey, Map params) {
        // GAP: body to write
        return null;
    }
}
