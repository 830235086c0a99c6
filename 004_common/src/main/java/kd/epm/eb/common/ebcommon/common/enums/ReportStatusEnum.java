/*
 * Report workflow states, each carrying three keys: a one-letter status code "A" to "H", a
 * localized label and a lowercase number such as "weaving". Two lookups turn the letter or the
 * number back into the constant, and both reject unknown input with a KDBizException instead of
 * returning null. Callers must use the lookup that matches the key they hold, because a letter
 * passed to the number lookup, or the reverse, matches nothing and throws.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ReportStatusEnum {
	UNWEAVE("A", getUNWEAVE(), "unweave"),// 未编制
	WEAVING("B", getWEAVING(), "weaving"),// 编制中
	COMPLETE("C", getCOMPLETE(), "complete"),// 编制完成
	COMMIT("D", getCOMMIT(), "commit"),// 已上报
	BACK("E", getBACK(), "back"),// 被打回
	COMMITTED("F", getCOMMITTED(), "committed"),// 已提交
	AUDITING("G", getAUDITING(), "auditing"),// 审核中
	AUDITPASS("H", getAUDITPASS(), "auditpass"); // 审核通过

	/**
	 * The single-letter code that getStatusEnumBy matches against.
	 */
	private String status;
	private MultiLangEnumBridge text;
	/**
	 * The lowercase key that getStatusEnumByNumber matches against.
	 */
	private String number;

	private static MultiLangEnumBridge getCOMMITTED() {
		return new MultiLangEnumBridge("已提交", "ReportStatusEnum_5","epm-eb-common");
	}

	private static MultiLangEnumBridge getAUDITING() {
		return new MultiLangEnumBridge("审核中", "ReportStatusEnum_6","epm-eb-common");
	}

	private static MultiLangEnumBridge getAUDITPASS() {
		return new MultiLangEnumBridge("审核通过", "ReportStatusEnum_7","epm-eb-common");
	}

	private static MultiLangEnumBridge getBACK() {
		return new MultiLangEnumBridge("被打回", "ReportStatusEnum_4","epm-eb-common");
	}

	private static MultiLangEnumBridge getCOMMIT() {
		return new MultiLangEnumBridge("已上报", "ReportStatusEnum_3","epm-eb-common");
	}

	private static MultiLangEnumBridge getCOMPLETE() {
		return new MultiLangEnumBridge("编制完成", "ReportStatusEnum_2","epm-eb-common");
	}

	private static MultiLangEnumBridge getWEAVING() {
		return new MultiLangEnumBridge("编制中", "ReportStatusEnum_1","epm-eb-common");
	}

	private static MultiLangEnumBridge getUNWEAVE() {
		return new MultiLangEnumBridge("未编制", "ReportStatusEnum_0","epm-eb-common");
	}

	ReportStatusEnum(String status, MultiLangEnumBridge text, String number) {
		this.status = status;
		this.text = text;
		this.number = number;
	}

	public String status() {
		return status;
	}

	public String text() {
		return text.loadKDString();
	}

	public String number() {
		return number;
	}

	/**
	 * Calls equals on the argument, so a null s fails with a NullPointerException before any
	 * match. Matching is case-sensitive: "A" returns UNWEAVE, while "a" throws.
	 */
	public static ReportStatusEnum getStatusEnumBy(String s) {
		for (ReportStatusEnum status : ReportStatusEnum.values()) {
			if (s.equals(status.status())) {
				return status;
			}
		}
		throw new KDBizException("error report status: " + s);
	}

	/**
	 * The same scan over number: "commit" gives COMMIT, while "Commit" or "D" throws.
	 */
	public static ReportStatusEnum getStatusEnumByNumber(String s) {
		for (ReportStatusEnum status : ReportStatusEnum.values()) {
			if (s.equals(status.number())) {
				return status;
			}
		}
		throw new KDBizException("error report status: " + s);
	}
}
