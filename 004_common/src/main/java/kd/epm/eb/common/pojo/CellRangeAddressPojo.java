/*
 * Holds a rectangular cell range, given by its first and last row and column, together with the
 * style to apply to it. Every setter returns this instance, so a range and its style can be built
 * in one chained expression.
 */
package kd.epm.eb.common.pojo;

/**
 * All four bounds are boxed Integers that start as null, so unboxing a bound that was never set
 * throws NullPointerException.
 */
public class CellRangeAddressPojo {

	/**第一行*/
	private Integer firstRowInteger;
	/**最后一行*/
	private Integer lastRowInteger;
	/**第一列*/
	private Integer firstColInteger;
	/**最后一列*/
	private Integer lastColInteger;
	
	/**样式对象*/
	private ExcelStylePojo excelStylePojo;

	public Integer getFirstRowInteger() {
		return firstRowInteger;
	}

	public CellRangeAddressPojo setFirstRowInteger(Integer firstRowInteger) {
		this.firstRowInteger = firstRowInteger;
		return this;
	}

	public Integer getLastRowInteger() {
		return lastRowInteger;
	}

	public CellRangeAddressPojo setLastRowInteger(Integer lastRowInteger) {
		this.lastRowInteger = lastRowInteger;
		return this;
	}

	public Integer getFirstColInteger() {
		return firstColInteger;
	}

	public CellRangeAddressPojo setFirstColInteger(Integer firstColInteger) {
		this.firstColInteger = firstColInteger;
		return this;
	}

	public Integer getLastColInteger() {
		return lastColInteger;
	}

	public CellRangeAddressPojo setLastColInteger(Integer lastColInteger) {
		this.lastColInteger = lastColInteger;
		return this;
	}

	public ExcelStylePojo getExcelStylePojo() {
		return excelStylePojo;
	}

	/**
	 * Stores the given style object by reference, so later changes to it also show through this
	 * range.
	 */
	public CellRangeAddressPojo setExcelStylePojo(ExcelStylePojo excelStylePojo) {
		this.excelStylePojo = excelStylePojo;
		return this;
	}
}
