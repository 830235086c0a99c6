/** Stand-in for the host platform's integration cloud service of this name (app iscb, reached through
 * DispatchServiceHelper): its data copy between the databases of its data sources, in its plainest form. */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A data source (isc_data_source) names its database link (isc_database_link): a link whose database_type is "self" is
 * this system's own database (the epm route), any other the database of another system at its JDBC url (fields url,
 * user, password). syncMetaData describes a table of a data source's database as a metadata schema
 * (isc_metadata_schema, its columns in prop_entryentity); a data copy (isc_data_copy) copies the rows of its source
 * schema's table into its target schema's table by its column mapping (mapping_entries), filtered by its filter entries
 * whose variables the run is given; a trigger (isc_data_copy_trigger) runs it and, when it succeeded, calls its
 * OnTaskSuccess event handlers (msvc://cloud.app.Service.method) with the run's counts.
 */
public class ISCDataCopyService {

    private static final String EPM = "@epm";

    /** The metadata schema of a table (type TABLE) of the data source of that number ("table@epm": this system's table): its id. */
    public Long syncMetaData(String dsNumber, String type, String table) {
        DynamicObject ds = BusinessDataServiceHelper.loadSingle("isc_data_source", "id,number,dblink", new QFilter("number", "=", dsNumber).toArray());
        if (ds == null) {
            throw new KDBizException("集成数据源" + dsNumber + "不存在");
        }
        boolean self = table.endsWith(EPM) || isSelf(ds);
        String tableName = table.endsWith(EPM) ? table.substring(0, table.length() - EPM.length()) : table;
        String number = dsNumber + "." + table;
        DynamicObject schema = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "id", new QFilter("number", "=", number).toArray());
        if (schema == null) {
            schema = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
            schema.set("id", DB.genGlobalLongId());
            schema.set("number", number);
        } else {
            schema = BusinessDataServiceHelper.loadSingle(schema.getPkValue(), "isc_metadata_schema");
        }
        schema.set("name", tableName);
        schema.set("type", type);
        schema.set("full_name", table);
        schema.set("group", ds);
        DynamicObjectCollection props = schema.getDynamicObjectCollection("prop_entryentity");
        props.clear();
        Connection conn = null;
        try {
            conn = self ? null : open(ds);
            synchronized (DB.class) {
                DatabaseMetaData md = (self ? DB.getConnection() : conn).getMetaData();
                String exact = exactName(md, tableName);
                if (exact == null) {
                    throw new KDBizException("数据表" + tableName + "不存在");
                }
                Set<String> keys = new HashSet<>();
                try (ResultSet rs = md.getPrimaryKeys(null, null, exact)) {
                    while (rs.next()) {
                        keys.add(rs.getString("COLUMN_NAME"));
                    }
                }
                try (ResultSet rs = md.getColumns(null, null, exact, null)) {
                    while (rs.next()) {
                        DynamicObject prop = props.addNew();
                        String column = rs.getString("COLUMN_NAME");
                        prop.set("prop_name", column.toLowerCase(Locale.ROOT));
                        prop.set("prop_label", column.toLowerCase(Locale.ROOT));
                        prop.set("data_type", typeOf(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS")));
                        prop.set("is_primary_key", keys.contains(column));
                    }
                }
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        } finally {
            close(conn);
        }
        SaveServiceHelper.save(new DynamicObject[]{schema});
        return (Long) schema.getPkValue();
    }

    /** Runs the trigger of that number and waits for its end: success, msg, trigger_id and the counts. */
    public Map<String, Object> syncExecute(String triggerNumber, Map<String, Object> params) {
        return run(triggerNumber, params, false);
    }

    /** Runs the trigger of that number, its success handlers called with the counts when it ends. */
    public Map<String, Object> execute(String triggerNumber, Map<String, Object> params) {
        return run(triggerNumber, params, true);
    }

    private Map<String, Object> run(String triggerNumber, Map<String, Object> params, boolean callBack) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger", "id,number,data_copy,event_handlers",
                new QFilter("number", "=", triggerNumber).toArray());
        if (trigger == null) {
            result.put("success", Boolean.FALSE);
            result.put("msg", "启动方案" + triggerNumber + "不存在");
            return result;
        }
        result.put("trigger_id", trigger.getPkValue());
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(trigger.getDynamicObject("data_copy").getPkValue(), "isc_data_copy");
        int total = 0;
        int success = 0;
        String msg = null;
        DynamicObject src = copy.getDynamicObject("source_schema");
        DynamicObject tar = copy.getDynamicObject("target_schema");
        // a copy scheme without source and target objects has no rows to copy
        if (src != null && tar != null) {
            List<String> srcColumns = new ArrayList<>();
            List<String> tarColumns = new ArrayList<>();
            for (DynamicObject item : copy.getDynamicObjectCollection("mapping_entries")) {
                srcColumns.add(item.getString("mapping_src_column"));
                tarColumns.add(item.getString("mapping_tar_column"));
            }
            StringBuilder select = new StringBuilder("select ").append(String.join(", ", srcColumns)).append(" from ").append(tableOf(src));
            List<Object> values = new ArrayList<>();
            String and = " where ";
            for (DynamicObject filter : copy.getDynamicObjectCollection("filter_entries")) {
                Object value = params == null ? null : params.get(filter.getString("filter_value_var"));
                if (value == null) {
                    continue;
                }
                // a list of values: a collection, or its JSON text (["C110","C120"])
                Collection<?> list = value instanceof Collection ? (Collection<?>) value
                        : String.valueOf(value).startsWith("[") ? kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(String.valueOf(value), List.class) : List.of(value);
                select.append(and).append(filter.getString("filter_column")).append(' ');
                if ("in".equalsIgnoreCase(filter.getString("filter_compare"))) {
                    select.append("in (").append(String.join(", ", java.util.Collections.nCopies(list.size(), "?"))).append(')');
                    values.addAll(list);
                } else {
                    select.append(filter.getString("filter_compare")).append(" ?");
                    values.add(list.iterator().next());
                }
                and = " and ";
            }
            String insert = "insert into " + tableOf(tar) + " (" + String.join(", ", tarColumns) + ") values ("
                    + String.join(", ", java.util.Collections.nCopies(tarColumns.size(), "?")) + ")";
            boolean srcSelf = isSelf(src.getDynamicObject("group"));
            boolean tarSelf = isSelf(tar.getDynamicObject("group"));
            Connection srcConn = null;
            Connection tarConn = null;
            try {
                srcConn = srcSelf ? null : open(src.getDynamicObject("group"));
                tarConn = tarSelf ? null : open(tar.getDynamicObject("group"));
                List<Object[]> rows = new ArrayList<>();
                synchronized (DB.class) {
                    try (PreparedStatement ps = (srcSelf ? DB.getConnection() : srcConn).prepareStatement(select.toString())) {
                        for (int i = 0; i < values.size(); i++) {
                            ps.setObject(i + 1, values.get(i));
                        }
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                Object[] row = new Object[srcColumns.size()];
                                for (int i = 0; i < row.length; i++) {
                                    row[i] = rs.getObject(i + 1);
                                }
                                rows.add(row);
                            }
                        }
                    }
                    try (PreparedStatement ps = (tarSelf ? DB.getConnection() : tarConn).prepareStatement(insert)) {
                        for (Object[] row : rows) {
                            total++;
                            for (int i = 0; i < row.length; i++) {
                                ps.setObject(i + 1, row[i]);
                            }
                            try {
                                ps.executeUpdate();
                                success++;
                            } catch (SQLException e) {
                                msg = e.getMessage();
                                if ("BreakOnError".equals(copy.getString("mode"))) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (SQLException | KDBizException e) {
                msg = e.getMessage();
            } finally {
                close(srcConn);
                close(tarConn);
            }
        }
        result.put("success", msg == null);
        result.put("msg", msg);
        result.put("total_count", total);
        result.put("success_count", success);
        result.put("fail_count", total - success);
        if (msg == null) {
            for (DynamicObject handler : trigger.getDynamicObjectCollection("event_handlers")) {
                String url = handler.getString("event_handler");
                if ("OnTaskSuccess".equals(handler.getString("datacopy_event")) && url != null && url.startsWith("msvc://")) {
                    // msvc://<cloud>.<app>.<service>.<method>
                    String[] parts = url.substring("msvc://".length()).split("\\.");
                    try {
                        DispatchServiceHelper.invokeBizService(parts[0], parts[1], parts[2], parts[3], new HashMap<>(result));
                    } catch (RuntimeException e) {
                        // a handler's failure is the handler's: a run that waits (syncExecute) keeps its result
                        if (callBack) {
                            throw e;
                        }
                    }
                }
            }
        }
        return result;
    }

    private static boolean isSelf(DynamicObject ds) {
        DynamicObject link = ds == null ? null : ds.getDynamicObject("dblink");
        return link != null && "self".equals(link.getString("database_type"));
    }

    private static String tableOf(DynamicObject schema) {
        String table = schema.getString("full_name");
        return table.endsWith(EPM) ? table.substring(0, table.length() - EPM.length()) : table;
    }

    /** The database of another system: the JDBC url, user and password of the data source's link. */
    private static Connection open(DynamicObject ds) throws SQLException {
        DynamicObject link = ds == null ? null : ds.getDynamicObject("dblink");
        DynamicObject full = link == null ? null : BusinessDataServiceHelper.loadSingle(link.getPkValue(), "isc_database_link");
        if (full == null || full.getString("url") == null || full.getString("url").isEmpty()) {
            throw new KDBizException("数据源" + (ds == null ? "" : ds.getString("number")) + "没有数据库连接");
        }
        String user = full.getString("user");
        String password = full.getString("password");
        return DriverManager.getConnection(full.getString("url"), user == null ? "" : user, password == null ? "" : password);
    }

    private static void close(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                // closing only
            }
        }
    }

    private static String exactName(DatabaseMetaData md, String table) throws SQLException {
        for (String name : new String[]{table, table.toUpperCase(Locale.ROOT), table.toLowerCase(Locale.ROOT)}) {
            try (ResultSet rs = md.getTables(null, null, name, new String[]{"TABLE", "BASE TABLE"})) {
                if (rs.next()) {
                    return rs.getString("TABLE_NAME");
                }
            }
        }
        return null;
    }

    /** A column's type as the database describes it: decimal(p,s), varchar(n), bigint, int, date, timestamp ... */
    private static String typeOf(int type, int size, int digits) {
        switch (type) {
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "decimal(" + size + "," + digits + ")";
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                return size <= 0 || size > 65535 ? "varchar" : "varchar(" + size + ")";
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return "clob";
            case Types.BIGINT:
                return "bigint";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "int";
            case Types.DATE:
                return "date";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "timestamp";
            case Types.BOOLEAN:
            case Types.BIT:
                return "boolean";
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return "double precision";
            default:
                return "varchar(255)";
        }
    }
}
