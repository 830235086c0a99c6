/*
 * Defines field keys and localized captions for showing adjustment records, grouped as prefix,
 * approval plan, adjustment and rejection fields, plus groupings by value kind. Each *_KEYS list
 * pairs by index with its *_NAMES list, and BASE_FIELD_KEYS pairs by index with BASE_ENTITY_ID.
 * Each caption comes from MultiLangEnumBridge.loadKDString with a Chinese default and a resource
 * ID in epm-eb-common.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public class AdjustRecordConstant {

	public static final List<String> PRE_FILED_KEYS = Collections.singletonList("billno");
	/**
	 * Captions are loaded once, when the class initializes, so they hold the language in effect at
	 * that moment and are not reloaded later.
	 */
	public static final List<String> PRE_FILED_NAMES = Collections.singletonList(getBillNo());

	/**
	 * Arrays.asList gives fixed-size lists: add and remove throw, but set works, and since the
	 * fields are public a set changes the list shared by every caller.
	 */
	public static final List<String> APPROVE_PLAN_FILED_KEYS = Arrays.asList("approveclassify", "approve_adjustentity");
	public static final List<String> APPROVE_PLAN_FILED_NAMES = Arrays.asList(getApproveClassify(),
			getApproveAdjustEntity());

	public static final List<String> ADJUST_FIX_FIELD_KEYS = Arrays.asList("approver", "adminorg", "approvedate", "btn_showreject");
	/**
	 * Same order as ADJUST_FIX_FIELD_KEYS; for example index 3, btn_showreject, pairs with the
	 * reject-record caption.
	 */
	public static final List<String> ADJUST_FIX_FIELD_NAMES = Arrays.asList(getApprover(), getAdminOrg(), getApproveDate(), getShowReject());

	public static final List<String> REJECT_FIX_FIELD_KEYS = Arrays.asList("rejector", "rejectdate", "rejectbillno", "adjuster", "adjustdate");
	/**
	 * Five captions in the order of REJECT_FIX_FIELD_KEYS, from rejector through adjustdate.
	 */
	public static final List<String> REJECT_FIX_FIELD_NAMES = Arrays.asList(getRejector(), getRejectDate(),
			getRejectBillNo(), getAdjuster(),getAdjustDate());
	
	/**
	 * Reference fields and the entity each one points to, by index: approver, rejector and
	 * adjuster point to bos_user, adminorg to bos_adminorg, and rejectbillno to eb_bgapplybill.
	 */
	public static final List<String> BASE_FIELD_KEYS = Arrays.asList("approver", "adminorg", "rejector", "rejectbillno", "adjuster");
    public static final List<String> BASE_ENTITY_ID = Arrays.asList("bos_user", "bos_adminorg", "bos_user", "eb_bgapplybill", "bos_user");
	/**
	 * Groups keys by value kind as dates, text and numbers, and also covers keys that appear in
	 * none of the caption lists above.
	 */
	public static final List<String> DATE_FIELD_KEYS = Arrays.asList("approvedate", "rejectdate","adjustdate");
	public static final List<String> TEXT_FIELD_KEYS = Arrays.asList("btn_showreject", "suggestion_rej",
			"approveclassify", "approve_adjustentity", "billno");
	public static final List<String> NUMBER_FIELD_KEYS = Arrays.asList("adjust_rej", "adjust_adjust");

	/**
	 * Each getter builds a new bridge on every call; being private, they run only from this
	 * class's static initializers.
	 */
	private static String getApproveClassify() {
		return new MultiLangEnumBridge("审批分类", "AdjustRecordConstant_0", "epm-eb-common").loadKDString();
	}

	private static String getApproveAdjustEntity() {
		return new MultiLangEnumBridge("审批调整组织", "AdjustRecordConstant_1", "epm-eb-common").loadKDString();
	}

	private static String getApprover() {
		return new MultiLangEnumBridge("审批人", "AdjustRecordConstant_2", "epm-eb-common").loadKDString();
	}

	private static String getAdminOrg() {
		return new MultiLangEnumBridge("审批人主职部门", "AdjustRecordConstant_3", "epm-eb-common").loadKDString();
	}

	private static String getApproveDate() {
		return new MultiLangEnumBridge("审批时间", "AdjustRecordConstant_4", "epm-eb-common").loadKDString();
	}

	private static String getShowReject() {
		return new MultiLangEnumBridge("驳回调整记录", "AdjustRecordConstant_5", "epm-eb-common").loadKDString();
	}

	private static String getAdjustRej() {
		return new MultiLangEnumBridge("审定数（驳回）", "AdjustRecordConstant_6", "epm-eb-common").loadKDString();
	}

	private static String getSuggestionRej() {
		return new MultiLangEnumBridge("审批意见（驳回）", "AdjustRecordConstant_7", "epm-eb-common").loadKDString();
	}

	private static String getRejector() {
		return new MultiLangEnumBridge("驳回人", "AdjustRecordConstant_8", "epm-eb-common").loadKDString();
	}

	private static String getRejectDate() {
		return new MultiLangEnumBridge("驳回时间", "AdjustRecordConstant_9", "epm-eb-common").loadKDString();
	}

	private static String getRejectBillNo() {
		return new MultiLangEnumBridge("驳回调整单号", "AdjustRecordConstant_10", "epm-eb-common").loadKDString();
	}

	private static String getAdjustAdjust() {
		return new MultiLangEnumBridge("审定数（调整）", "AdjustRecordConstant_11", "epm-eb-common").loadKDString();
	}

	private static String getAdjuster() {
		return new MultiLangEnumBridge("调整人", "AdjustRecordConstant_12", "epm-eb-common").loadKDString();
	}
	private static String getAdjustDate() {
		return new MultiLangEnumBridge("调整时间", "AdjustRecordConstant_13", "epm-eb-common").loadKDString();
	}
	
	private static String getBillNo() {
		return new MultiLangEnumBridge("单据编号", "AdjustRecordConstant_14", "epm-eb-common").loadKDString();
	}
}
