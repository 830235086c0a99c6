package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

public class DataModelImportCheck {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
