/*
 * Upgrade outcome of a template: not upgraded, succeeded or failed. Each outcome carries a string
 * value and a localized name read through getName.
 */
package kd.epm.eb.common.enums;

public enum TemplateUpdateStatus {

	NOT(getNOT(), ""), SUCCEED(getSUCCEED(), "succeed"), FAILED(getFAILED(), "failed");

	private MultiLangEnumBridge name;
	private String value;

	/**
	 * The factories are static methods, so the constant initializers above can call them while the
	 * enum loads.
	 */
	private static MultiLangEnumBridge getFAILED() {
		return new MultiLangEnumBridge("失败了", "TemplateUpdateStatus_2", "epm-eb-common");
	}

	private static MultiLangEnumBridge getSUCCEED() {
		return new MultiLangEnumBridge("成功", "TemplateUpdateStatus_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getNOT() {
		return new MultiLangEnumBridge("未升级", "TemplateUpdateStatus_0", "epm-eb-common");
	}

	private TemplateUpdateStatus(MultiLangEnumBridge name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name.loadKDString();
	}
}
