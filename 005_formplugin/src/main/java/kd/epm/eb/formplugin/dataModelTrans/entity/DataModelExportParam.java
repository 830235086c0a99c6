package kd.epm.eb.formplugin.dataModelTrans.entity;

public class DataModelExportParam {

    public Object getModelid() {
        // GAP: body to write
        return null;
    }
}
