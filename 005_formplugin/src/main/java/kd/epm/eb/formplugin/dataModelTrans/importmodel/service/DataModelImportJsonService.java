/*
 * Writes one table's rows from the import JSON into the target database. importDataSingleTable
 * reads each data row against the target table's columns and rewrites ids through getNewValue. It
 * then runs the file checks and saves the rows in batches. Main-table rows become updates when
 * their new id already exists in the target, and inserts otherwise. Sub-table rows are all
 * inserted, after the old children of the imported parents are deleted when importing into an
 * existing model. The current-line object in innerParam carries the field name, value and skip
 * flag between these steps. Column info, the flattened id map and the updated-table set are
 * instance state kept across calls.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMDataCheckFile;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFieldExecAnalysisCanvas;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

/**
 * 把一张表的json数据写入目标库：
 * 主表的 id 换成准备阶段对照的新 id，目标中已有的行更新，没有的行新增；
 * 从表按关联字段对应到主表的新 id，导入到已有模型时先删除这些主表行原有的从表数据再新增；
 * 模型字段换成目标模型，其它整数字段的值是文件中数据的 id 时换成对应的新 id。
 */
public class DataModelImportJsonService {

    private static final Log log = LogFactory.getLog(DataModelImportJsonService.class);

    /**
     * 从表、多语言表自身的主键字段，导入时生成新 id
     */
    private static final Set<String> OWN_ID_FIELDS = new HashSet<>(Collections.singletonList("FPKID"));

    /**
     * This is the upper bound on ids in one IN clause. Existence queries and deletes loop in
     * chunks of this size, so 2500 ids give statements of 1000, 1000 and 500.
     */
    private static final int IN_SIZE = 1000;

    protected DataModelInnerParam innerParam;

    /**
     * 本次导入已经更新过的主表
     */
    protected Set<String> updateMainTableSet = new HashSet<>(16);

    /**
     * 目标库的字段信息
     */
    private final Map<String, List<FieldInfo>> tableFieldInfos = new HashMap<>(16);

    /**
     * 文件中所有数据的 旧id -> 新id
     */
    private final Map<Long, Long> allIdMap = new HashMap<>(1024);

    /**
     * Holds the total entry count of the global id maps when allIdMap was last rebuilt. The
     * starting value of -1 forces a rebuild on the first table.
     */
    private int allIdMapSize = -1;

    public DataModelImportJsonService(DataModelInnerParam innerParam) {
        this.innerParam = innerParam;
    }

    public void importDataSingleTable(DataModelGlobalParam globlaParams, JSONArray jsonCurTableAllDatas) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        // Element 0 is the header row, so a size of 1 or less means there are no data rows.
        if (currentLine == null || jsonCurTableAllDatas == null || jsonCurTableAllDatas.size() <= 1) {
            return;
        }
        if (isSkipTable()) {
            return;
        }
        String table = currentLine.getTableName().toLowerCase(Locale.getDefault());
        // An empty column list skips the table. This includes a null result from the database,
        // which getFieldInfos turns into an empty list.
        List<FieldInfo> fieldInfos = getFieldInfos(table);
        if (fieldInfos.isEmpty()) {
            return;
        }
        // Rebuilt before any row is read, so ids mapped while importing earlier tables can replace
        // values in this table.
        refreshAllIdMap(globlaParams);
        // Main tables are keyed by their id field and sub tables by their relation field. Each of
        // these two variables is null in the other case, which is why the comparisons in
        // getNewValue never match it.
        boolean isMain = DataModelUtil.isMainTable(table);
        String idField = isMain ? DataModelTransEnum.getFIDName(table) : null;
        String relationField = isMain ? null : DataModelTransEnum.getRelationFieldByTableName(table).toUpperCase(Locale.getDefault());
        String modelField = DataModelTransEnum.getModelFilterNameByTableName(table);

        List<ImportLine> lines = new ArrayList<>(jsonCurTableAllDatas.size());
        Set<Object> newIds = new HashSet<>(jsonCurTableAllDatas.size());
        Set<Object> parentIds = new HashSet<>(16);
        // 第一行是表头
        for (int i = 1; i < jsonCurTableAllDatas.size(); i++) {
            JSONObject row = jsonCurTableAllDatas.getJSONObject(i);
            if (row == null) {
                continue;
            }
            // The skip flag is reset for every row, so a skip set on an earlier row does not carry
            // over.
            currentLine.setLineJsonObj(row);
            currentLine.setSkip(false);
            ImportLine line = readLine(globlaParams, row, fieldInfos, table, idField, relationField, modelField);
            if (line == null || currentLine.isSkip()) {
                continue;
            }
            Map<String, Object> values = line.values;
            if (isMain) {
                Object newId = values.get(idField);
                // Each new id must be distinct within the file. For example, if two rows both map
                // to new id 900, only the first is kept, and the second is logged and dropped. A
                // row without an id is dropped the same way.
                if (newId == null || !newIds.add(newId)) {
                    // 文件中重复的数据
                    DMDataCheckFile.getInstance().logValiadData(innerParam, globlaParams);
                    continue;
                }
            } else if (relationField != null && values.get(relationField) != null) {
                // The parent ids collected here decide which existing child rows saveSubLines
                // deletes.
                parentIds.add(values.get(relationField));
            }
            lines.add(line);
        }
        if (isMain) {
            saveMainLines(table, idField, lines, newIds);
            // The table is recorded only for main tables and only after its rows are saved.
            updateMainTableSet.add(table);
        } else {
            saveSubLines(table, relationField, lines, parentIds);
        }
        // Runs after either save branch, so it sees the rows this call has just written.
        DMDataCheckFile.getInstance().doDelErrMainTableDatas(innerParam, globlaParams);
    }

    /**
     * 一行要导入的数据
     */
    private static class ImportLine {
        /** 目标表字段 -> 导入的值 */
        private final Map<String, Object> values = new LinkedHashMap<>(16);
        /** 目标中已有该行时不更新的字段 */
        private final Set<String> noUpdateFields = new HashSet<>(4);
    }

    /**
     * 一行数据；行被跳过时返回null
     */
    private ImportLine readLine(DataModelGlobalParam globlaParams, JSONObject row, List<FieldInfo> fieldInfos, String table,
                                         String idField, String relationField, String modelField) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        // Column names are matched case-insensitively through upper-cased row keys. A column
        // missing from the row is left out of both the insert and the update.
        Map<String, String> rowKeys = new HashMap<>(row.size());
        row.keySet().forEach(k -> rowKeys.put(k.toUpperCase(Locale.getDefault()), k));
        ImportLine line = new ImportLine();
        for (FieldInfo info : fieldInfos) {
            String field = info.getFieldName().toUpperCase(Locale.getDefault());
            String key = rowKeys.get(field);
            if (key == null) {
                continue;
            }
            currentLine.setFieldName(field);
            // The raw value goes into the current line first because getNewValue reads it from
            // there. The mapped value then replaces it, so doSpecialField and the validity check
            // see the new id.
            currentLine.setValue(row.get(key));
            currentLine.setValue(getNewValue(globlaParams, info, table, idField, relationField, modelField));
            doSpecialField(globlaParams, table, field);
            if (!DMDataCheckFile.getInstance().checkJsonDataIsValid(innerParam, globlaParams)) {
                currentLine.setSkip(true);
            }
            // One invalid field drops the whole row. The method returns null and the caller skips
            // the row.
            if (currentLine.isSkip()) {
                return null;
            }
            Object value = getSpecialValue(currentLine.getValue());
            currentLine.setValue(value);
            // Such a field is still inserted for a new row. Only the update statement leaves it
            // out.
            if (!canUpdateField(table, field, value)) {
                line.noUpdateFields.add(field);
            }
            line.values.put(field, toDbValue(info, value));
        }
        return line;
    }

    /**
     * 字段在目标库中的值
     */
    private Object getNewValue(DataModelGlobalParam globlaParams, FieldInfo info, String table, String idField,
                               String relationField, String modelField) {
        // Cases are tried in order, and the first match decides: the row's own id field, then the
        // relation field, then own primary keys, then model fields, and finally other bigint-like
        // columns.
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        String field = currentLine.getFieldName();
        Object value = currentLine.getValue();
        if (value == null) {
            return null;
        }
        DataModelImportGetNewValue getNewValue = DataModelImportGetNewValue.getInstance();
        if (field.equals(idField)) {
            Long newId = getNewValue.getTargetValue(value.toString(), table, globlaParams, innerParam);
            // An id that neither preparation nor a number lookup can map gets a freshly generated
            // id.
            return newId != null ? newId : newOwnId(globlaParams, table, value);
        }
        if (field.equals(relationField)) {
            Long newId = getNewValue.getTargetValue(value.toString(), currentLine.getMainTableName(), globlaParams, innerParam);
            // A parent id that cannot be mapped is kept as the file's value.
            return newId != null ? newId : value;
        }
        // FPKID always gets a new own id. FID does too, on a sub table whose relation field is a
        // different column.
        if (OWN_ID_FIELDS.contains(field) || (relationField != null && !"FID".equals(relationField) && "FID".equals(field))) {
            return newOwnId(globlaParams, table, value);
        }
        if (field.equals(modelField) || "FMODELID".equals(field)) {
            Long toModelId = innerParam.getImportParam().getToModelID();
            // A numeric model value is replaced by the target model id. A non-numeric value is
            // kept.
            return toModelId != null && isIdValue(value) ? toModelId : value;
        }
        if (isLongField(info) && isIdValue(value)) {
            // The lookup is by value only, across all tables. For example, a bigint 5 becomes 900
            // if any table mapped old id 5 to 900.
            Long newId = allIdMap.get(Long.valueOf(value.toString().trim()));
            return newId != null ? newId : value;
        }
        return value;
    }

    /**
     * 从表自身主键的新id，同一个旧id只生成一次
     */
    private Long newOwnId(DataModelGlobalParam globlaParams, String table, Object value) {
        // A value that is not numeric gets a fresh id on every call, and that id is not recorded.
        if (!isIdValue(value)) {
            return DB.genGlobalLongId();
        }
        Long oldId = Long.valueOf(value.toString().trim());
        if (oldId == 0L) {
            return 0L;
        }
        Map<Long, Long> pkMap = globlaParams.getNeedUpdatePKIDMap().computeIfAbsent(table, t -> new ConcurrentHashMap<>(16));
        // A repeated old id returns the same new id. The pair is stored in the global map and in
        // allIdMap, so later columns that refer to this id pick up the new one.
        Long newId = pkMap.computeIfAbsent(oldId, t -> DB.genGlobalLongId());
        allIdMap.put(oldId, newId);
        return newId;
    }

    private void refreshAllIdMap(DataModelGlobalParam globlaParams) {
        int size = 0;
        for (Map<Long, Long> map : globlaParams.getNeedUpdatePKIDMap().values()) {
            size += map.size();
        }
        // Only the total size is compared. A rebuild happens when entries have been added to the
        // global maps since the last one.
        if (size == allIdMapSize) {
            return;
        }
        allIdMap.clear();
        globlaParams.getNeedUpdatePKIDMap().values().forEach(allIdMap::putAll);
        allIdMapSize = size;
    }

    private boolean isIdValue(Object value) {
        if (value instanceof Long || value instanceof Integer) {
            return true;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            // A long holds at most 19 digits. Overflow within 19 digits, such as
            // "9999999999999999999", is caught by parseLong below and returns false.
            if (text.isEmpty() || text.length() > 19) {
                return false;
            }
            for (int i = 0; i < text.length(); i++) {
                // A minus sign is allowed only as the first character. A lone "-" passes this loop
                // but fails the parse.
                if (!Character.isDigit(text.charAt(i)) && !(i == 0 && text.charAt(i) == '-')) {
                    return false;
                }
            }
            try {
                Long.parseLong(text);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private boolean isLongField(FieldInfo info) {
        String type = info.getDataType() == null ? "" : info.getDataType().toLowerCase(Locale.getDefault());
        // The data type is matched by prefix, so a type such as "bigint(20)" also counts.
        return type.startsWith("bigint") || type.startsWith("int8") || type.startsWith("int16");
    }

    /**
     * 分析画布的内容、名称、编码
     */
    protected void doSpecialField(DataModelGlobalParam globlaParams, String table, String field) {
        // Only the analysis canvas and canvas box tables are handled. Name and number apply to the
        // canvas table alone, and FITEM applies to both tables.
        boolean isCanvas = DataModelTransEnum.analysiscanvas.getTableName().equals(table);
        boolean isCanvasBox = DataModelTransEnum.analysiscanvasbox.getTableName().equals(table);
        if (!isCanvas && !isCanvasBox) {
            return;
        }
        DMSpecialFieldExecAnalysisCanvas canvas = DMSpecialFieldExecAnalysisCanvas.getInstance();
        if ("FITEM".equals(field)) {
            canvas.getSpecialFieldString_Import(innerParam, globlaParams);
        } else if (isCanvas && "FNAME".equals(field) && canvas.checkAnalysisCanvasNumber(innerParam)) {
            // 导入到源模型时，名称和编码取副本，避免重复
            canvas.getNameFieldString_Import(innerParam);
        } else if (isCanvas && "FNUMBER".equals(field) && canvas.checkAnalysisCanvasNumber(innerParam)) {
            canvas.getNumberFieldString_Import(innerParam);
        }
    }

    private Object toDbValue(FieldInfo info, Object value) {
        if (value == null) {
            return null;
        }
        String type = info.getDataType() == null ? "" : info.getDataType().toLowerCase(Locale.getDefault());
        // A number arriving for a date or time column is taken as epoch milliseconds. For example,
        // 0 becomes the Timestamp of 1970-01-01T00:00:00Z.
        if ((type.startsWith("timestamp") || type.startsWith("datetime") || type.startsWith("date")) && value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        // Any other Date subtype is converted to Timestamp. A Timestamp passes through to the
        // general conversion below.
        if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return DataModelUtil.getFieldByInfo(innerParam, innerParam.getCurrentLine(), info, value);
    }

    private void saveMainLines(String table, String idField, List<ImportLine> lines, Set<Object> newIds) {
        if (lines.isEmpty()) {
            return;
        }
        // When not importing into an existing model, this set is empty, so every line becomes an
        // insert.
        Set<Object> existIds = queryExistIds(table, idField, newIds);
        Map<String, List<Object[]>> insertSqls = new LinkedHashMap<>(4);
        Map<String, List<Object[]>> updateSqls = new LinkedHashMap<>(4);
        int addCount = 0;
        int updateCount = 0;
        for (ImportLine line : lines) {
            Map<String, Object> values = line.values;
            Object id = values.get(idField);
            if (existIds.contains(id)) {
                // The SET list leaves out the id and any field marked not to update. A line with
                // nothing left to set is skipped and not counted.
                List<String> fields = new ArrayList<>(values.size());
                List<Object> params = new ArrayList<>(values.size());
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    if (!entry.getKey().equals(idField) && !line.noUpdateFields.contains(entry.getKey())) {
                        fields.add(entry.getKey() + " = ?");
                        params.add(entry.getValue());
                    }
                }
                if (fields.isEmpty()) {
                    continue;
                }
                params.add(id);
                String sql = "update " + table + " set " + String.join(", ", fields) + " where " + idField + " = ?";
                // Lines are grouped by their SQL text, so rows with the same set of columns run in
                // one batch.
                updateSqls.computeIfAbsent(sql, t -> new ArrayList<>(16)).add(params.toArray());
                updateCount++;
            } else {
                addInsert(table, values, insertSqls);
                addCount++;
            }
        }
        // Inserts run before updates. Both use the batch size from doSaveBatch.
        insertSqls.forEach(this::doSaveBatch);
        updateSqls.forEach(this::doSaveBatch);
        countResult(table, addCount, updateCount);
    }

    private void saveSubLines(String table, String relationField, List<ImportLine> lines, Set<Object> parentIds) {
        DataModelImportParam importParam = innerParam.getImportParam();
        // 导入到已有模型：这些主表行原有的从表数据先删除
        if (importParam.isExist() && relationField != null && !parentIds.isEmpty()) {
            List<Object> ids = new ArrayList<>(parentIds);
            for (int i = 0; i < ids.size(); i += IN_SIZE) {
                SqlBuilder sql = new SqlBuilder();
                sql.append("delete from " + table + " where ");
                sql.appendIn(relationField, ids.subList(i, Math.min(i + IN_SIZE, ids.size())).toArray());
                DB.execute(BgFormConstant.DBROUTE, sql);
            }
        }
        Map<String, List<Object[]>> insertSqls = new LinkedHashMap<>(4);
        for (ImportLine line : lines) {
            addInsert(table, line.values, insertSqls);
        }
        insertSqls.forEach(this::doSaveBatch);
        // Every line counts as added, because sub tables are only ever inserted.
        countResult(table, lines.size(), 0);
    }

    private void addInsert(String table, Map<String, Object> values, Map<String, List<Object[]>> insertSqls) {
        List<String> marks = new ArrayList<>(values.size());
        values.keySet().forEach(k -> marks.add("?"));
        // Columns and values come from the same LinkedHashMap, so their orders match.
        String sql = "insert into " + table + " (" + String.join(", ", values.keySet()) + ") values (" + String.join(", ", marks) + ")";
        insertSqls.computeIfAbsent(sql, t -> new ArrayList<>(16)).add(values.values().toArray());
    }

    private void countResult(String table, int addCount, int updateCount) {
        if (addCount > 0) {
            // merge adds to any count the same table already has from earlier calls.
            innerParam.getResult().getAddMap().merge(table, addCount, Integer::sum);
        }
        if (updateCount > 0) {
            innerParam.getResult().getUpdateMap().merge(table, updateCount, Integer::sum);
        }
    }

    private Set<Object> queryExistIds(String table, String idField, Set<Object> ids) {
        Set<Object> returns = new HashSet<>(16);
        // No query runs for a new-model import, and no query runs for an empty id set.
        if (ids.isEmpty() || !innerParam.getImportParam().isExist()) {
            return returns;
        }
        List<Object> idList = new ArrayList<>(ids);
        for (int i = 0; i < idList.size(); i += IN_SIZE) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select " + idField + " as fid from " + table + " where ");
            sql.appendIn(idField, idList.subList(i, Math.min(i + IN_SIZE, idList.size())).toArray());
            try (DataSet ds = DB.queryDataSet("DataModelImportJsonService.queryExistIds", BgFormConstant.DBROUTE, sql)) {
                while (ds.hasNext()) {
                    returns.add(ds.next().getLong("fid"));
                }
            }
        }
        return returns;
    }

    private List<FieldInfo> getFieldInfos(String table) {
        // Column info is fetched once per table for each instance.
        return tableFieldInfos.computeIfAbsent(table, t -> {
            List<FieldInfo> infos = DB.getFieldInfo(BgFormConstant.DBROUTE, t);
            return infos == null ? new ArrayList<>(0) : infos;
        });
    }

    /**
     * 按批量大小执行；诊断模式下把语句和参数记入导入结果
     */
    public void doSaveBatch(String sqlDel, List<Object[]> valueDelLst) {
        if (sqlDel == null || valueDelLst == null || valueDelLst.isEmpty()) {
            return;
        }
        DataModelImportParam importParam = innerParam.getImportParam();
        // A non-positive batch size sends the whole list in one batch. Otherwise 2500 rows with a
        // batch of 1000 run as 1000, 1000 and 500.
        int batch = importParam.getSqlBatch() > 0 ? importParam.getSqlBatch() : valueDelLst.size();
        boolean isSpec = DataModelCommon.getInstance().isSpecSqlBatch(importParam);
        for (int i = 0; i < valueDelLst.size(); i += batch) {
            List<Object[]> part = valueDelLst.subList(i, Math.min(i + batch, valueDelLst.size()));
            if (isSpec) {
                // In this mode the statement and its parameters are recorded in the result and
                // logged. The batch is still executed.
                innerParam.getResult().getSqlValues().computeIfAbsent(sqlDel, t -> new ArrayList<>(16)).addAll(part);
                DataModelUtil.doLog(sqlDel, log);
            }
            DB.executeBatch(BgFormConstant.DBROUTE, sqlDel, part);
        }
    }

    /**
     * 当前表是否整张跳过
     */
    protected boolean isSkipTable() {
        // The default imports every table. Subclasses can return true to skip the current one.
        return false;
    }

    /**
     * 目标中已有的行，当前行的该字段是否更新
     */
    protected boolean canUpdateField(String table, String field, Object value) {
        // The default lets every field be updated on rows that already exist.
        return true;
    }

    /**
     * 字段的特殊值
     */
    protected Object getSpecialValue(Object value) {
        // The default returns the value unchanged.
        return value;
    }
}
