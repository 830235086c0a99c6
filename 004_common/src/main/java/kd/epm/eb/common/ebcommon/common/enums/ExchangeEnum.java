/*
 * Enumerates currency conversion rate choices. Each has a localized label, a string code "0" to
 * "4" and a cvtFactor holding a CVT expression that names an exchange-rate member. NONE and ONE
 * carry an empty factor, and getIndex and getOIndex return the same code.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ExchangeEnum {
	NONE(getNONE(), "0", ""),  // 不折算
	TERMINAL(getTERMINAL(), "1", "CVT(\"exchange@ClosingRate\")"),  // 期末汇率
	AVERAGE(getAVERAGE(), "2", "CVT(\"exchange@AverageRate\")"),  // 平均汇率
	CUSTOM(getCUSTOM(), "3", "CVT(\"exchange@UserdefinedRate\")"),  // 自定义汇率
	ONE(getONE(), "4", "");  // 汇率为1

	/**
	 * The fields are public and final, so callers can read them directly. Reading name gives the
	 * bridge object itself, whereas getName returns the resolved text.
	 */
	public final MultiLangEnumBridge name;
	public final String index;

	/**
	 * Empty for NONE and ONE, so any expression built from it gets no conversion term for those
	 * two choices.
	 */
	public final String cvtFactor;

	ExchangeEnum(MultiLangEnumBridge name, String index, String cvtFactor) {
		this.name = name;
		this.index = index;
		this.cvtFactor = cvtFactor;
	}

	public String getName() {
		return name.loadKDString();
	}

	public String getIndex() {
		return this.index;
	}
	
	public String getOIndex() {
		return this.index;
	}

	public String getCvtFactor() {
		return cvtFactor;
	}

	private static MultiLangEnumBridge getNONE() {
		return new MultiLangEnumBridge("不折算", "ExchangeEnum_0", "epm-eb-common");
	}
	private static MultiLangEnumBridge getTERMINAL() {
		return new MultiLangEnumBridge("期末汇率", "ExchangeEnum_1", "epm-eb-common");
	}
	private static MultiLangEnumBridge getAVERAGE() {
		return new MultiLangEnumBridge("平均汇率", "ExchangeEnum_2", "epm-eb-common");
	}
	private static MultiLangEnumBridge getCUSTOM() {
		return new MultiLangEnumBridge("自定义汇率", "ExchangeEnum_3", "epm-eb-common");
	}
	private static MultiLangEnumBridge getONE() {
		return new MultiLangEnumBridge("汇率为1", "ExchangeEnum_4", "epm-eb-common");
	}
}
