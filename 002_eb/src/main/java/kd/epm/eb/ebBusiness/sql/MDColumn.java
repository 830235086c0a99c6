/*
 * Holds one column's name and its zero-based position in a row, as numbered by
 * MDResultSetMetaData.addColumnMeta.
 */
package kd.epm.eb.ebBusiness.sql;

public class MDColumn {
	private String name;
	private int colIndex;

	public MDColumn(String name, int colIndex) {
		this.name = name;
		this.colIndex = colIndex;
	}

	public String getMdName() {
		return name;
	}

	public int getColIndex() {
		return colIndex;
	}

	@Override
	public String toString() {
		return String.format("idx:%d name:%s", colIndex, this.name);
	}
	
}
