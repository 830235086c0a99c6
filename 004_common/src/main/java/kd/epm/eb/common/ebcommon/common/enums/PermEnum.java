/*
 * Three permission levels, each with a localized label and an int code from 1 to 3;
 * getPermTypeByVal turns a stored code back into its constant.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum PermEnum {

	READWRITE(getREADWRITE(), 1), // 读写
	READONLY(getREADONLY(),2),// 只读
	NOPERM(getNOPERM(), 3);// 无权

	private MultiLangEnumBridge name;
	private int value;

	private static MultiLangEnumBridge getNOPERM() {
		return new MultiLangEnumBridge("无权", "PermEnum_2","epm-eb-common");
	}

	private static MultiLangEnumBridge getREADONLY() {
		return new MultiLangEnumBridge("只读", "PermEnum_1","epm-eb-common");
	}

	private static MultiLangEnumBridge getREADWRITE() {
		return new MultiLangEnumBridge("读写", "PermEnum_0","epm-eb-common");
	}

	PermEnum(MultiLangEnumBridge name, int value){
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
	 * Scans values() in declaration order and returns the first constant with a matching code. Any
	 * other number, such as 0 or 4, raises a RuntimeException rather than returning null.
	 */
	public static PermEnum getPermTypeByVal(int val) {
		for (PermEnum p : values()) {
			if (p.getValue() == val) {
				return p;
			}
		}
		throw new RuntimeException("error permEnum value : " + val);
	}
}
