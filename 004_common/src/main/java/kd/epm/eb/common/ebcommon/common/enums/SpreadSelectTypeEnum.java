/*
 * Classifies a spreadsheet selection against a region: outside it (0), at one of four corners (1
 * to 4), or illegal (5). Each constant holds a localized label and an int code. There is no lookup
 * from code to constant here, so callers compare getVal themselves.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum SpreadSelectTypeEnum {

	NOT_IN(getNOT_IN(), 0),//未在区域
	LEFT_TOP(getLEFT_TOP(), 1),//左上
	LEFT_BOTTOM(getLEFT_BOTTOM(), 2),//左下
	RIGHT_TOP(getRIGHT_TOP(),3),//右上
	/**
	 * The double underscore is part of both the constant and its factory name. Renaming either one
	 * changes the public constant name that callers use.
	 */
	RIGHT__BOTTOM(getRIGHT__BOTTOM(), 4),//右下
	ILLEGAL(getILLEGAL(),5);//非法

	private MultiLangEnumBridge name;
	private int val;


	/**
	 * The factories are declared in reverse order of the constants. This order has no effect,
	 * since each factory is called only by name from its constant.
	 */
	private static MultiLangEnumBridge getILLEGAL() {
		return new MultiLangEnumBridge("不合法", "SpreadSelectTypeEnum_5","epm-eb-common");
	}

	private static MultiLangEnumBridge getRIGHT__BOTTOM() {
		return new MultiLangEnumBridge("右下", "SpreadSelectTypeEnum_4","epm-eb-common");
	}

	private static MultiLangEnumBridge getRIGHT_TOP() {
		return new MultiLangEnumBridge("右上", "SpreadSelectTypeEnum_3","epm-eb-common");
	}

	private static MultiLangEnumBridge getLEFT_BOTTOM() {
		return new MultiLangEnumBridge("左下", "SpreadSelectTypeEnum_2","epm-eb-common");
	}

	private static MultiLangEnumBridge getLEFT_TOP() {
		return new MultiLangEnumBridge("左上", "SpreadSelectTypeEnum_1","epm-eb-common");
	}

	private static MultiLangEnumBridge getNOT_IN() {
		return new MultiLangEnumBridge("不在区域内", "SpreadSelectTypeEnum_0","epm-eb-common");
	}

	SpreadSelectTypeEnum(MultiLangEnumBridge name, int val){
		this.name = name;
		this.val = val;
	}

	public String getName() {
		return name.loadKDString();
	}

	public int getVal() {
		return val;
	}
}
