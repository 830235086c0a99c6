/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.orm.ORM;

/**
 * SQL over one in-memory H2 database (PostgreSQL mode), whatever the route: statements run as given,
 * with their parameters bound in order; query rows come back through a ResultSetHandler or as a DataSet.
 */
public class DB {

    public static final String URL = "jdbc:h2:mem:eb;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";

    private static Connection connection;

    private static boolean schemaCreated;

    /** The one connection (auto-commit); the database's tables are created when it first opens. */
    public static synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                connection.setAutoCommit(true);
            }
            if (!schemaCreated) {
                schemaCreated = true;
                createSchema();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the in-memory database", e);
        }
    }

    /** Empties the database and creates its tables again. */
    public static synchronized void reset() {
        executeScript("drop all objects");
        UPDATED.clear();
        INSERTED.clear();
        createSchema();
    }

    private static final java.util.regex.Pattern UPDATE = java.util.regex.Pattern.compile("(?is)^\\s*update\\s+(\\w+).*");
    private static final java.util.Set<String> UPDATED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The tables (lower case) whose rows an update statement has changed: the ORM reads their changed values back. */
    public static java.util.Set<String> updatedTables() {
        return UPDATED;
    }

    private static void updating(String sql) {
        java.util.regex.Matcher m = UPDATE.matcher(sql);
        if (m.matches()) {
            UPDATED.add(m.group(1).toLowerCase(java.util.Locale.ROOT));
        }
        java.util.regex.Matcher insert = INSERT.matcher(sql);
        if (insert.matches()) {
            INSERTED.add(insert.group(1).toLowerCase(java.util.Locale.ROOT));
        }
    }

    private static final java.util.regex.Pattern INSERT = java.util.regex.Pattern.compile("(?is)^\\s*insert\\s+into\\s+(\\w+).*");
    private static final java.util.Set<String> INSERTED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The tables (lower case) that given SQL inserted rows into: the ORM reads those rows as objects of their entity too. */
    public static java.util.Set<String> insertedTables() {
        return INSERTED;
    }

    /** Runs every db/schema.sql on the class path, the stand-in's own (the host's tables) first. */
    private static void createSchema() {
        try {
            String own = DB.class.getProtectionDomain().getCodeSource().getLocation().toString();
            List<java.net.URL> scripts = java.util.Collections.list(DB.class.getClassLoader().getResources("db/schema.sql"));
            scripts.sort(java.util.Comparator.comparing(u -> u.toString().contains(own) ? 0 : 1));
            for (java.net.URL script : scripts) {
                try (java.io.InputStream in = script.openStream()) {
                    executeScript(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read the schema", e);
        }
    }

    private static final java.util.regex.Pattern TOP = java.util.regex.Pattern.compile("(?is)^\\s*select\\s+(distinct\\s+)?top\\s+(\\d+)(?:\\s*,\\s*(\\d+))?\\s+(.*)$");

    /** The host's SQL dialect on to the database's: "select top n ..." becomes "select ... limit n" ("top n,m": n rows from the m-th on). */
    private static String ksql(String sql) {
        java.util.regex.Matcher m = TOP.matcher(sql);
        return m.matches() ? "select " + (m.group(1) == null ? "" : m.group(1)) + m.group(4) + " limit " + m.group(2)
                + (m.group(3) == null ? "" : " offset " + m.group(3)) : sql;
    }

    private static RuntimeException fail(String sql, SQLException e) {
        // a KDException, as the host's DB throws for a statement the database refuses
        return new kd.bos.exception.KDException(e, (Object) ("SQL failed: " + sql + " : " + e.getMessage()));
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof SqlParameter) {
                v = ((SqlParameter) v).getValue();
            }
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Boolean) {
                // a flag is stored as '1' or '0', as the host's columns hold it
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof Character) {
                v = String.valueOf(v);
            } else if (v instanceof Enum) {
                v = ((Enum<?>) v).name();
            }
            ps.setObject(i + 1, v);
        }
    }

    // ---- queries ----

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (DB.class) {
            try (PreparedStatement ps = getConnection().prepareStatement(ksql(sql))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (SQLException e) {
                throw fail(sql, e);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return query(route, sql, params, DB::toDataSet);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(route, sql.getSQL(), sql.getParams(), DB::toDataSet);
    }

    private static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = rs.getObject(i + 1);
            }
            rows.add(v);
        }
        return DataSet.of(names, rows);
    }

    // ---- statements ----

    /** Rows deleted by SQL from a table the ORM stores objects in: they leave the ORM's store too (the host has one store). */
    private static void deleted(String sql) {
        java.util.regex.Matcher delete = java.util.regex.Pattern.compile("(?i)^\\s*delete\\s+from\\s+(\\w+)").matcher(sql);
        if (delete.find()) {
            kd.bos.orm.ORM.dropDeleted(delete.group(1));
        }
    }

    public static int update(DBRoute route, String sql, Object... params) {
        updating(sql);
        int count;
        synchronized (DB.class) {
            try (PreparedStatement ps = getConnection().prepareStatement(ksql(sql))) {
                bind(ps, params);
                count = ps.executeUpdate();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
        // (outside the database's lock: the store is locked before it when the ORM reads rows back)
        deleted(sql);
        return count;
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        updating(sql);
        synchronized (DB.class) {
            try (PreparedStatement ps = getConnection().prepareStatement(ksql(sql))) {
                bind(ps, params);
                // the host answers whether the statement ran (a failure throws)
                ps.execute();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
        deleted(sql);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<?> paramsList) {
        updating(sql);
        synchronized (DB.class) {
            try (PreparedStatement ps = getConnection().prepareStatement(ksql(sql))) {
                if (paramsList == null || paramsList.isEmpty()) {
                    return new int[0];
                }
                for (Object p : paramsList) {
                    bind(ps, p instanceof Object[] ? (Object[]) p : new Object[]{p});
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    // ---- schema ----

    private static String exactName(DatabaseMetaData md, String table) throws SQLException {
        for (String name : new String[]{table, table.toUpperCase(Locale.ROOT), table.toLowerCase(Locale.ROOT)}) {
            try (ResultSet rs = md.getTables(null, null, name, null)) {
                if (rs.next()) {
                    return rs.getString("TABLE_NAME");
                }
            }
        }
        return null;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        synchronized (DB.class) {
            try {
                return exactName(getConnection().getMetaData(), table) != null;
            } catch (SQLException e) {
                throw fail(table, e);
            }
        }
    }

    public static boolean exitsIndex(DBRoute route, String table, String index) {
        synchronized (DB.class) {
            try {
                DatabaseMetaData md = getConnection().getMetaData();
                String t = exactName(md, table);
                if (t == null) {
                    return false;
                }
                try (ResultSet rs = md.getIndexInfo(null, null, t, false, false)) {
                    while (rs.next()) {
                        if (index.equalsIgnoreCase(rs.getString("INDEX_NAME"))) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (SQLException e) {
                throw fail(table, e);
            }
        }
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        List<FieldInfo> fields = new ArrayList<>();
        synchronized (DB.class) {
            try {
                DatabaseMetaData md = getConnection().getMetaData();
                String t = exactName(md, table);
                if (t != null) {
                    try (ResultSet rs = md.getColumns(null, null, t, null)) {
                        while (rs.next()) {
                            fields.add(new FieldInfo(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT), rs.getString("TYPE_NAME")));
                        }
                    }
                }
            } catch (SQLException e) {
                throw fail(table, e);
            }
        }
        return fields;
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        for (FieldInfo f : getFieldInfo(route, table)) {
            names.add(f.getFieldName());
        }
        return names;
    }

    public static List<String> getTables(DBRoute route) {
        List<String> tables = new ArrayList<>();
        synchronized (DB.class) {
            try (ResultSet rs = getConnection().getMetaData().getTables(null, null, null, new String[]{"TABLE"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
                }
            } catch (SQLException e) {
                throw fail("tables", e);
            }
        }
        return tables;
    }

    public static DBType getDBType(DBRoute route) {
        // Always PostgreSQL in this stub, whatever the route, to match the mode of its in-memory
        // database; the host's DB answers with the type of the database the route leads to.
        return DBType.PostgreSQL;
    }

    // ---- ids ----

    public static long genGlobalLongId() {
        return ORM.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ORM.nextId();
        }
        return ids;
    }

    /** Runs SQL scripts (statements separated by ';'), e.g. to create tables for a start or a test. */
    public static void executeScript(String script) {
        synchronized (DB.class) {
            try (Statement st = getConnection().createStatement()) {
                for (String s : script.split(";")) {
                    if (!s.trim().isEmpty()) {
                        st.execute(s);
                    }
                }
            } catch (SQLException e) {
                throw fail(script, e);
            }
        }
    }
}
