/*
 * Runs parameterised SQL against the epm database in fixed-size batches, saves entity lists page
 * by page through the ORM, and probes whether tables, rows and columns exist. An instance holds
 * one SQL statement and queues parameter rows. addBatch queues rows and, with auto-execution on,
 * flushes them through executeBatch once 100 are queued, so callers must call executeBatch at the
 * end to send the rest. The static executeBatch and batchQuery split a flat parameter list into
 * chunks of batchSize and pad the last chunk with noFindId, so SQL built with
 * getBatchParamsSql(batchSize) gets a value for every placeholder.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

public class SqlBatchUtils {

    public static final Log log = LogFactory.getLog(SqlBatchUtils.class);

    /**
     * Padding value for the unused placeholders in the last chunk of the static executeBatch and
     * of batchQuery.
     */
    public static final Long noFindId = 0L;
    public static final String noFind = "#";
    /**
     * Objects per save call in pagingSave when the caller passes a page size below 1.
     */
    public static final int DEFAULT_PAGE_SIZE = 100000;

    /**
     * Statement run by the instance executeBatch; it is null when the object was built with the
     * no-argument constructor.
     */
    private final String sql;
    /**
     * Number of queued rows at which addBatch with auto-execution flushes the queue.
     */
    public static final int BATCH_SIZE = 100;
    /**
     * Chunk size batchQuery uses when it is given a batchSize of zero or less.
     */
    public static final int MAX_BATCH_SIZE = 1000;

    public static SqlBatchUtils getInstance(String sql) {
        return new SqlBatchUtils(sql);
    }

    public static SqlBatchUtils getInstance() {
        return new SqlBatchUtils();
    }

    /**
     * Builds a comma-separated run of placeholders for an IN list, e.g. 3 gives "?,?,?"; zero or a
     * negative size gives an empty string.
     */
    public static String getBatchParamsSql(int batchSize) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < batchSize; i++) {
            str.append("?,");
        }
        // Drops the trailing comma left by the loop.
        if (str.length() > 0) {
            str.setLength(str.length() - 1);
        }
        return str.toString();
    }

    /**
     * Pending parameter rows, one array per statement execution; the list is emptied after each
     * successful flush.
     */
    private List<Object[]> params = new ArrayList<>();

    public SqlBatchUtils() {
        this(null);
    }

    public SqlBatchUtils(String sql) {
        this.sql = sql;
    }

    public static void pagingSave(List<DynamicObject> reportList, String entryKey) {
        pagingSave(reportList, entryKey, -1);
    }

    /**
     * The entity type for every save is taken from a fresh empty object of entryKey, so all
     * objects in the list must belong to that entity.
     */
    public static void pagingSave(List<DynamicObject> reportList, String entryKey,
                                  int pageSize) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entryKey);

        int orm_maxobjects = pageSize < 1 ? DEFAULT_PAGE_SIZE : pageSize;
        if (!reportList.isEmpty()) {
            int fetchSize = orm_maxobjects;

            // For 250 objects and page size 100 the slices are 0–100, 100–200 and 200–250. Then
            // pos reaches 250, fetchSize is cut to 0, nothing is saved, and the fetchSize > 0 test
            // ends the loop.
            for (int pos = 0; pos <= reportList.size() && fetchSize > 0; pos += fetchSize) {
                fetchSize = orm_maxobjects;
                if (fetchSize > reportList.size() - pos) {
                    fetchSize = reportList.size() - pos;
                }
                if (fetchSize > 0) {
                    // Each slice gets its own save call with the same three option variables.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("orm_commitPkSnapshot", "true");
                    option.setVariableValue("orm_removeDataCache", "true");
                    option.setVariableValue("updateModifyDate", "false");
                    SaveServiceHelper.save(
                            dynamicObject.getDynamicObjectType(),
                            reportList.subList(pos, pos + fetchSize).toArray(new DynamicObject[0]),
                            option);
                }
            }
        }
    }

    public void addBatch(Object[] param) {
        addBatch(param, true);
    }

    /**
     * Returns the update counts of the flush, or null when no flush took place; a null row is not
     * queued but can still trigger a flush of rows already queued.
     */
    public int[] addBatch(Object[] param, boolean autoExecute) {
        int[] re = null;
        if (param != null) {
            this.params.add(param);
        }
        if (autoExecute && this.params.size() >= BATCH_SIZE) {
            re = this.executeBatch();
        }
        return re;
    }

    /**
     * Sends every queued row as one batch on the "epm" route. If the call throws, the rows stay
     * queued because clearing only happens afterwards.
     */
    public int[] executeBatch() {
        int[] re = null;
        if (!this.params.isEmpty()) {
            re = DB.executeBatch(DBRoute.of("epm"), sql, this.params);
            this.params.clear();
        }
        return re;
    }

    /**
     * 分批执行，不足一批的参数以 0 补齐
     * @param sql
     * @param sqlParams
     * @param batchSize
     */
    public static void executeBatch(String sql, List<Object> sqlParams, int batchSize){
        if(StringUtils.isEmpty(sql) || (sqlParams == null || sqlParams.isEmpty())){
            return;
        }

        int size = sqlParams.size();
        int count = (size - 1) / batchSize + 1;
        int pos = 0;
        List<Object> _sqlParams = Lists.newArrayListWithCapacity(batchSize);
        for (int index = 0; index < count; index++) {
            _sqlParams.clear();
            for (int batchIndex = 0; batchIndex < batchSize; batchIndex++, pos++) {
                if (pos < size) {
                    _sqlParams.add(sqlParams.get(pos));
                } else {
                    _sqlParams.add(noFindId);
                }
            }
            DB.execute(BgBaseConstant.epm,sql,_sqlParams.toArray());
        }
    }


    /**
     * 查询
     * @param sqlBuilder
     * @return
     */
    public static Collection<Map<String, Object>> batchQuery(SqlBuilder sqlBuilder) {
        Collection<Map<String,Object>> result = new LinkedList<>();
        if(sqlBuilder == null){
            return result;
        }
        try (DataSet ds = DB.queryDataSet("batchQuery", BgBaseConstant.epm, sqlBuilder)) {
            result = CommonServiceHelper.transDataSet(ds);
        }
        return result;
    }

    /**
     * 批量查询
     *
     * @param sql
     * @param sqlParams
     * @return
     */
    public static List<Map<String, Object>> batchQuery(String sql, List<Object> sqlParams) {
        // Passing 0 makes the chunk size MAX_BATCH_SIZE (1000).
        return batchQuery(sql, sqlParams, 0);
    }

    /**
     * 批量查询
     *
     * @param sql
     * @param sqlParams
     * @param batchSize
     * @return
     */
    public static List<Map<String, Object>> batchQuery(String sql, List<Object> sqlParams, int batchSize) {
        if (sql == null || sqlParams == null || sqlParams.size() == 0) {
            return Collections.emptyList();
        }

        if (batchSize <= 0) {
            batchSize = MAX_BATCH_SIZE;
        }
        int size = sqlParams.size();
        int count = (size - 1) / batchSize + 1;
        int pos = 0;
        List<Map<String, Object>> result = Lists.newLinkedList();
        List<Object> _sqlParams = Lists.newArrayListWithCapacity(batchSize);
        List<Map<String, Object>> _result;
        for (int index = 0; index < count; index++) {
            _sqlParams.clear();
            for (int batchIndex = 0; batchIndex < batchSize; batchIndex++, pos++) {
                if (pos < size) {
                    _sqlParams.add(sqlParams.get(pos));
                } else {
                    _sqlParams.add(noFindId);
                }
            }
            try (DataSet ds = DB.queryDataSet("batchQuery", BgBaseConstant.epm, sql,
                        _sqlParams.toArray())) {
                _result = CommonServiceHelper.transDataSet(ds);
                // A null conversion result is skipped instead of being added.
                if (_result != null) {
                    result.addAll(_result);
                }
            }

        }

        return result;
    }


    /**
     * 判断数据表是否存在
     *
     * @param tableName
     * @return
     */
    public static boolean hasTable(String tableName) {
        return hasTable(BgBaseConstant.epm, tableName);
    }

    /**
     * 判断数据表是否存在
     *
     * @param dbRoute
     * @param tableName
     * @return
     */
    public static boolean hasTable(DBRoute dbRoute, String tableName) {
        if (StringUtils.isEmpty(tableName)) {
            return false;
        }
        // The probe runs outside the caller's transaction, so its failure does not mark that
        // transaction.
        try (TXHandle tx = TX.notSupported()) {
            try {
                // The condition 1 = 2 returns no rows, so the query only has to succeed. The
                // handler returns true without reading anything.
                return DB.query(dbRoute,
                        "/*dialect*/select 1 from " + tableName + " where 1 = 2",
                        (ResultSet rs) -> true);
            } catch (Throwable ignored) {
                // Every error reads as "no table", including errors that are not about the table.
                return false;
            }
        }
    }

    /**
     * 判断表中是否有数据
     *
     * @param tableName
     * @return
     */
    public static boolean hasData(String tableName) {
        // The table "t_eb_cr0" is reported as empty without being queried.
        if (StringUtils.isEmpty(tableName) || "t_eb_cr0".equals(tableName)) {
            return false;
        }
        try (TXHandle tx = TX.notSupported()) {
            try {
                // ResultSet::next is true as soon as one row exists.
                return DB.query(BgBaseConstant.epm,
                        "/*dialect*/select 1 from " + tableName,
                        ResultSet::next);
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * 判断表中是否有某一个预算体系的数据
     *
     * @param tableName
     * @param modelId
     * @return
     */
    public static boolean hasEbData(String tableName, Long modelId) {
        if (StringUtils.isEmpty(tableName)) {
            return false;

        }

        try (TXHandle tx = TX.notSupported()) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                // The model id is written into the SQL text; a null id gives "fmodelid = null",
                // which matches no row, so the result is false.
                stringBuilder.append("/*dialect*/select 1 from ").append(tableName).append(
                        " where fmodelid = ").append(modelId);
                return DB.query(BgBaseConstant.epm,
                        stringBuilder.toString(), ResultSet::next);
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * 判断表中的字段是否存在
     *
     * @param table
     * @param column
     * @return
     */
    public static boolean hasColumn(String table, String column) {
        if (StringUtils.isEmpty(table) || StringUtils.isEmpty(column)) {
            return false;
        }

        Set<String> columns = getColumns(table);
        return columns != null && columns.contains(column);
    }

    /**
     * 获取表中的所有字段
     *
     * @param table
     * @return
     */
    public static Set<String> getColumns(String table) {
        if (StringUtils.isEmpty(table)) {
            return null;
        }

        Set<String> columns = Sets.newLinkedHashSet();
        try {
            List<String> _columns = DB.getColumnNames(BgBaseConstant.epm, table);
            if (_columns != null) {
                _columns.forEach(f -> columns.add(f.toLowerCase()));
            }
        } catch (Throwable ex) {
            log.error(ex);
            throw ex;
        }

        return columns;
    }

}
