/*
 * String keys for handling the report data unit: where account attributes sit (row or column
 * versus page or view), the data unit and its row or column position, and a flag for members that
 * are not currency accounts. Each value equals its constant name.
 */
package kd.epm.eb.common.ebcommon.common;

public class ReportDataUnitConstant {
	/**
	 * 账户属性常量
	 */
	public static final String situationOfAccount = "situationOfAccount";//报表页操作科目属性情况
	/**
	 * 账户属性常量
	 */
	public static final String onPageOrViewFalse = "onPageOrViewFalse";//在行(列)维度上、不在页、不在视图维度上
	/**
	 * 账户属性常量
	 */
	public static final String onPageOrViewTrue = "onPageOrViewTrue";//在页或在视图维度上
	/**
	 * 账户属性常量
	 */
	public static final String onRowOrCol = "onRowOrCol";//在行维度或列维度上
	/**
	 * 报表数据单位
	 */
	public static final String dataunit = "dataunit";
	/**
	 * 定义数据单位在行上还是在列上
	 */
	public static final String positionOfUnit = "positionOfUnit";
	/**
	 * 成员属性常量
	 */
	public static final String notTypeCurrencyAccount = "notTypeCurrencyAccount";//不是币种科目

}
