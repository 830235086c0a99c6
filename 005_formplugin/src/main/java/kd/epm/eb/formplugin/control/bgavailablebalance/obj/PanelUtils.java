/*
 * Supplies the localized titles, captions and explanatory remarks for a budget available-balance
 * panel. Each static method passes its Chinese text and a key from the epm-eb-formplugin resource
 * group to ResManager.loadKDString. The class holds no state, so the methods may be called in any
 * order, and every call does a fresh lookup.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import kd.bos.dataentity.resource.ResManager;

public class PanelUtils {
	
	/**
	 * The titles from here through getTitleAc read budget account, auxiliary dimension, period,
	 * budget amount, flexibility coefficient, occupied amount, executed amount, in-transit
	 * reduction and actual initialization.
	 */
	public static String getTitleAccount() {
		return ResManager.loadKDString("预算科目", "PanelUtils_1", "epm-eb-formplugin");
	}
	
	public static String getTitleUserdef() {
		return ResManager.loadKDString("辅助维度", "PanelUtils_2", "epm-eb-formplugin");
	}
	
	public static String getTitlePeriod() {
		return ResManager.loadKDString("期间", "PanelUtils_3", "epm-eb-formplugin");
	}
	
	public static String getTitleBudget() {
		return ResManager.loadKDString("预算数", "PanelUtils_4", "epm-eb-formplugin");
	}
	
	public static String getTitleCoef() {
		return ResManager.loadKDString("柔性系数", "PanelUtils_5", "epm-eb-formplugin");
	}
	
	public static String getTitleOcc() {
		return ResManager.loadKDString("占用数", "PanelUtils_6", "epm-eb-formplugin");
	}
	
	public static String getTitleExe() {
		return ResManager.loadKDString("执行数", "PanelUtils_7", "epm-eb-formplugin");
	}
	
	public static String getTitleBo() {
		return ResManager.loadKDString("在途调减数", "PanelUtils_8", "epm-eb-formplugin");
	}
	
	public static String getTitleAc() {
		return ResManager.loadKDString("实际数初始化", "PanelUtils_9", "epm-eb-formplugin");
	}
	
	/**
	 * The two balance captions read current-period balance and balance.
	 */
	public static String getTxtCurrentBudget() {
		return ResManager.loadKDString("本期余额", "PanelUtils_10", "epm-eb-formplugin");
	}
	
	public static String getTxtBudget() {
		return ResManager.loadKDString("余额", "PanelUtils_11", "epm-eb-formplugin");
	}
	
	/**
	 * Full-width brackets are looked up like the other texts rather than written as literals.
	 */
	public static String getTxtLeftBracket() {
		return ResManager.loadKDString("（", "PanelUtils_12", "epm-eb-formplugin");
	}
	
	public static String getTxtRightBracket() {
		return ResManager.loadKDString("）", "PanelUtils_13", "epm-eb-formplugin");
	}
	
	/**
	 * These remarks cover cumulative-by-month control within a year. The More text applies when
	 * actuals exist in months after the deduction month: the balance is the minimum of this
	 * month's balance and each such later month's balance. The Less text applies when there are
	 * none: cumulative budget times coefficient, minus cumulative actuals.
	 */
	public static String getRemarkAddmonthMore() {
		return ResManager.loadKDString("当前年度内预算扣减期间以后月期间有发生实际数，按月累计（年度）可用余额是当前年度开始计算的本月余额和大于本月的已发生实际数期间的每月余额取最小值。", "PanelUtils_14", "epm-eb-formplugin");
	}
	
	public static String getRemarkAddmonthLess() {
		return ResManager.loadKDString("当前年度内预算扣减期间以后月期间没有发生实际数，按月累计（年度）可用余额是当前年度截止到本月的累计预算数*柔性系数-截止到本月的实际数。", "PanelUtils_15", "epm-eb-formplugin");
	}
	
	/**
	 * These are the same two remarks for a quarter and a half-year, counted from the start of the
	 * current quarter or half-year.
	 */
	public static String getRemarkAddMonthByQuarterMore() {
		return ResManager.loadKDString("当前季度内预算扣减期间以后月期间有发生实际数，按月累计（季度）可用余额是当前季度开始计算的本月余额和大于本月的已发生实际数期间的每月余额取最小值。", "PanelUtils_27", "epm-eb-formplugin");
	}
	
	public static String getRemarkAddMonthByQuarterLess() {
		return ResManager.loadKDString("当前季度内预算扣减期间以后月期间没有发生实际数，按月累计（季度）可用余额是当前季度开始截止到本月的累计预算数*柔性系数-截止到本月的实际数。", "PanelUtils_28", "epm-eb-formplugin");
	}
	
	public static String getRemarkAddMonthByHalfYearMore() {
		return ResManager.loadKDString("当前半年内预算扣减期间以后月期间有发生实际数，按月累计（半年）可用余额是当前半年开始计算的本月余额和大于本月的已发生实际数期间的每月余额取最小值。", "PanelUtils_29", "epm-eb-formplugin");
	}
	
	public static String getRemarkAddMonthByHalfYearLess() {
		return ResManager.loadKDString("当前半年内预算扣减期间以后月期间没有发生实际数，按月累计（半年）可用余额是当前半年开始截止到本月的累计预算数*柔性系数-截止到本月的实际数。", "PanelUtils_30", "epm-eb-formplugin");
	}

	/**
	 * For each single period, available balance is budget times flexibility coefficient, minus
	 * actuals, minus in-transit reductions. For example, 100 × 1.1 − 60 − 10 gives 40.
	 */
	public static String getRemarkMonth() {
		return ResManager.loadKDString("按月控制可用余额是本月的预算数*柔性系数-本月的实际数-本月的在途调减数。", "PanelUtils_16", "epm-eb-formplugin");
	}
	
	public static String getRemarkYear() {
		return ResManager.loadKDString("年度总量可用余额是年度的预算数*柔性系数-年度的实际数-年度的在途调减数。", "PanelUtils_17", "epm-eb-formplugin");
	}
	
	public static String getRemarkQuarter() {
		return ResManager.loadKDString("按季控制可用余额是本季度的预算数*柔性系数-本季度的实际数-本季度的在途调减数。", "PanelUtils_18", "epm-eb-formplugin");
	}
	
	public static String getRemarkHalfyear() {
		return ResManager.loadKDString("按半年控制可用余额是本半年的预算数*柔性系数-本半年的实际数-本半年的在途调减数。", "PanelUtils_19", "epm-eb-formplugin");
	}
	
	/**
	 * Unlike the monthly remarks, the quarterly More case also counts quarters with in-transit
	 * reductions, and the Less case also subtracts cumulative in-transit reductions.
	 */
	public static String getRemarkAddQuarterMore() {
		return ResManager.loadKDString("预算扣减期间以后季期间有发生实际数，按季累计可用余额是本季余额和大于本季的已发生实际数或在途调减数期间的每季余额取最小值。", "PanelUtils_21", "epm-eb-formplugin");
	}
	
	public static String getRemarkAddQuarterLess() {
		return ResManager.loadKDString("预算扣减期间以后季期间没有发生实际数，按季累计可用余额是截止到本季的累计预算数*柔性系数-截止到本季的实际数-截止到本季的在途调减数。", "PanelUtils_22", "epm-eb-formplugin");
	}
	
	/**
	 * This caption reads total.
	 */
	public static String getTxtStatistics() {
		return ResManager.loadKDString("合计", "PanelUtils_20", "epm-eb-formplugin");
	}
	
	/**
	 * These captions read calculation data and calculation process.
	 */
	public static String getCaptionCalData() {
		return ResManager.loadKDString("计算数据", "PanelUtils_23", "epm-eb-formplugin");
	}
	
	public static String getCaptionCalProcess() {
		return ResManager.loadKDString("计算过程", "PanelUtils_24", "epm-eb-formplugin");
	}
}
