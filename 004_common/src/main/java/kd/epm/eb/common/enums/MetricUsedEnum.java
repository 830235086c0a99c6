/*
 * Defines three metric usage states, each pairing a localized label with a string index from "0"
 * to "2". getName asks the bridge for the text on every call.
 */
package kd.epm.eb.common.enums;

public enum MetricUsedEnum {
	WEAVE(new MultiLangEnumBridge("编制", "MetricUsedEnum_0", "epm-eb-common"), "0"),
	SHOW(new MultiLangEnumBridge("显示", "MetricUsedEnum_1", "epm-eb-common"), "1"),
	HIDE(new MultiLangEnumBridge("隐藏", "MetricUsedEnum_2", "epm-eb-common"),"2");

	MetricUsedEnum(final MultiLangEnumBridge bridge, final String index) {
		this.bridge = bridge;
		this.index = index;
	}
	
	private MultiLangEnumBridge bridge;
	private String index;
	
	public String getName() {
		return bridge.loadKDString();
	}
	
	public String getIndex() {
		return index;
	}
}
