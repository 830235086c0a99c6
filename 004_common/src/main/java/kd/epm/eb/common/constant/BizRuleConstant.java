/*
 * Names the business rule set table and its formula member account table.
 */
package kd.epm.eb.common.constant;

public class BizRuleConstant {

    //主表：业务规则集表
    public static final String main_table = "t_eb_bizruleset";
    //子表分录：表-业务规则公式成员账户
    public static final String sub_memb_table = "t_eb_bizruleformulaacc";
}
