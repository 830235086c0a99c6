package kd.epm.eb.formplugin.dataModelTrans.util;

public class DataModelMetaDataFields {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
