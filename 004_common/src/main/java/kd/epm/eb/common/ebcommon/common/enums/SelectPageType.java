/*
 * Three selection modes (area, start point and float), each with a localized description and a
 * string key.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum SelectPageType {

	AREA(getAREA(), "area"), 
	STARTPOINT(getSTARTPOINT(), "startPoint"), 
	FLOAT(getFLOAT(), "float");

	private MultiLangEnumBridge description;
	/**
	 * A key such as "startPoint". getName returns it, which differs from Enum.name(); that gives
	 * "STARTPOINT".
	 */
	private String name;

	
	private static MultiLangEnumBridge getFLOAT() {
		return new MultiLangEnumBridge("浮动区域选择", "SelectPageType_2","epm-eb-common");
	}


	private static MultiLangEnumBridge getSTARTPOINT() {
		return new MultiLangEnumBridge("初始位置选择", "SelectPageType_1","epm-eb-common");
	}


	private static MultiLangEnumBridge getAREA() {
		return new MultiLangEnumBridge("区域选择", "SelectPageType_0","epm-eb-common");
	}


	SelectPageType(MultiLangEnumBridge description, String name) {
		this.description = description;
		this.name = name;
	}

	/**
	 * The description is resolved through the bridge on each call, not held as a String.
	 */
	public String getDescription() {
		return description.loadKDString();
	}

	public String getName() {
		return name;
	}
}
