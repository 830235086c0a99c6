package kd.epm.eb.formplugin.applybill.fileImport;

public class BgApplyBillDataExportPlugin {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
