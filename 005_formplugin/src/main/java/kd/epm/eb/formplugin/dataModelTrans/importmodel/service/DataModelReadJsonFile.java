package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

public class DataModelReadJsonFile {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
