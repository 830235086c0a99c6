/*
 * Enumerates elimination types, each with a string number, an int value and a localized label. The
 * two getEnum overloads find a constant by value or by number. Both return null for null input and
 * throw RuntimeException for any unmatched input, so a bad code never passes silently.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ElimTypeEnum {

	/**
	 * Values do not follow declaration order and leave gaps. EJE is 0, EICA through ECF are 1 to
	 * 4, EOTHER is 9 and ADJ is 20.
	 */
	EICA("EICA", 1, getEICA()), // 往来类
	EIT("EIT", 2, getEIT()), //交易类
	EOE("EOE", 3, getEOE()), //投资类
	ECF("ECF", 4, getECF()), //现金流类
	ADJ("ADJ", 20, getADJ()),// 调整
	/**
	 * The number is written "EOther" in mixed case, and getEnum(String) matches case-sensitively,
	 * so "EOTHER" throws.
	 */
	EOTHER("EOther", 9, getEOTHER()),// 其他
	EJE("EJE", 0, getEJE());  //抵销
	
	
	private String number;
	private int value;

	private MultiLangEnumBridge name;

	ElimTypeEnum(String number, int value, MultiLangEnumBridge name) {
		this.number = number;
		this.value = value;
		this.name = name;
	}

	public String getNumber() {
		return this.number;
	}

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name.loadKDString();
	}

	public static ElimTypeEnum getEnum(Integer type) {
		if (type == null)
			return null;
		for (ElimTypeEnum e : ElimTypeEnum.values()) {
			// The Integer is unboxed before comparing, so getEnum(20) returns ADJ while getEnum(5)
			// throws.
			if (e.getValue() == type.intValue())
				return e;
		}
		throw new RuntimeException(ElimTypeEnum.class.getName() + "error value:" + type);
	}

	public static ElimTypeEnum getEnum(String number) {
		if (number == null)
			return null;
		for (ElimTypeEnum e : ElimTypeEnum.values()) {
			if (e.getNumber().equals(number))
				return e;
		}
		throw new RuntimeException(ElimTypeEnum.class.getName() + "error value:" + number);
	}

	private static MultiLangEnumBridge getEJE() {
		return new MultiLangEnumBridge("抵销", "ElimTypeEnum_0", "epm-eb-common");
	}
	private static MultiLangEnumBridge getEICA() {
		return new MultiLangEnumBridge("往来类", "ElimTypeEnum_1", "epm-eb-common");
	}
	private static MultiLangEnumBridge getEIT() {
		return new MultiLangEnumBridge("交易类", "ElimTypeEnum_2", "epm-eb-common");
	}
	private static MultiLangEnumBridge getEOE() {
		return new MultiLangEnumBridge("投资类", "ElimTypeEnum_3", "epm-eb-common");
	}
	private static MultiLangEnumBridge getECF() {
		return new MultiLangEnumBridge("现金流类", "ElimTypeEnum_4", "epm-eb-common");
	}
	private static MultiLangEnumBridge getADJ() {
		return new MultiLangEnumBridge("调整", "ElimTypeEnum_5", "epm-eb-common");
	}
	private static MultiLangEnumBridge getEOTHER() {
		return new MultiLangEnumBridge("其他", "ElimTypeEnum_6", "epm-eb-common");
	}
}
