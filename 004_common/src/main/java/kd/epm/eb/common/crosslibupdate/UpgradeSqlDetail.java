/*
 * Bundles a table name, a delete statement with a single parameter array, and an insert statement
 * with a list of parameter arrays. All are plain accessors with no validation, and every field
 * starts null.
 */
package kd.epm.eb.common.crosslibupdate;

import java.util.List;

public class UpgradeSqlDetail {

    private String table;

    private String deleteSql;

    private Object[] deleteParam;

    private String insertSql;

    /**
     * Each Object[] is one set of insert parameters; the setter stores the given list reference
     * rather than a copy.
     */
    private List<Object[]> insertParams;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getDeleteSql() {
        return deleteSql;
    }

    public void setDeleteSql(String deleteSql) {
        this.deleteSql = deleteSql;
    }

    public Object[] getDeleteParam() {
        return deleteParam;
    }

    public void setDeleteParam(Object[] deleteParam) {
        this.deleteParam = deleteParam;
    }

    public String getInsertSql() {
        return insertSql;
    }

    public void setInsertSql(String insertSql) {
        this.insertSql = insertSql;
    }

    public List<Object[]> getInsertParams() {
        return insertParams;
    }

    public void setInsertParams(List<Object[]> insertParams) {
        this.insertParams = insertParams;
    }
}
