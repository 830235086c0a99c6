/*
 * Pairs two upper-case column names, FMONEY and FSTATUS, with localized labels that getName
 * resolves through the bridge on each call.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum FacTabFieldDefEnum {
	FIELD_MONEY(getFIELD_MONEY(), "FMONEY"),
	FIELD_STATUS(getFIELD_STATUS(), "FSTATUS");
	
	/**
	 * The column name exactly as written, upper-case, returned unchanged by getField.
	 */
	private String field;
	private MultiLangEnumBridge name;
	
	FacTabFieldDefEnum(MultiLangEnumBridge name, String field) {
		this.name = name;
		this.field = field;
	}
	
	public String getField() {
		return field;
	}
	
	public String getName() {
		return this.name.loadKDString();
	}
	private static MultiLangEnumBridge getFIELD_MONEY() {
		return new MultiLangEnumBridge("金额字段", "FacTabFieldDefEnum_0", "epm-eb-common");
	}
	private static MultiLangEnumBridge getFIELD_STATUS() {
		return new MultiLangEnumBridge("数据状态", "FacTabFieldDefEnum_1", "epm-eb-common");
	}
}
