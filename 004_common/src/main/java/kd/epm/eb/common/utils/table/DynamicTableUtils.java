/*
 * Thin wrapper that forwards table creation, naming and index lookup to the single ITable given at
 * construction.
 */
package kd.epm.eb.common.utils.table;

import java.util.List;

public class DynamicTableUtils {

    public static DynamicTableUtils getInstance(ITable table){
        return new DynamicTableUtils(table);
    }

    private DynamicTableUtils(ITable table) {
        this.iTable = table;
    }

    private ITable iTable = null;

    protected ITable getiTable() {
        return iTable;
    }

    /**
     * 创建表
     * @return
     */
    public boolean buildTable(){
        return this.getiTable().buildTable();
    }

    /**
     * 获得表名，未构建时先构建
     * @return
     */
    public String getTableName(){
        // Names the table lazily, without validation or creating anything, so the name is
        // available before buildTable runs.
        if(this.getiTable().getTableName() == null){
            this.getiTable().buildTableName(null);
        }
        return this.getiTable().getTableName();
    }

    /**
     * 获得索引
     * @return
     */
    public List<String[]> getTableIndex(){
        return this.getiTable().getTableIndex();
    }

}
