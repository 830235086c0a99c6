package kd.epm.eb.formplugin.dataModelTrans.util;

public class DataModelCommon {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
