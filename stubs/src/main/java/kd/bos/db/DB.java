/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db;

import java.util.List;
import java.util.function.Function;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import java.util.Date;

public class DB {

    public static boolean execute(DBRoute epm, Object value) {
        return false;
    }

    public static boolean exitsTable(DBRoute dbRoute, String value) {
        return false;
    }

    public static int[] executeBatch(DBRoute dbRoute, String value, List params) {
        return null;
    }

    public static void execute(DBRoute epm, String value, Object[] values) {
    }

    public static DataSet queryDataSet(String value, DBRoute epm, String sql, Object value2) {
        return null;
    }

    public static DataSet queryDataSet(String value, DBRoute epm, Object sql) {
        return null;
    }

    public static boolean query(DBRoute epm, Object value, Function function) {
        return false;
    }

    public static Object query(Object meta, String sql, SqlParameter[] sqlParameters, ResultSetHandler callBackHanlder) {
        return null;
    }

    public static long[] genGlobalLongIds(int count) {
        return null;
    }

    public static DataSet queryDataSet(String value, DBRoute dbRoute, String sql, Long modelId, Long entityId) {
        return null;
    }

    public static void update(DBRoute dbRoute, SqlBuilder sqlBuilder) {
    }

    public static Object genGlobalLongId() {
        return null;
    }

    public static List<String> getColumnNames(DBRoute epm, String table) {
        return null;
    }

    public static void update(DBRoute epm, String value, Object[] values) {
    }

    public static boolean exitsIndex(DBRoute epm, String tableName, String value) {
        return false;
    }

    public static boolean query(DBRoute epm, String value, Function function) {
        return false;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return null;
    }

    public static DataSet queryDataSet(String value, Object meta, String sql, Object value2) {
        return null;
    }

    public static void query(Object value, String value2, SqlParameter[] params, Object value3) {
    }

    public static DBType getDBType(DBRoute dbRoute) {
        return null;
    }

    public static void execute(DBRoute epm, String value, long id, String entityNumber, String bizId, String billNumber, Date date, String operation, char value2, char value3) {
    }

    public static List<String> getTables(DBRoute dbRoute) {
        return null;
    }

    public static void update(DBRoute route, Object value) {
    }

    public static List<FieldInfo> getFieldInfo(DBRoute epm, String value) {
        return null;
    }
}
