/*
 * Declares a cursor over rows held in memory: populate fills it from a JDBC result set, next and
 * beforeFirst move the cursor, typed getters read a column of the current row, and getRowFromCache
 * finds a row by a key built from chosen columns.
 */
package kd.epm.eb.ebSpread.model.dao;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public interface IMDResultSet {
    public boolean next() throws SQLException;

    public void beforeFirst();

    public void populate(ResultSet rs) throws SQLException;

    public int getFetchSize();

    public String getString(String colName) throws SQLException;

    public Date getDate(String colName) throws SQLException;

    public BigDecimal getBigDecimal(String colName) throws SQLException;

    public int getInt(String colName) throws SQLException;

    public Row getRow();

    public void close();

    public Row getRowFromCache(String key);
    
    public void cacheThroughMetaData(MDResultSetMetaData meta);
}
