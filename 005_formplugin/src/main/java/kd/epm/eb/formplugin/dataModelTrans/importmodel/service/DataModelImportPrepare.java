package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

public class DataModelImportPrepare {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
