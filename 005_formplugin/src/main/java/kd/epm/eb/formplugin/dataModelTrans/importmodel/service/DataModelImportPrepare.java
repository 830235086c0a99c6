/*
 * Builds the data an import needs before any row is written. It reads table structures from the
 * file. It fills a global parameter with each main table's file id-to-number map,
 * dimension-to-member-table and member-table-to-member-id maps, and the source model. For each
 * form it records old-to-new ids for main tables. preparePKIDData reads the numbers that
 * prepareData collects, so prepareData must run first on the same DataModelGlobalParam. Matching
 * against the target uses a key built from a row's number plus the numbers of the dimension, view
 * or business model rows it references.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入前的准备：表结构、全局对照数据和新旧id对照
 */
public class DataModelImportPrepare {

    /**
     * 唯一性字段引用的表（按编码比较）
     */
    private static final Map<String, String> UNIQUE_FIELD_TABLES = new HashMap<>(8);

    static {
        // A referenced id is compared by its number, because the same dimension, view or business
        // model can have different ids in the file and in the target.
        UNIQUE_FIELD_TABLES.put("FDIMENSIONID", DataModelTransEnum.dimension.getTableName());
        UNIQUE_FIELD_TABLES.put("FVIEWID", DataModelTransEnum.dimensionview.getTableName());
        UNIQUE_FIELD_TABLES.put("FBUSINESSMODEL", DataModelTransEnum.bizmodel.getTableName());
    }

    private static class InnerClass {
        private static DataModelImportPrepare instance = new DataModelImportPrepare();
    }

    public static DataModelImportPrepare getInstance() {
        return InnerClass.instance;
    }

    private DataModelImportPrepare() {
    }

    /**
     * 表单数据中每张表的结构，key 为小写表名；列取表头的 columns，没有时取各行的键
     */
    public Map<String, TableEntity> getTableEntitys(JSONObject formDatas) {
        Map<String, TableEntity> returns = new HashMap<>(16);
        if (formDatas == null) {
            return returns;
        }
        for (Map.Entry<String, Object> entry : formDatas.entrySet()) {
            // Only array values become tables, and other entries are ignored.
            if (!(entry.getValue() instanceof JSONArray)) {
                continue;
            }
            JSONArray rows = (JSONArray) entry.getValue();
            String tableName = entry.getKey().toLowerCase(Locale.getDefault());
            TableEntity tableEntity = new TableEntity();
            tableEntity.setTableName(tableName);
            Set<String> columns = new LinkedHashSet<>(16);
            // The first element is the header. Its "columns" array wins when present; otherwise
            // the data rows' keys are combined, upper-cased, in first-seen order.
            JSONObject head = rows.isEmpty() ? null : rows.getJSONObject(0);
            JSONArray headColumns = head == null ? null : head.getJSONArray("columns");
            if (headColumns != null) {
                for (Object column : headColumns) {
                    columns.add(String.valueOf(column).toUpperCase(Locale.getDefault()));
                }
            } else {
                for (int i = 1; i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (row != null) {
                        row.keySet().forEach(k -> columns.add(k.toUpperCase(Locale.getDefault())));
                    }
                }
            }
            tableEntity.setColumns(columns);
            returns.put(tableName, tableEntity);
        }
        return returns;
    }

    /**
     * 全局参数：各主表文件中的 id -> 编码，维度 -> 成员表，成员表 -> 文件中的成员id；
     * 同时确定源模型，导入到已有模型时源模型对照到目标模型
     */
    public DataModelGlobalParam prepareData(DataModelImportParam importParam, JSONObject jsonAllObject, Map<String, TableEntity> tableEntitys) {
        DataModelGlobalParam globlaParams = new DataModelGlobalParam();
        for (DataModelTransEnum transEnum : DataModelTransEnum.values()) {
            // Every main table in the enum gets an empty map, even when the file lacks it. Later
            // lookups of such tables therefore return an empty map, not null.
            if (transEnum.getIsMainTable() == 1) {
                globlaParams.getNumberJsonMap().put(transEnum.getTableName(), new ConcurrentHashMap<>(16));
            }
        }
        if (jsonAllObject == null) {
            return globlaParams;
        }
        for (Map.Entry<String, Object> formEntry : jsonAllObject.entrySet()) {
            // Top-level entries are forms, each holding table arrays. Entries that are not objects
            // are ignored.
            if (!(formEntry.getValue() instanceof JSONObject)) {
                continue;
            }
            for (Map.Entry<String, Object> tableEntry : ((JSONObject) formEntry.getValue()).entrySet()) {
                String table = tableEntry.getKey().toLowerCase(Locale.getDefault());
                DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(table);
                if (transEnum == null || transEnum.getIsMainTable() != 1 || !(tableEntry.getValue() instanceof JSONArray)) {
                    continue;
                }
                JSONArray rows = (JSONArray) tableEntry.getValue();
                Map<Long, String> numbers = globlaParams.getNumberJsonMap().computeIfAbsent(table, t -> new ConcurrentHashMap<>(16));
                String fidName = transEnum.getFID().toUpperCase(Locale.getDefault());
                String numberName = transEnum.getFnumber().toUpperCase(Locale.getDefault());
                // Starts at index 1 to skip the header. Rows without an id are skipped, and a
                // missing number is stored as "".
                for (int i = 1; i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    Long id = row == null ? null : row.getLong(fidName);
                    if (id == null) {
                        continue;
                    }
                    String number = StringUtils.isEmpty(numberName) ? null : row.getString(numberName);
                    numbers.put(id, number == null ? "" : number);
                    if (transEnum == DataModelTransEnum.dimension) {
                        String memberModel = row.getString("FMEMBERMODEL");
                        // A dimension's FMEMBERMODEL form id is resolved to the member table whose
                        // ids will hold its members.
                        String memberTable = memberModel == null ? null : DataModelTransEnum.getTableNameByFormID(memberModel);
                        if (memberTable != null) {
                            globlaParams.getDimenstionMap().put(id, memberTable);
                        }
                    }
                }
            }
        }
        // 成员表中的成员id
        Set<String> memberTables = new HashSet<>(globlaParams.getDimenstionMap().values());
        for (String memberTable : memberTables) {
            // A member table that is not a main table has no number map. It gets an empty id set.
            Map<Long, String> numbers = globlaParams.getNumberJsonMap().get(memberTable);
            Set<Long> ids = ConcurrentHashMap.newKeySet();
            if (numbers != null) {
                ids.addAll(numbers.keySet());
            }
            globlaParams.getMemberJsonMap().put(memberTable, ids);
        }
        // 源模型
        Map<Long, String> models = globlaParams.getNumberJsonMap().get(DataModelTransEnum.model.getTableName());
        // When no source model is given, one of the model ids in the file is used.
        if (importParam != null && importParam.getFromModelID() == null && models != null && !models.isEmpty()) {
            importParam.setFromModelID(models.keySet().iterator().next());
        }
        if (importParam != null && importParam.isExist() && importParam.getFromModelID() != null && importParam.getToModelID() != null) {
            Map<Long, Long> modelMap = new ConcurrentHashMap<>(2);
            // Pre-seeding the pair lets getTargetValue and preparePKIDData map the file's model to
            // the target model without a query.
            modelMap.put(importParam.getFromModelID(), importParam.getToModelID());
            globlaParams.getNeedUpdatePKIDMap().put(DataModelTransEnum.model.getTableName(), modelMap);
        }
        return globlaParams;
    }

    /**
     * 一个表单各表的新旧id对照：
     * 导入到已有模型时，主表按编码（及唯一性字段的编码）对应目标模型已有的数据，沿用其id；其余行生成新id。
     * 体系表在新建模型时也生成新id。
     */
    public void preparePKIDData(DataModelImportParam importParam, String formId, JSONObject formDatas,
                                DataModelGlobalParam globlaParams, Map<String, TableEntity> tableEntitys) {
        if (formDatas == null || formDatas.isEmpty() || importParam == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : formDatas.entrySet()) {
            if (!(entry.getValue() instanceof JSONArray)) {
                continue;
            }
            String table = entry.getKey().toLowerCase(Locale.getDefault());
            JSONArray rows = (JSONArray) entry.getValue();
            DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(table);
            // Only main tables with at least one data row get id pairs.
            if (transEnum == null || transEnum.getIsMainTable() != 1 || rows.size() <= 1) {
                continue;
            }
            Map<Long, Long> pkMap = globlaParams.getNeedUpdatePKIDMap().computeIfAbsent(table, t -> new ConcurrentHashMap<>(16));
            String fidName = transEnum.getFID().toUpperCase(Locale.getDefault());
            Map<String, Long> existIds = importParam.isExist() ? getExistIds(transEnum, table, importParam.getToModelID(), globlaParams) : new HashMap<>(1);
            List<Long> needNewIds = new ArrayList<>(rows.size());
            for (int i = 1; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Long oldId = row == null ? null : row.getLong(fidName);
                // An id already mapped, such as the seeded model pair or an id from an earlier
                // form, keeps its first mapping.
                if (oldId == null || pkMap.containsKey(oldId)) {
                    continue;
                }
                // For a new-model import the map is empty, so every row is assigned a new id.
                Long existId = existIds.get(getRowKey(transEnum, row, globlaParams));
                if (existId != null) {
                    pkMap.put(oldId, existId);
                } else {
                    needNewIds.add(oldId);
                }
            }
            if (!needNewIds.isEmpty()) {
                // All unmatched rows get their ids from one call, assigned in the order the rows
                // appear.
                long[] newIds = DB.genGlobalLongIds(needNewIds.size());
                for (int i = 0; i < needNewIds.size(); i++) {
                    pkMap.put(needNewIds.get(i), newIds[i]);
                }
            }
        }
    }

    /**
     * 文件中一行的比较键：编码 + 各唯一性字段所引用数据的编码
     */
    private String getRowKey(DataModelTransEnum transEnum, JSONObject row, DataModelGlobalParam globlaParams) {
        String numberName = transEnum.getFnumber().toUpperCase(Locale.getDefault());
        if (StringUtils.isEmpty(numberName)) {
            return null;
        }
        // String.valueOf turns a missing number into "null", the same text the target side builds.
        // For example, number "A01" with FDIMENSIONID 7, whose file number is "Dept", gives the
        // key "A01|Dept".
        StringBuilder key = new StringBuilder(String.valueOf(row.getString(numberName)));
        for (String uniqueField : getUniqueFields(transEnum)) {
            String refTable = UNIQUE_FIELD_TABLES.get(uniqueField);
            Long refId = row.getLong(uniqueField);
            Map<Long, String> refNumbers = refTable == null ? null : globlaParams.getNumberJsonMap().get(refTable);
            // When the referenced table is unknown or the id is null, the raw id text is used
            // instead of a number.
            key.append('|').append(refNumbers == null || refId == null ? String.valueOf(refId) : refNumbers.get(refId));
        }
        return key.toString();
    }

    private List<String> getUniqueFields(DataModelTransEnum transEnum) {
        List<String> returns = new ArrayList<>(2);
        if (StringUtils.isNotBlank(transEnum.getUniqueFields())) {
            // The list is split on commas, then trimmed and upper-cased, and blanks are dropped.
            // For example, " fdimensionid , fviewid" gives FDIMENSIONID and FVIEWID.
            for (String field : transEnum.getUniqueFields().split(",")) {
                if (StringUtils.isNotBlank(field)) {
                    returns.add(field.trim().toUpperCase(Locale.getDefault()));
                }
            }
        }
        return returns;
    }

    /**
     * 目标模型中已有的数据：比较键 -> id
     */
    private Map<String, Long> getExistIds(DataModelTransEnum transEnum, String table, Long toModelId, DataModelGlobalParam globlaParams) {
        Map<String, Long> returns = new HashMap<>(16);
        if (toModelId == null) {
            return returns;
        }
        if (transEnum == DataModelTransEnum.model) {
            // 体系本身：文件中的体系对应到目标体系
            Map<Long, String> models = globlaParams.getNumberJsonMap().get(table);
            if (models != null) {
                // For the model table itself, every model number in the file maps to the target
                // model id.
                models.values().forEach(number -> returns.put(number, toModelId));
            }
            return returns;
        }
        String modelField = transEnum.getFilterModelField();
        String numberField = transEnum.getFnumber();
        // A table without a model field or a number field returns an empty map, so all of its rows
        // get new ids.
        if (StringUtils.isBlank(modelField) || StringUtils.isBlank(numberField)) {
            return returns;
        }
        List<String> uniqueFields = getUniqueFields(transEnum);
        Map<String, Map<Long, String>> refNumbers = new HashMap<>(4);
        StringBuilder sql = new StringBuilder("select ").append(transEnum.getFID()).append(" as fid, ").append(numberField).append(" as fnumber");
        for (int i = 0; i < uniqueFields.size(); i++) {
            // Unique fields are aliased fu0, fu1, and so on. The numbers of each referenced table
            // are loaded once per table.
            sql.append(", ").append(uniqueFields.get(i)).append(" as fu").append(i);
            String refTable = UNIQUE_FIELD_TABLES.get(uniqueFields.get(i));
            if (refTable != null && !refNumbers.containsKey(refTable)) {
                refNumbers.put(refTable, getTargetNumbers(refTable, toModelId));
            }
        }
        sql.append(" from ").append(table).append(" where ").append(modelField).append(" = ?");
        try (DataSet ds = DB.queryDataSet("DataModelImportPrepare.getExistIds", BgFormConstant.DBROUTE, sql.toString(), toModelId)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                StringBuilder key = new StringBuilder(String.valueOf(row.getString("fnumber")));
                for (int i = 0; i < uniqueFields.size(); i++) {
                    Long refId = row.getLong("fu" + i);
                    Map<Long, String> numbers = refNumbers.get(UNIQUE_FIELD_TABLES.get(uniqueFields.get(i)));
                    // The key is built the same way as in getRowKey, so file keys and target keys
                    // can match.
                    key.append('|').append(numbers == null || refId == null ? String.valueOf(refId) : numbers.get(refId));
                }
                // When several target rows produce the same key, the last one read wins.
                returns.put(key.toString(), row.getLong("fid"));
            }
        }
        return returns;
    }

    private Map<Long, String> getTargetNumbers(String table, Long toModelId) {
        Map<Long, String> returns = new HashMap<>(16);
        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(table);
        // Returns an empty map when the referenced table lacks a model or number field, and then
        // keys fall back to the raw id text.
        if (transEnum == null || StringUtils.isBlank(transEnum.getFilterModelField()) || StringUtils.isBlank(transEnum.getFnumber())) {
            return returns;
        }
        String sql = "select " + transEnum.getFID() + " as fid, " + transEnum.getFnumber() + " as fnumber from " + table
                + " where " + transEnum.getFilterModelField() + " = ?";
        try (DataSet ds = DB.queryDataSet("DataModelImportPrepare.getTargetNumbers", BgFormConstant.DBROUTE, sql, toModelId)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                returns.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }
        return returns;
    }
}
