/*
 * Classifies central approval plans as AdministrationApprove, FocusApprove or CollectApprove. Each
 * has the one-letter number "A", "B" or "C" and a localized name, and getTypeByNumber resolves a
 * stored number back to its constant.
 */
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @Description 中央审批方案分类枚举
 */
public enum CenClassifyTypeEnum {
	//行政审批方案
	AdministrationApprove("A", getAdministrationApprove()),
	//归口审批方案
	FocusApprove("B", getFocusApprove()),
	//汇总审批方案
	CollectApprove("C", getCollectApprove()),
	;

	private String number;
	private MultiLangEnumBridge name;

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name.loadKDString();
	}

	private static MultiLangEnumBridge getAdministrationApprove() {
		return new MultiLangEnumBridge("行政审批", "CenClassifyTypeEnum_0", "epm-eb-common");
	}

	private static MultiLangEnumBridge getFocusApprove() {
		return new MultiLangEnumBridge("归口审批", "CenClassifyTypeEnum_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getCollectApprove() {
		return new MultiLangEnumBridge("汇总审批", "CenClassifyTypeEnum_2", "epm-eb-common");
	}

	CenClassifyTypeEnum(String number, MultiLangEnumBridge name) {
		this.number = number;
		this.name = name;
	}

	/**
	 * Exact, case-sensitive match on the letter, so "a", null or any other string returns null.
	 */
	public static CenClassifyTypeEnum getTypeByNumber(String number) {
		for (CenClassifyTypeEnum cte : CenClassifyTypeEnum.values()) {
			if (cte.getNumber().equals(number)) {
				return cte;
			}
		}
		return null;
	}
}
