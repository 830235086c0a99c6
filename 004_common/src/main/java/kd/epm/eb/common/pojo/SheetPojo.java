/*
 * Describes one sheet: its maximum row and column, default row height and list of ExcelRowPojo
 * rows. It holds the merged regions in effect as CellRangeAddressPojo entries. A separate list of
 * CellRangePojo entries records the merged ranges that have been operated on. Keeping the two
 * merge lists apart lets applied merges and edited merges be read independently, and all fields
 * are null until set.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

public class SheetPojo {

	/**
	 * 最大行
	 */
	private Integer maxRowInteger;
	/**
	 * 最大列
	 */
	private Integer maxColInteger;
	/**
	 * 默认行高
	 */
	private Integer defaultRowHeight;
	/**
	 * row集合
	 */
	private List<ExcelRowPojo> excelRowPojoList;

	/**
	 * 合并单元格（生效）
	 */
	private List<CellRangeAddressPojo> cellRangeAddressPojoList;


	/**
	 * 操作过的合并单元格
	 */
	private List<CellRangePojo> cellRangePojoList;

	/**
	 * maxRowInteger and maxColInteger are boxed Integers; unboxing an unset value throws
	 * NullPointerException, so check for null before using them as loop bounds.
	 */
	public Integer getMaxRowInteger() {
		return maxRowInteger;
	}

	public void setMaxRowInteger(Integer maxRowInteger) {
		this.maxRowInteger = maxRowInteger;
	}

	public Integer getMaxColInteger() {
		return maxColInteger;
	}

	public void setMaxColInteger(Integer maxColInteger) {
		this.maxColInteger = maxColInteger;
	}

	public Integer getDefaultRowHeight() {
		return defaultRowHeight;
	}

	public void setDefaultRowHeight(Integer defaultRowHeight) {
		this.defaultRowHeight = defaultRowHeight;
	}

	public List<ExcelRowPojo> getExcelRowPojoList() {
		return excelRowPojoList;
	}

	public void setExcelRowPojoList(List<ExcelRowPojo> excelRowPojoList) {
		this.excelRowPojoList = excelRowPojoList;
	}

	/**
	 * The returned lists are the stored references, so edits made through them change this sheet.
	 */
	public List<CellRangeAddressPojo> getCellRangeAddressPojoList() {
		return cellRangeAddressPojoList;
	}

	public void setCellRangeAddressPojoList(List<CellRangeAddressPojo> cellRangeAddressPojoList) {
		this.cellRangeAddressPojoList = cellRangeAddressPojoList;
	}

	public List<CellRangePojo> getCellRangePojoList() {
		return cellRangePojoList;
	}

	public void setCellRangePojoList(List<CellRangePojo> cellRangePojoList) {
		this.cellRangePojoList = cellRangePojoList;
	}
}
