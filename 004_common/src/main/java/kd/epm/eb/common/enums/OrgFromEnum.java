/*
 * Defines two organization sources, each holding only a localized name. With no code field, the
 * constant itself is the only identifier.
 */
package kd.epm.eb.common.enums;

/**
 *
 * 枚举 组织来源
 *
 */

public enum OrgFromEnum {

	OURS(getOURS()),
	ADMINISTRATION(getADMINISTRATION());

	private static MultiLangEnumBridge getADMINISTRATION() {
		return new MultiLangEnumBridge("行政组织","OrgFromEnum_1","epm-eb-common");
	}

	private static MultiLangEnumBridge getOURS() {
		return new MultiLangEnumBridge("已存在预算数据库里的","OrgFromEnum_0","epm-eb-common");
	}

	private MultiLangEnumBridge name;

	OrgFromEnum(final MultiLangEnumBridge name) {
		this.name = name;
	}

	public String getName() {
		return name.loadKDString();
	}

}
