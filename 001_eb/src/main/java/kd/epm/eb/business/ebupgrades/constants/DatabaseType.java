/*
 * Lists the supported databases, each with a display name and the ITableCreate class whose
 * getBackUpSql gives a format string for an empty copy of a table. getDataBaseType resolves a
 * constant from any value by its string form. The enum holds classes, not instances, so a caller
 * must create one before asking for the statement. Each template takes the backup table name first
 * and the source table name second.
 */
package kd.epm.eb.business.ebupgrades.constants;

/**
 * 数据库类型及其建备份表语句
 */
public enum DatabaseType {

    MYSQL("MySQL", MySqlTableCreate.class),
    ORACLE("Oracle", OracleTableCreate.class),
    SQLSERVER("SQLServer", SqlServerTableCreate.class),
    POSTGRESQL("PostgreSQL", PostgreSqlTableCreate.class);

    private final String dbName;

    private final Class<? extends ITableCreate> tableCreate;

    DatabaseType(String dbName, Class<? extends ITableCreate> tableCreate) {
        this.dbName = dbName;
        this.tableCreate = tableCreate;
    }

    public String getDbName() {
        return dbName;
    }

    public Class<? extends ITableCreate> getTableCreate() {
        return tableCreate;
    }

    /**
     * Matches the platform's database type by name, ignoring case; null when unknown.
     */
    public static DatabaseType getDataBaseType(Object value) {
        if (value == null) {
            return null;
        }
        String name = String.valueOf(value);
        for (DatabaseType type : values()) {
            // A match on either the display name or the constant name counts, so "postgresql" and
            // "SqlServer" resolve, but "SQL Server" with a space does not.
            if (type.dbName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    public static class MySqlTableCreate implements ITableCreate {
        @Override
        public String getBackUpSql() {
            // Formatted with "t_bak" and "t_src", this gives "create table t_bak like t_src",
            // which copies the table structure but no rows.
            return "create table %s like %s";
        }
    }

    public static class OracleTableCreate implements ITableCreate {
        @Override
        public String getBackUpSql() {
            // The condition 1 = 2 matches no rows, so only the column layout is copied.
            return "create table %s as select * from %s where 1 = 2";
        }
    }

    public static class SqlServerTableCreate implements ITableCreate {
        @Override
        public String getBackUpSql() {
            // SELECT INTO creates the target table, and the false condition leaves it empty.
            return "select * into %s from %s where 1 = 2";
        }
    }

    public static class PostgreSqlTableCreate implements ITableCreate {
        @Override
        public String getBackUpSql() {
            // "including all" also copies defaults, constraints and indexes along with the
            // columns.
            return "create table %s (like %s including all)";
        }
    }
}
