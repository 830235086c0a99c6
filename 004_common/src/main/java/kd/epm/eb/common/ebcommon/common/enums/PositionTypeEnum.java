/*
 * Places something on a grid: on a row (1), on a column (2) or at a row-column crossing (3), each
 * with a localized label. getPositionTypeByVal maps an int code back to its constant.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum PositionTypeEnum {

	ONROW(getONROW(), 1),// 在行上
	ONCOL(getONCOL(),2),// 在列上
	ONCROSS(getONCROSS(), 3);// 在行列交叉的上

	private MultiLangEnumBridge name;
	private int value;

	private static MultiLangEnumBridge getONCROSS() {
		return new MultiLangEnumBridge("在行列交叉的上", "PositionTypeEnum_2","epm-eb-common");
	}

	private static MultiLangEnumBridge getONCOL() {
		return new MultiLangEnumBridge("在列上", "PositionTypeEnum_1","epm-eb-common");
	}

	private static MultiLangEnumBridge getONROW() {
		return new MultiLangEnumBridge("在行上", "PositionTypeEnum_0","epm-eb-common");
	}

	PositionTypeEnum(MultiLangEnumBridge name, int value){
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
	 * Linear search over the three constants. An unknown code such as 0 throws a RuntimeException,
	 * so a caller that may hold an unset value must check it before calling.
	 */
	public static PositionTypeEnum getPositionTypeByVal(int val) {
		for (PositionTypeEnum p : values()) {
			if (p.getValue() == val) {
				return p;
			}
		}
		throw new RuntimeException("error PositionType value : " + val);
	}
}
