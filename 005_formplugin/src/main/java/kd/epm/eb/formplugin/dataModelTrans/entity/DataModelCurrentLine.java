/*
 * Carries the mutable state of the row being imported. Each field starts as null or false, except
 * the field-type map, which starts empty. Nothing here checks that the table, the row JSON and the
 * field agree with one another. The caller sets them and reads them back, and the skip flag is
 * only a marker for other code to test.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Map;

/**
 * 模型导入时正在处理的一行：所属表单、主表、当前表、表结构、列类型，当前行的 json、当前字段及其值，以及是否跳过该行
 */
public class DataModelCurrentLine {

    private String formID;

    private String mainTableName;

    private String tableName;

    private TableEntity tableEntity;

    /**
     * Starts as an empty map so that lookups work before any setter runs; the setter replaces it
     * outright, and a null passed there stays null.
     */
    private Map<String, String> fieldAndTypeMap = new HashMap<>(16);

    /**
     * Holds the row as a fastjson JSONObject, which can be read like a map of column to value.
     */
    private JSONObject lineJsonObj;

    private String fieldName;

    /**
     * Typed as Object, so it keeps whatever type the caller stored, and readers must cast it.
     */
    private Object value;

    /**
     * Defaults to false, so a row counts as not skipped until it is marked.
     */
    private boolean skip;

    public String getFormID() {
        return formID;
    }

    public void setFormID(String formID) {
        this.formID = formID;
    }

    public String getMainTableName() {
        return mainTableName;
    }

    public void setMainTableName(String mainTableName) {
        this.mainTableName = mainTableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public TableEntity getTableEntity() {
        return tableEntity;
    }

    public void setTableEntity(TableEntity tableEntity) {
        this.tableEntity = tableEntity;
    }

    public Map<String, String> getFieldAndTypeMap() {
        return fieldAndTypeMap;
    }

    public void setFieldAndTypeMap(Map<String, String> fieldAndTypeMap) {
        this.fieldAndTypeMap = fieldAndTypeMap;
    }

    public JSONObject getLineJsonObj() {
        return lineJsonObj;
    }

    public void setLineJsonObj(JSONObject lineJsonObj) {
        this.lineJsonObj = lineJsonObj;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }
}
