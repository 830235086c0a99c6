/*
 * Converts a table config of an apply template between this entity and an
 * "eb_applytemplate_tablecfg" record. Column settings live in two forms: columnjson is the stored
 * JSON text, and columnList is the parsed list of TableColumn. convertToDynamic writes only
 * columnjson, so a caller who changes columnList must update columnjson before saving.
 * convertToEntity parses the stored JSON into columnList and also keeps the raw text.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.utils.StringUtils;

public class ApplyTemplateTableCfgEntity extends BaseEntity {

    /**
     * 方案id
     */
    private Long applytemplateid;


    /**
     * 方案number
     */
    private String applytemplatenumber;

    /**
     * 使用范围
     */
    private String tablename;

    /**
     * 列配置
     */
    private List<TableColumn> columnList;

    /**
     * Stored form of the column list; this is the only column field written to the record.
     */
    private String columnjson;

    public String getColumnjson() {
        return columnjson;
    }

    public void setColumnjson(String columnjson) {
        this.columnjson = columnjson;
    }

    public List<TableColumn> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<TableColumn> columnList) {
        this.columnList = columnList;
    }

    public Long getApplytemplateid() {
        return applytemplateid;
    }

    public void setApplytemplateid(Long applytemplateid) {
        this.applytemplateid = applytemplateid;
    }

    public String getApplytemplatenumber() {
        return applytemplatenumber;
    }

    public void setApplytemplatenumber(String applytemplatenumber) {
        this.applytemplatenumber = applytemplatenumber;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    /**
     * Each call stamps the current user and time into both the create and modify fields.
     */
    public DynamicObject convertToDynamic() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_tablecfg");
        dynamicObject.set("applytemplateid", this.applytemplateid);
        dynamicObject.set("applytemplatenumber", this.applytemplatenumber);
        dynamicObject.set("tablename", this.tablename);
        dynamicObject.set("columnjson", this.columnjson);

        dynamicObject.set("creator", getUserId());
        dynamicObject.set("modifier", getUserId());
        dynamicObject.set("createdate", TimeServiceHelper.now());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        return dynamicObject;
    }

    /**
     * A null record gives an empty entity whose fields are all null.
     */
    public static ApplyTemplateTableCfgEntity convertToEntity(DynamicObject dynamicObject) {
        ApplyTemplateTableCfgEntity applyTemplateTableCfgEntity = new ApplyTemplateTableCfgEntity();
        if (dynamicObject == null)
            return applyTemplateTableCfgEntity;
        applyTemplateTableCfgEntity.setTablename(dynamicObject.getString("tablename"));
        applyTemplateTableCfgEntity.setApplytemplatenumber(dynamicObject.getString("applytemplatenumber"));
        // The template reference must be present, because its id is read with no null check.
        applyTemplateTableCfgEntity.setApplytemplateid(dynamicObject.getDynamicObject("applytemplateid").getLong("id"));

        // The JSON is parsed into an ArrayList of generic values, and then each element is mapped
        // into a TableColumn; for example, an array of two objects gives two columns, in order.
        String columnjson = dynamicObject.getString("columnjson");
        // For null or empty JSON, columnList stays null rather than empty.
        if (StringUtils.isNotEmpty(columnjson)) {
            List<Object> columns = (List) SerializationUtils.fromJsonString(columnjson, ArrayList.class);
            List<TableColumn> tableColumns = new ArrayList<>(16);
            for (Object tableColumn : columns) {
                TableColumn column = SerializationUtils.getObjectMapper2().convertValue(tableColumn, TableColumn.class);
                tableColumns.add(column);
            }
            applyTemplateTableCfgEntity.setColumnList(tableColumns);
        }

        // The raw text is kept as well, so saving without changes writes back the same JSON.
        applyTemplateTableCfgEntity.setColumnjson(columnjson);

        return applyTemplateTableCfgEntity;
    }


}
