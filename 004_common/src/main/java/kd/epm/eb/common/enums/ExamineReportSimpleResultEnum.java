/*
 * Summarises an examine report result as one of four number codes: "1" ALL_PASS, "2" PARTLY_PASS,
 * "3" PASS and "4" UN_PASS. Each code has a display name loaded through its bridge, and lookup by
 * number throws on unknown codes.
 */
package kd.epm.eb.common.enums;

public enum ExamineReportSimpleResultEnum {
	ALL_PASS (getALL_PASS (), "1"),	
	PARTLY_PASS (getPARTLY_PASS (), "2"),
	PASS (getPASS (), "3"),
	UN_PASS (getUN_PASS (), "4");
	ExamineReportSimpleResultEnum(MultiLangEnumBridge name, String number) {
		this.name = name;
		this.number = number;
	}
	
	private static MultiLangEnumBridge getUN_PASS() {
		return new MultiLangEnumBridge("未通过", "ExamineReportSimpleResultEnum_3", "epm-eb-common");
	}

	private static MultiLangEnumBridge getPASS() {
		return new MultiLangEnumBridge("通过", "ExamineReportSimpleResultEnum_2", "epm-eb-common");
	}

	private static MultiLangEnumBridge getPARTLY_PASS() {
		return new MultiLangEnumBridge("存在未通过记录", "ExamineReportSimpleResultEnum_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getALL_PASS() {
		return new MultiLangEnumBridge("全部通过", "ExamineReportSimpleResultEnum_0", "epm-eb-common");
	}
	
	/**
	 * Assigned by the constructor above; Java allows field declarations to follow the constructor
	 * that sets them.
	 */
	private MultiLangEnumBridge name;
	private String number;
	
	public String getName() {
		return this.name.loadKDString();
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Unknown or null values throw a RuntimeException with the value appended. For example, "5"
	 * gives "ExamineReportSimpleResultEnum error value:5".
	 */
	public static ExamineReportSimpleResultEnum getExamineReportSimpleResultEnumByNumber(String value) {
		for (ExamineReportSimpleResultEnum e : values()) {
			if (e.getNumber().equals(value)) {
				return e;
			}
		}
		throw new RuntimeException("ExamineReportSimpleResultEnum error value:" + value);
	}
}
