/*
 * Five selection filter kinds (standard, detail, non-detail, root and custom), each with a
 * localized label and an int code from 1 to 5. There is no reverse lookup, so turning a code into
 * a constant means looping over values() and comparing getVal.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum SingleF7TypeEnum {

	COMMON(getCOMMON(), 1),// 标准
	LEAF(getLEAF(), 2),// 明细
	NOLEAF(getNOLEAF(),3),// 非明细
	ROOT(getROOT(), 4),// 根节点
	CUSTOM(getCUSTOM(), 5);// 自定义

	private MultiLangEnumBridge name;
	private int val;

	/**
	 * The constants above call the static label factories below before this constructor runs; Java
	 * permits this only because they are static methods that read no enum fields.
	 */
	SingleF7TypeEnum(MultiLangEnumBridge name, int val){
		this.name = name;
		this.val = val;
	}

	public String getName() {
		return name.loadKDString();
	}

	public int getVal() {
		return val;
	}

	private static MultiLangEnumBridge getCOMMON() {
		return new MultiLangEnumBridge("标准", "SingleF7TypeEnum_0","epm-eb-common");
	}

	private static MultiLangEnumBridge getLEAF() {
		return new MultiLangEnumBridge("明细", "SingleF7TypeEnum_1","epm-eb-common");
	}

	private static MultiLangEnumBridge getNOLEAF() {
		return new MultiLangEnumBridge("非明细", "SingleF7TypeEnum_2","epm-eb-common");
	}

	private static MultiLangEnumBridge getROOT() {
		return new MultiLangEnumBridge("根节点", "SingleF7TypeEnum_3","epm-eb-common");
	}

	private static MultiLangEnumBridge getCUSTOM() {
		return new MultiLangEnumBridge("自定义", "SingleF7TypeEnum_4","epm-eb-common");
	}
}
