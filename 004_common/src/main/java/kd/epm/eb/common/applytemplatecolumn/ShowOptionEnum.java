/*
 * Lists four ways to present a member: by name, by number, or by both in either order. Each option
 * has a localized label and an integer code.
 */
package kd.epm.eb.common.applytemplatecolumn;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ShowOptionEnum {

	/**
	 * Codes 0 to 3 follow declaration order, so here getValue() equals ordinal(), unlike
	 * FieldTypeEnum.
	 */
	Name(getShowName(), 0),
	Number(getNumber(), 1),
	Number_Name(getNumberName(), 2),
	Name_Number(getNameNumber(), 3);

	
	private MultiLangEnumBridge name;
	private int value;
	
	private ShowOptionEnum(MultiLangEnumBridge name, int value) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name.loadKDString();
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Named getShowName because a static getName() would clash with the instance getName() of the
	 * same signature, which Java rejects.
	 */
	private static MultiLangEnumBridge getShowName() {
		return new MultiLangEnumBridge("名称", "ShowOptionEnum_1", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getNumber() {
		return new MultiLangEnumBridge("编码", "ShowOptionEnum_2", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getNumberName() {
		return new MultiLangEnumBridge("编码+名称", "ShowOptionEnum_3", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getNameNumber() {
		return new MultiLangEnumBridge("名称+编码", "ShowOptionEnum_4", "epm-eb-common");
	}
}
