/*
 * A serializable description of one table: its name and its column names.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 模型传输中一张表的结构：表名和导入文件中出现的列（大写列名）
 */
public class TableEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;

    /**
     * An insertion-ordered set, so columns keep the order they were first seen and a repeated name
     * is stored once.
     */
    private Set<String> columns = new LinkedHashSet<>(16);

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Set<String> getColumns() {
        return columns;
    }

    public void setColumns(Set<String> columns) {
        this.columns = columns;
    }
}
