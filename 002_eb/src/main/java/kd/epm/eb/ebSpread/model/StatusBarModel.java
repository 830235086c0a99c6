/*
 * Plain holder for status-bar text: a status word, the selected cell's name and that cell's
 * converted content, each with a getter and setter.
 */
package kd.epm.eb.ebSpread.model;

/**
 * 状态栏信息
 *
 */
public class StatusBarModel {

	
	/**
	 * 状态，比如：就绪
	 */
	private String status;
	
	/**
	 * 当前选中的单元格的名称
	 */
	private String cellNameStr;
	
	/**
	 * 当前选中单元格的内容
	 */
	private String convertStatus;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCellNameStr() {
		return cellNameStr;
	}

	public void setCellNameStr(String cellNameStr) {
		this.cellNameStr = cellNameStr;
	}

	public String getConvertStatus() {
		return convertStatus;
	}

	public void setConvertStatus(String convertStatus) {
		this.convertStatus = convertStatus;
	}
 
}
