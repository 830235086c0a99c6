/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db;

public enum DBType {
    PostgreSQL(3), Oracle(2), MSSQL(1), MySQL(4);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
