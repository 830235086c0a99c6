package kd.epm.eb.formplugin.dataModelTrans.entity;

public class DataModelCurrentLine {

    public void setFormID(String strEntityName) {
        // GAP: body to write
    }

    public void setMainTableName(String mainTableThisTime) {
        // GAP: body to write
    }

    public void setTableName(String table) {
        // GAP: body to write
    }

    public void setTableEntity(TableEntity tableEntity) {
        // GAP: body to write
    }

    public void setFieldAndTypeMap(Object fieldAndTypeMap) {
        // GAP: body to write
    }

    public Object getFieldAndTypeMap() {
        // GAP: body to write
        return null;
    }

    public Object getValue() {
        // GAP: body to write
        return null;
    }

    public void setValue(String copyName) {
        // GAP: body to write
    }

    public Object getLineJsonObj() {
        // GAP: body to write
        return null;
    }

    public String getFieldName() {
        // GAP: body to write
        return null;
    }

    public String getTableName() {
        // GAP: body to write
        return null;
    }

    public void setSkip(boolean skip) {
        // GAP: body to write
    }

    public String getMainTableName() {
        // GAP: body to write
        return null;
    }

    public String getFormID() {
        // GAP: body to write
        return null;
    }

    public Object getTableEntity() {
        // GAP: body to write
        return null;
    }
}
