/*
 * Four row and column insert or delete actions, each tied to a method name string that getMethod
 * returns.
 */
package kd.epm.eb.common.ebcommon.common.enums;

public enum RowColExcuteEnum {
	
	DELETECOL("deleteCol"),
	INSERTCOL("insertCol"),
	DELETEROW("deleteRow"),
	INSERTROW("insertRow");
	
	private String method;

	public String getMethod() {
		return method;
	}

	RowColExcuteEnum (String method){
		this.method = method;
	}
}
