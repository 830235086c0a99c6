/*
 * Two template states, interim and published, stored with the codes A and B. The localized name is
 * kept, but only the code has a getter.
 */
package kd.epm.eb.common.enums;

public enum TemplateStatus {
	INTERIM(getINTERIM(), "A"),
	PUBLISH(getPUBLISH(), "B");

	private MultiLangEnumBridge name;
	private String value;

	private TemplateStatus(MultiLangEnumBridge name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	private static MultiLangEnumBridge getINTERIM() {
		return new MultiLangEnumBridge("暂存", "TemplateStatus_0", "epm-eb-common");
	}

	private static MultiLangEnumBridge getPUBLISH() {
		return new MultiLangEnumBridge("发布", "TemplateStatus_1", "epm-eb-common");
	}
}
