/*
 * Defines the canvas category constants, each pairing a multi-language display label with a fixed
 * string value. getName gives the label text and getValue gives the value. getEnumByValue maps a
 * stored value back to its constant.
 */
package kd.epm.eb.formplugin.analysiscanvas.constant;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum AnalysisCanvasType {
	ALL(getAll(), "all"),
	CREATE(getCreate(), "create"),
	PRIVATE(getPrivate(), "private"),
	/**
	 * C_PRIVATE and P_PRIVATE use the same label factory, as do C_SHARE and P_SHARE, so getName
	 * returns the same text for each pair and only getValue tells them apart.
	 */
	C_PRIVATE(getPrivateType(), "c_private"),
	C_SHARE(getShareType(), "c_share"),
	P_PRIVATE(getPrivateType(),"p_private"),
	P_SHARE(getShareType(),"p_share"),
	RECEIVE(getReceive(), "receive"),
	SHARE(getShare(), "share");

	private final MultiLangEnumBridge name;
	private final String value;

	AnalysisCanvasType(MultiLangEnumBridge name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		// The label text is produced by loadKDString on every call rather than being stored as a
		// string in the constant.
		return this.name.loadKDString();
	}

	public String getValue() {
		return this.value;
	}

	public static AnalysisCanvasType getEnumByValue(String value) {
		for (AnalysisCanvasType analyseType : values()) {
			// The match is an exact, case-sensitive equals on each constant's value, so a null or
			// unknown argument matches nothing.
			if(analyseType.getValue().equals(value)) {
				return analyseType;
			}
		}
		// Callers must handle this null return for values that are not listed.
		return null;
	}

	private static MultiLangEnumBridge getAll() {
		return new MultiLangEnumBridge("全部分类", "AnalysisCanvasType_1", "epm-eb-formplugin");
	}

	private static MultiLangEnumBridge getCreate() {
		return new MultiLangEnumBridge("我创建的", "AnalysisCanvasType_2", "epm-eb-formplugin");
	}

	private static MultiLangEnumBridge getPrivate() {
		return new MultiLangEnumBridge("分享给我的", "AnalysisCanvasType_3", "epm-eb-formplugin");
	}

	private static MultiLangEnumBridge getPrivateType() {
		return new MultiLangEnumBridge("私有类型", "AnalysisCanvasType_6", "epm-eb-formplugin");
	}

	private static MultiLangEnumBridge getShareType() {
		return new MultiLangEnumBridge("共享类型", "AnalysisCanvasType_7", "epm-eb-formplugin");
	}

	private static MultiLangEnumBridge getReceive() {
		return new MultiLangEnumBridge("接收分享", "AnalysisCanvasType_4", "epm-eb-formplugin");
	}

	private static MultiLangEnumBridge getShare() {
		return new MultiLangEnumBridge("主动分享", "AnalysisCanvasType_5", "epm-eb-formplugin");
	}
}
