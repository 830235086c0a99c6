/*
 * Member ranges relative to a chosen member: itself only, its direct or all subordinates, its
 * peers, or only detail or non-detail descendants. Each has an int code and a localized label.
 * Codes run from 10 to 110 but skip 80 and 100, and getRangeByVal converts a stored code back into
 * its constant. The label factories sit after the lookup, but as static methods they can still be
 * called while the constants above are built.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum RangeEnum {

	VALUE_10(getVALUE_10(), 10),//仅自己
	VALUE_20(getVALUE_20(), 20),//直接下级-不含自己
	VALUE_30(getVALUE_30(), 30),//直接下级-含自己
	VALUE_40(getVALUE_40(), 40),//所有下级-不含自己
	VALUE_50(getVALUE_50(), 50),//所有下级-含自己
	VALUE_60(getVALUE_60(), 60),//所有平级-不含自己
	VALUE_70(getVALUE_70(), 70),//所有平级-含自己
	VALUE_90(getVALUE_90(), 90),//所有下级-仅明细成员
	VALUE_110(getVALUE_110(), 110);//所有下级-仅非明细成员

	private MultiLangEnumBridge name;
	/**
	 * The stored code, not the ordinal; VALUE_30, for example, has ordinal 2 but value 30.
	 */
	private int value;

	RangeEnum(MultiLangEnumBridge name, int value){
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
	 * Checks every constant in declaration order. Codes not listed, such as 80 or 100, reach the
	 * throw, which puts the value in its message.
	 */
	public static RangeEnum getRangeByVal(int val) {
		for (RangeEnum r : values()) {
			if (r.getValue() == val) {
				return r;
			}
		}
		throw new RuntimeException("RangeEnum error value:" + val);

	}

	private static MultiLangEnumBridge getVALUE_10() {
		return new MultiLangEnumBridge("仅自己", "RangeEnum_0","epm-eb-common");
	}

	private static MultiLangEnumBridge getVALUE_20() {
		return new MultiLangEnumBridge("直接下级_不含自己", "RangeEnum_1","epm-eb-common");
	}

	private static MultiLangEnumBridge getVALUE_30() {
		return new MultiLangEnumBridge("直接下级含自己", "RangeEnum_11","epm-eb-common");
	}

	private static MultiLangEnumBridge getVALUE_40() {
		return new MultiLangEnumBridge("所有下级不含自己", "RangeEnum_12","epm-eb-common");
	}

	private static MultiLangEnumBridge getVALUE_50() {
		return new MultiLangEnumBridge("所有下级含自己", "RangeEnum_13","epm-eb-common");
	}

	private static MultiLangEnumBridge getVALUE_60() {
		return new MultiLangEnumBridge("所有平级不含自己", "RangeEnum_14","epm-eb-common");
	}

	private static MultiLangEnumBridge getVALUE_70() {
		return new MultiLangEnumBridge("所有平级含自己", "RangeEnum_15","epm-eb-common");
	}

	private static MultiLangEnumBridge getVALUE_90() {
		return new MultiLangEnumBridge("所有下级_仅明细成员", "RangeEnum_7","epm-eb-common");
	}

	private static MultiLangEnumBridge getVALUE_110() {
		return new MultiLangEnumBridge("所有下级_仅非明细成员", "RangeEnum_8","epm-eb-common");
	}
}
