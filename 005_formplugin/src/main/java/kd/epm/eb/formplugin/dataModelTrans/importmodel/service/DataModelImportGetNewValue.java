package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

public class DataModelImportGetNewValue {
    public static Object modelCacheHelperThreadLocal;

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
