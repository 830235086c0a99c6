/*
 * Builds id-to-number lookups from the parsed transfer file so that import messages can show a
 * record's number instead of its id. The current line in the inner parameter supplies the form and
 * main table. Every main table of that form is read, skipping the header row. The result always
 * has two maps: index 0 holds ids of the current main table only, and index 1 holds ids of all the
 * form's main tables.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

/**
 * 导入时特殊字段的对照数据：用于提示信息中显示主体数据的编码
 */
public class DMSpecialFeildImport {

    private static class InnerClass {
        private static DMSpecialFeildImport instance = new DMSpecialFeildImport();
    }

    public static DMSpecialFeildImport getInstance() {
        return InnerClass.instance;
    }

    private DMSpecialFeildImport() {
    }

    /**
     * 返回两个对照（key 为 id 的字符串）：
     * [0] 当前行所在主表：id -> 编码（没有编码时取名称）；
     * [1] 当前表单下所有主表：id -> 编码
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject jsonAllObject) {
        // Both maps are added before any early return, so callers can always read index 0 and 1.
        List<Map<String, Object>> returns = new ArrayList<>(2);
        Map<String, Object> mainTableMap = new HashMap<>(16);
        Map<String, Object> formMap = new HashMap<>(16);
        returns.add(mainTableMap);
        returns.add(formMap);
        DataModelCurrentLine currentLine = innerParam == null ? null : innerParam.getCurrentLine();
        if (currentLine == null || jsonAllObject == null || currentLine.getFormID() == null) {
            return returns;
        }
        JSONObject formDatas = jsonAllObject.getJSONObject(currentLine.getFormID());
        if (formDatas == null) {
            return returns;
        }
        String mainTable = currentLine.getMainTableName();
        for (Map.Entry<String, Object> entry : formDatas.entrySet()) {
            String table = entry.getKey();
            // Only main tables with an array of rows are read; sub-tables and malformed entries
            // are ignored.
            if (!DataModelUtil.isMainTable(table) || !(entry.getValue() instanceof JSONArray)) {
                continue;
            }
            Map<String, Object> idNumbers = getIdNumbers(table, (JSONArray) entry.getValue());
            // formMap gathers every main table, so an id found in two tables keeps the value of
            // whichever the JSON iteration visits last.
            formMap.putAll(idNumbers);
            // The main table name is matched without regard to case against the file's table key.
            if (table.equalsIgnoreCase(mainTable)) {
                mainTableMap.putAll(idNumbers);
            }
        }
        return returns;
    }

    private Map<String, Object> getIdNumbers(String table, JSONArray rows) {
        // Row 0 is the header and is skipped.
        Map<String, Object> returns = new HashMap<>(rows.size());
        String fidName = DataModelTransEnum.getFIDName(table);
        String numberName = DataModelTransEnum.getFnumberName(table);
        // 第一行是表头
        for (int i = 1; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row == null) {
                continue;
            }
            String id = row.getString(fidName);
            // A row without an id cannot be looked up, so it is dropped.
            if (id == null) {
                continue;
            }
            // An empty number column name means the table has no number, so the name is used. If
            // both are absent the id maps to "". Example: {FID:"10", FNAME:"A"} with no number
            // column gives "10" -> "A".
            Object number = numberName.isEmpty() ? null : row.get(numberName);
            if (number == null) {
                number = row.get("FNAME");
            }
            returns.put(id, number == null ? "" : number);
        }
        return returns;
    }
}
