/*
 * Pairs a column label with a numeric identifier, both held as strings; setters return this, so
 * both can be set in one chained call.
 */
package kd.epm.eb.common.pojo;

public class ColumnPojo {


	/**
	 * 列标
	 */
	private String columnString;

	/**
	 * 数字标识
	 */
	private String numberString;

	public String getColumnString() {
		return columnString;
	}

	public ColumnPojo setColumnString(String columnString) {
		this.columnString = columnString;
		return this;
	}

	public String getNumberString() {
		return numberString;
	}

	public ColumnPojo setNumberString(String numberString) {
		this.numberString = numberString;
		return this;
	}
}
