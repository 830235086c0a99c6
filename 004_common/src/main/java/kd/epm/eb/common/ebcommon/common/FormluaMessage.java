/*
 * Supplies the validation messages for dimension member combinations. Each getter calls
 * ResManager.loadKDString with the Chinese default text, a fixed key from FormluaMessage_0 to
 * FormluaMessage_5 and the resource project epm-eb-common.
 */
package kd.epm.eb.common.ebcommon.common;

import kd.bos.dataentity.resource.ResManager;

public class FormluaMessage {
	// 明细维度成员组合值校验
	public static String getDetailMseeage() {
		return ResManager.loadKDString("该维度成员组合不是明细维度成员组合。", "FormluaMessage_0", "epm-eb-common");
	}

	// 过程维度成员组合值校验
	public static String getProcessMseeage() {
		return ResManager.loadKDString("该维度成员组合中的过程成员必须是“IRpt个别报表”", "FormluaMessage_1", "epm-eb-common");
	}

	/**
	 * The text is loaded on each call and not kept in a field. Keys must stay unique within
	 * epm-eb-common.
	 */
	public static String getAuditTrailMseeage() {
		return ResManager.loadKDString("该维度成员组合中的审计线索成员必须是“EntityInput数据输入”。", "FormluaMessage_2", "epm-eb-common");
	}

	public static String getStoragetypeMseeage() {
		return ResManager.loadKDString("该维度成员组合中包含“标签”存储类型的成员。", "FormluaMessage_3", "epm-eb-common");
	}

	/**
	 * Used for the YTD change-type rule. Its partner for the current-period rule follows.
	 */
	public static String getYtdMseeage() {
		return ResManager.loadKDString("该维度成员组合中的情景成员控制只可对“本年累计”变动类型成员进行数据采集。",
				"FormluaMessage_4", "epm-eb-common");
	}

	public static String getCurrentperiodMseeage() {
		return ResManager.loadKDString("该维度成员组合中的情景成员控制只可对“本期”变动类型成员进行数据采集。",
				"FormluaMessage_5", "epm-eb-common");
	}
}
