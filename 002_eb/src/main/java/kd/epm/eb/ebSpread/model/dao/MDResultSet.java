/*
 * Holds a query result in memory as an array of rows and walks it with a 1-based cursor, like a
 * JDBC ResultSet. Position 0 means before the first row and numRows + 1 means after the last.
 * populate copies every row out of a live ResultSet, and the typed getters read columns from the
 * row under the cursor. When key columns are known, rows can be looked up by the joined text of
 * those columns through a map from key to row index.
 */
package kd.epm.eb.ebSpread.model.dao;

import java.math.BigDecimal;
import java.util.Arrays;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.ebBusiness.sql.util.TypeConversionUtils;

public class MDResultSet implements IMDResultSet {
	protected int cursorPos = 0;

	protected int numRows = 0;

	protected Row[] rows;

	protected MDResultSetMetaData metaData;

	protected Map<String, Integer> cache;

	public MDResultSet() {
		;
	}

	public MDResultSet(MDResultSetMetaData metaData) {
		this.metaData = metaData;
	}

	@Override
	public boolean next() throws SQLException {
		// Positions 0..numRows+1 are valid, so with 3 rows cursorPos may be 0 to 4.
		if (cursorPos < 0 || cursorPos > numRows + 1) {
			throw new SQLException("Invalid Cursor position");
		}
		return internalNext();
	}

	/**
	 * Moves from row k to k+1 and returns true while rows remain. The move from the last row to
	 * numRows + 1 returns false. Calls made once past the end leave the cursor unchanged and
	 * return false.
	 */
	protected boolean internalNext() {
		boolean flag = false;
		if (cursorPos < numRows) {
			cursorPos++;
			flag = true;
		} else if (cursorPos == numRows) {
			cursorPos++;
			flag = false;
		}
		return flag;
	}

	@Override
	public void beforeFirst() {
		cursorPos = 0;
	}

	@Override
	public void populate(ResultSet rs) throws SQLException {
		ResultSetMetaData RSMD = rs.getMetaData();
		int colCount = RSMD.getColumnCount();
		int currentRowIndex = -1;
		// the array grows as rows are read and is trimmed to the real row count afterwards
		rows = new Row[0];
		numRows = 0;
		StringBuilder temp = new StringBuilder();
		while (rs.next()) {
			currentRowIndex++;
			if (currentRowIndex >= rows.length)
				rows = Arrays.copyOf(rows, Math.max(16, rows.length * 2));
			rows[currentRowIndex] = new Row();
			for (int i = 1; i <= colCount; i++) {
				// JDBC column indexes start at 1, so the index passed here is 1..colCount.
				String colName = RSMD.getColumnName(i);
				rows[currentRowIndex].addColumn(colName, rs.getObject(colName));
			}
			// Each key is the concatenation of the metaData columns' string values. If two rows
			// share a key, the later row index replaces the earlier one.
			if (metaData != null) {
				if (cache == null)
					cache = new HashMap<String, Integer>();
				temp.setLength(0);
				for (String n : metaData.toArray()) {
					temp.append(rs.getString(n));
				}
				cache.put(temp.toString(), currentRowIndex);
			}
		}
		// With no rows, currentRowIndex stays -1 and the array becomes empty.
		rows = Arrays.copyOf(rows, currentRowIndex + 1);
		numRows = rows.length;
	}

	@Override
	public int getFetchSize() {
		// Gives the number of loaded rows, not a driver fetch hint. It gives 0 before populate or
		// after close.
		return rows == null ? 0 : rows.length;
	}

	@Override
	public String getString(String colName) throws SQLException {
		checkCursor();
		Object obj = getCurrRow().getColValue(colName);
		return TypeConversionUtils.objToString(obj);
	}

	@Override
	public Date getDate(String colName) throws SQLException {
		checkCursor();
		Object obj = getCurrRow().getColValue(colName);
		return TypeConversionUtils.objToDate(obj);
	}

	@Override
	public BigDecimal getBigDecimal(String colName) throws SQLException {
		checkCursor();
		Object obj = getCurrRow().getColValue(colName);
		return TypeConversionUtils.objToBigDecimal(obj);
	}

	@Override
	public int getInt(String colName) throws SQLException {
		checkCursor();
		Object obj = getCurrRow().getColValue(colName);
		return TypeConversionUtils.objToInt(obj);
	}

	protected void checkCursor() throws SQLException {
		// Both checks require numRows > 0, so with no rows this guard passes.
		if (isAfterLast() || isBeforeFirst()) {
			throw new SQLException("Invalid cursor position");
		}
	}

	/**
	 * Row k sits at array index k - 1 because the cursor is 1-based.
	 */
	private Row getCurrRow() {
		return rows[cursorPos - 1];
	}

	private boolean isAfterLast() {
		return cursorPos == numRows + 1 && numRows > 0;
	}

	private boolean isBeforeFirst() {
		return cursorPos == 0 && numRows > 0;
	}

	@Override
	public Row getRow() {
		return getCurrRow();
	}

	@Override
	public void close() {
		this.rows = null;
		if (cache != null) {
			cache.clear();
		}
	}

	@Override
	public Row getRowFromCache(String key) {
		// Returns null when no cache was built or the key is absent.
		return cache == null ? null : (cache.get(key) != null ? rows[cache.get(key).intValue()] : null);
	}

	@Override
	public void cacheThroughMetaData(MDResultSetMetaData meta) {
		// Does nothing if a cache already exists, including one left by populate. The key is built
		// by appending each column value, so a null value adds the text "null".
		if (cache == null) {
			cache = new HashMap<String, Integer>(rows.length);
			int index = 0;
			StringBuilder temp = new StringBuilder();
			for (Row r : rows) {
				for (String n : meta.toArray()) {
					temp.append(r.getColValue(n));
				}
				cache.put(temp.toString(), index++);
				temp.setLength(0);
			}
		}
	}
}
