package kd.epm.eb.formplugin.bailorg;

import java.util.List;
import kd.epm.eb.common.utils.excel.BgExcelWriter;

public class BailOrgUtil {

    public static BailOrgUtil getInstance() {
        // GAP: body to write
        return null;
    }

    public void modifyTitleRow(BgExcelWriter excelWriter, boolean value) {
        // GAP: body to write
    }

    public void addOrgViewInfoSheet(BgExcelWriter excelWriter, Long modelId) {
        // GAP: body to write
    }

    public List<String> getBillTile() {
        // GAP: body to write
        return null;
    }
}
