/*
 * Holds one spreadsheet cell: its value text, row and column, an optional style and an error
 * message. Most setters return this for chaining, but setExcelStylePojo returns void and so must
 * be called as its own statement.
 */
package kd.epm.eb.common.pojo;

public class ExcelCellPojo {

	private String valueString;

	/**
	 * Row and column are boxed and start as null, so unboxing an unset position throws
	 * NullPointerException.
	 */
	private Integer rowInteger;

	private Integer colInteger;
	
	/**
	 * 样式对象
	 */
	private ExcelStylePojo excelStylePojo;

	private String errorString;

	public String getValueString() {
		return valueString;
	}

	public ExcelCellPojo setValueString(String valueString) {
		this.valueString = valueString;
		return this;
	}

	public Integer getRowInteger() {
		return rowInteger;
	}

	public ExcelCellPojo setRowInteger(Integer rowInteger) {
		this.rowInteger = rowInteger;
		return this;
	}

	public Integer getColInteger() {
		return colInteger;
	}

	public ExcelCellPojo setColInteger(Integer colInteger) {
		this.colInteger = colInteger;
		return this;
	}

	public ExcelStylePojo getExcelStylePojo() {
		return excelStylePojo;
	}

	/**
	 * Returns void, unlike the other setters, so it cannot sit inside a chain.
	 */
	public void setExcelStylePojo(ExcelStylePojo excelStylePojo) {
		this.excelStylePojo = excelStylePojo;
	}

	public String getErrorString() {
		return errorString;
	}

	public ExcelCellPojo setErrorString(String errorString) {
		this.errorString = errorString;
		return this;
	}
}
