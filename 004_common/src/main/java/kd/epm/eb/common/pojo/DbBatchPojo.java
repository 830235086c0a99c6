/*
 * Gathers what one batch run on a single table needs: the database route, one SQL statement and a
 * list of parameter rows.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

import kd.bos.db.DBRoute;

/**
 * 单一表批量执行对象
 */
public class DbBatchPojo {

    /**
     * 数据源
     */
    private DBRoute dbRoute;

    /**
     * One statement shared by every entry of paramArrayList, each Object[] being one row of values
     * for it.
     */
    private String sqlString;

    /**
     * 必须符合insert语句参数进来
     */
    private List<Object[]> paramArrayList;

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getSqlString() {
        return sqlString;
    }

    public void setSqlString(String sqlString) {
        this.sqlString = sqlString;
    }

    public List<Object[]> getParamArrayList() {
        return paramArrayList;
    }

    public void setParamArrayList(List<Object[]> paramArrayList) {
        this.paramArrayList = paramArrayList;
    }
}
