/*
 * Holds the string keys naming the simple and the range member-set selection functions.
 */
package kd.epm.eb.common.rule;

public class RuleConstant {

	//自定义 简单选择串函数
	public final static String SimpleMemberSetFun = "SimpleMemberSetFun";

	/**
	 * 范围选择串 功能函数
	 */
	public final static String RangeMemberSetFun = "RangeMemberSetFun";
}
