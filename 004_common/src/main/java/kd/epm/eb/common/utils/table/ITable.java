/*
 * Contract for dynamically created tables: each subclass derives its name, creates it and exposes
 * index definitions.
 */
package kd.epm.eb.common.utils.table;

import java.util.List;

public abstract class ITable {


    protected List<String[]> tableIndex;

    protected String tableName ;
    public abstract List<String[]> getTableIndex();
    public abstract String getTableName();
    public abstract boolean buildTable();
    public abstract void buildTableName(String index);
}
