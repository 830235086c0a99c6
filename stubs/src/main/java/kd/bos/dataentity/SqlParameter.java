/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity;

/** A SQL parameter: name, java.sql.Types code and value; bound by position. */
public class SqlParameter {

    private String name;
    private int dbType;
    private Object value;

    public SqlParameter() {
    }

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public SqlParameter(int dbType, Object value) {
        this(null, dbType, value);
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
