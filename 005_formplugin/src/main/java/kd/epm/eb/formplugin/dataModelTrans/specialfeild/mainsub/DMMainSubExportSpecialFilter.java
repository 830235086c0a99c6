package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

public class DMMainSubExportSpecialFilter {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
