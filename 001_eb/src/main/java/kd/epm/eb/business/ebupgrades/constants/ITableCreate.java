package kd.epm.eb.business.ebupgrades.constants;

public interface ITableCreate {

    default String getBackUpSql() {
        // GAP: body to write
        return null;
    }
}
