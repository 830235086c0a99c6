/*
 * Shared helpers for model import: deciding whether to stop the import, spotting the diagnostic
 * batch size, looking up a JSON row field without regard to case, and rendering a stack trace as
 * text. A stateless singleton.
 */
package kd.epm.eb.formplugin.dataModelTrans.util;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;

/**
 * 模型导入的公共判断
 */
public class DataModelCommon {

    /**
     * 批量大小为 1 时是诊断模式：每条语句单独执行，并把语句和参数记入导入结果
     */
    public static final int SPEC_SQL_BATCH = 1;

    private static class InnerClass {
        private static DataModelCommon instance = new DataModelCommon();
    }

    public static DataModelCommon getInstance() {
        return InnerClass.instance;
    }

    private DataModelCommon() {
    }

    /**
     * 是否中断导入：没有结果、只校验数据，或者出错即中断且有错误数据时
     */
    public boolean isBreakImport(DataModelImportResult result, DataModelImportParam importParam) {
        // A null result stops the import, but a null parameter with a result lets it go on; the
        // order of these checks matters.
        if (result == null) {
            return true;
        }
        if (importParam == null) {
            return false;
        }
        if (importParam.isOnlyCheckDataValiad()) {
            return true;
        }
        // Stops only when the break-on-error flag is set and errors were recorded.
        return importParam.isBreakImport() && result.isHasErrorData();
    }

    /**
     * 是否为诊断模式的批量大小
     */
    public boolean isSpecSqlBatch(DataModelImportParam importParam) {
        // A null parameter is never diagnostic mode.
        return importParam != null && importParam.getSqlBatch() == SPEC_SQL_BATCH;
    }

    /**
     * 按表的列名（不区分大小写）从一行json数据中取字段值；表中没有这一列时返回null
     */
    public Object getFieldValueFromJson(JSONObject jsonObj, String fieldName, Set<String> columnNames) {
        if (jsonObj == null || fieldName == null) {
            return null;
        }
        // With column names given, the field must be one of the table's columns. Example: columns
        // {"FNUMBER"} and field "fnumber" on row {"fnumber":"A"} miss on get("FNUMBER") and then
        // find "A" by scanning; field "FNAME" gives null even if the row holds it.
        if (columnNames != null) {
            for (String column : columnNames) {
                if (fieldName.equalsIgnoreCase(column)) {
                    Object value = jsonObj.get(column);
                    return value != null ? value : getIgnoreCase(jsonObj, fieldName);
                }
            }
            return null;
        }
        return getIgnoreCase(jsonObj, fieldName);
    }

    private Object getIgnoreCase(JSONObject jsonObj, String fieldName) {
        // The first key that matches without regard to case wins; if a row holds both "fa" and
        // "FA", the map's iteration order decides.
        for (String key : jsonObj.keySet()) {
            if (fieldName.equalsIgnoreCase(key)) {
                return jsonObj.get(key);
            }
        }
        return null;
    }

    /**
     * 异常的堆栈文本
     */
    public String getStackTraceStr(Throwable e) {
        if (e == null) {
            // A null throwable gives an empty string, not null.
            return "";
        }
        StringWriter writer = new StringWriter();
        // Closing the PrintWriter leaves the text in the StringWriter, which is read afterwards.
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            e.printStackTrace(printWriter);
        }
        return writer.toString();
    }
}
