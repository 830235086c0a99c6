/*
 * Supplies the per-table query hooks that a model export calls, and subclasses can override them.
 * getTableFilter limits a main table to the current model through the shared dmParam.
 * getSpecialFilter returns the table's extra filter text from the table definitions. The two
 * boolean hooks return false here. The setter swaps a null parameter for an empty one, so the
 * hooks never read a null field after it.
 */
package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import kd.bos.db.SqlBuilder;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 模型导出：按 {@link DataModelTransEnum} 的表定义查询体系的数据。这里是可由子类（如主子模型导出）改写的查询钩子。
 */
public class DataModelExportJsonService {

    /** 导出参数 */
    protected DataModelExportParam dmParam = new DataModelExportParam();

    public DataModelExportParam getDmParam() {
        return dmParam;
    }

    public void setDmParam(DataModelExportParam dmParam) {
        this.dmParam = dmParam == null ? new DataModelExportParam() : dmParam;
    }

    /**
     * 表单的数据是否不按导出条件过滤、全部导出
     */
    protected boolean isNeedAllTransForm(String formid) {
        return false;
    }

    /**
     * 表的查询条件：主表按体系字段过滤当前体系（没有体系字段的从表经主表关联，不在这里过滤）
     */
    protected void getTableFilter(String tableName, SqlBuilder sqlWhere) {
        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(tableName);
        // Nothing is appended for a table missing from the enum, a sub table, or a missing model
        // id, so the caller's where clause stays as it was.
        if (transEnum == null || transEnum.getIsMainTable() != 1 || dmParam == null || dmParam.getModelid() == null) {
            return;
        }
        String modelField = transEnum.getFilterModelField();
        if (StringUtils.isNotBlank(modelField)) {
            // The model id is bound as a parameter. Only the field name, taken from the table
            // definition, is concatenated into the clause.
            sqlWhere.append(" and " + modelField + " = ?", dmParam.getModelid());
        }
    }

    /**
     * 表的特殊过滤条件（表定义中的过滤条件），没有时为空串
     */
    protected String getSpecialFilter(String table) {
        String filter = DataModelTransEnum.getFilterConditionByTableName(table);
        return filter == null ? "" : filter;
    }

    /**
     * 字段的值是否不需要再查询对照表（如字典表）
     */
    protected boolean isNoNeedQuery(String table, String ormFieldName) {
        return false;
    }
}
