package kd.epm.eb.business.ebupgrades.constants;

public enum DatabaseType {
    ;

    public static DatabaseType getDataBaseType(Object value) {
        // GAP: body to write
        return null;
    }

    public Class<?> getTableCreate() {
        // GAP: body to write
        return null;
    }
}
