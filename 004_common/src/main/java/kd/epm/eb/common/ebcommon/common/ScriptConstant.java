/*
 * Rule scripts for checking report models. Each script is a series of agg calls on account and
 * audit-trail members, written as Dimension.Member in single quotes.
 */
package kd.epm.eb.common.ebcommon.common;

public class ScriptConstant {
	
	/**
	 * 报表模型规则校验参数
	 */
	public static final String BS_RULE_SCRIPT = "agg('Account.R1003');\nagg('Account.R1038');\nagg('AuditTrail.ATTotal');\n";
	/**
	 * Each agg call ends in a newline, so the scripts can be joined end to end and still keep one
	 * call per line.
	 */
	public static final String PL_RULE_SCRIPT = "agg('Account.R2002');\nagg('Account.R2032');\nagg('AuditTrail.ATTotal');\n";
	/**
	 * The cash-flow script has three account calls, against two in the balance-sheet and
	 * profit-and-loss scripts.
	 */
	public static final String CF_RULE_SCRIPT = "agg('Account.R3003');\nagg('Account.R3044');\nagg('Account.R3066');\nagg('AuditTrail.ATTotal');\n";

	/**
	 * The _RPT variants hold one account call and leave out the AuditTrail.ATTotal line.
	 */
	public static final String BS_RULE_SCRIPT_RPT = "agg('Account.R1999');\n";
	public static final String PL_RULE_SCRIPT_RPT = "agg('Account.R2999');\n";
	public static final String CF_RULE_SCRIPT_RPT = "agg('Account.R3999');\n";

	public static final String BS_FORMULA_EXECUTE_RULE_SCRIPT = "";
	public static final String BS_FORMULA_UNEXECUTE_RULE_SCRIPT = "";
	public static final String CF_FORMULA_RULE_SCRIPT = "";
	public static final String PL_FORMULA_EXECUTE_RULE_SCRIPT = "";
	public static final String PL_FORMULA_UNEXECUTE_RULE_SCRIPT = "";


}
