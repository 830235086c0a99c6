/*
 * Exports a model's data as JSON, one entry per main-table form of the export type, each holding
 * its main table's rows and the rows of its child tables. The main query is built from a base
 * filter plus protected hooks: the model filter, the table's special condition and whether a form
 * ignores a partial selection. Subclasses change the export by overriding these hooks. Child
 * tables are read by the ids the main query returned, so the main rows decide which child rows are
 * exported.
 */
package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgFormConstant;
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

    /**
     * A null parameter is replaced by an empty one, so dmParam is not left null by this setter.
     */
    public void setDmParam(DataModelExportParam dmParam) {
        this.dmParam = dmParam == null ? new DataModelExportParam() : dmParam;
    }

    /**
     * 体系的数据，按导入读取的格式（见 DataModelReadJsonFile）：{表单标识: {表名: [表头, 行...]}}。
     * 导出类型的各表单的主表按下面的查询钩子过滤（部分导出时只取该表单选中的记录，全部导出的表单除外），
     * 从表取主表导出的行的数据。
     */
    public JSONObject exportJson() {
        // An ordered JSON object, so forms appear in the order the export type lists them.
        JSONObject all = new JSONObject(true);
        for (String formId : DataModelTransEnum.getAllMainTableFormID(dmParam.getExportType().getCode())) {
            String table = DataModelTransEnum.getTableNameByFormID(formId).toLowerCase(Locale.getDefault());
            if (!DB.exitsTable(BgFormConstant.DBROUTE, table)) {
                continue;
            }
            SqlBuilder sql = new SqlBuilder();
            // The where 1 = 1 base lets every later condition start with " and ".
            sql.append("select * from " + table + " where 1 = 1");
            getTableFilter(table, sql);
            Set<Long> selected = dmParam.getFilterMaps() == null ? null : dmParam.getFilterMaps().get(formId);
            // The selection filter applies only to a partial export when this form has selected
            // ids; a form without an entry exports all its rows for the model.
            if (dmParam.getExportType().isPartial() && selected != null && !isNeedAllTransForm(formId)) {
                sql.append(" and ").appendIn(DataModelTransEnum.getFIDName(table), selected.toArray());
            }
            String specialFilter = getSpecialFilter(table);
            if (StringUtils.isNotBlank(specialFilter)) {
                sql.append(" and " + specialFilter);
            }
            List<Object> ids = new ArrayList<>(16);
            JSONArray rows = queryRows(sql, table, DataModelTransEnum.getFIDName(table), ids);
            // A result holding only the header has no data rows, so the form is left out.
            if (rows.size() <= 1) {
                continue;
            }
            JSONObject formDatas = new JSONObject(true);
            formDatas.put(table, rows);
            for (String subTable : DataModelTransEnum.getSecendTableByMainTable(table)) {
                DataModelTransEnum subEnum = DataModelTransEnum.getEnumByTableName(subTable);
                // Only child tables that are not main tables and that exist in the database are
                // exported.
                if (subEnum.getIsMainTable() != 0 || !DB.exitsTable(BgFormConstant.DBROUTE, subTable)) {
                    continue;
                }
                SqlBuilder subSql = new SqlBuilder();
                // Child rows are those whose relation field is among the main rows' ids.
                subSql.append("select * from " + subTable + " where ").appendIn(subEnum.getRelationField(), ids.toArray());
                // The child's header names the main table as its fathertable.
                JSONArray subRows = queryRows(subSql, table, null, null);
                if (subRows.size() > 1) {
                    formDatas.put(subTable.toLowerCase(Locale.getDefault()), subRows);
                }
            }
            all.put(formId, formDatas);
        }
        return all;
    }

    /**
     * 表头 {"fathertable": 主表, "columns": [列...]} 和各行 {列名(大写): 值}；idField 不为空时收集各行的 id
     */
    private JSONArray queryRows(SqlBuilder sql, String fatherTable, String idField, List<Object> ids) {
        return DB.query(BgFormConstant.DBROUTE, sql, rs -> {
            JSONArray rows = new JSONArray();
            ResultSetMetaData meta = rs.getMetaData();
            JSONArray columns = new JSONArray();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Column labels are uppercased, so idField is uppercased too when it is looked up;
                // for example "fid" is read from "FID".
                columns.add(meta.getColumnLabel(i).toUpperCase(Locale.getDefault()));
            }
            JSONObject head = new JSONObject(true);
            head.put("fathertable", fatherTable);
            head.put("columns", columns);
            rows.add(head);
            while (rs.next()) {
                JSONObject row = new JSONObject(true);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(columns.getString(i - 1), rs.getObject(i));
                }
                if (idField != null && ids != null) {
                    ids.add(row.get(idField.toUpperCase(Locale.getDefault())));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * 表单的数据是否不按导出条件过滤、全部导出
     */
    protected boolean isNeedAllTransForm(String formid) {
        // By default every form follows the partial-export selection; subclasses override this.
        return false;
    }

    /**
     * 表的查询条件：主表按体系字段过滤当前体系（没有体系字段的从表经主表关联，不在这里过滤）
     */
    protected void getTableFilter(String tableName, SqlBuilder sqlWhere) {
        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(tableName);
        // Only main tables are filtered by model, and only when a model id is set.
        if (transEnum == null || transEnum.getIsMainTable() != 1 || dmParam == null || dmParam.getModelid() == null) {
            return;
        }
        String modelField = transEnum.getFilterModelField();
        if (StringUtils.isNotBlank(modelField)) {
            // The model id is bound as a parameter, not written into the SQL text.
            sqlWhere.append(" and " + modelField + " = ?", dmParam.getModelid());
        }
    }

    /**
     * 表的特殊过滤条件（表定义中的过滤条件），没有时为空串
     */
    protected String getSpecialFilter(String table) {
        String filter = DataModelTransEnum.getFilterConditionByTableName(table);
        // Returns an empty string when the table has no condition, which the caller's isNotBlank
        // check skips.
        return filter == null ? "" : filter;
    }

    /**
     * 字段的值是否不需要再查询对照表（如字典表）
     */
    protected boolean isNoNeedQuery(String table, String ormFieldName) {
        // By default every field still needs its lookup; subclasses override this.
        return false;
    }
}
