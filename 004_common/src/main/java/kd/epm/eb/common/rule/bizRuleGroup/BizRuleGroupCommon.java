/*
 * Collects, as shared string constants, the form identifiers for rule sets, rule groups, their
 * distribution entries, account replacement settings and distribution templates.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

/**
 * 流程规则组 数据源
 */
public class BizRuleGroupCommon {

	//新的数据源
	public final static String CON_FORMID_BIZRULESET = "eb_bizruleset";
	public final static String CON_FORMID_BIZRULEGROUP = "eb_bizrulegroup";
	public final static String CON_FORMID_BIZRULEGROUPDIS = "eb_bizrulegroupdis";	//底稿环节分发
	public final static String CON_FORMID_BIZRULEFORMULAACC = "eb_bizrulesetacc";	//规则配置科目替换维度

	//分发参数配置
	public final static String CON_FORMID_BIZRULETEMPLATEDIS = "eb_bizruletemplatedis";	//分发参数配置

	/**
	 * Form identifier of the model entity, kept beside the rule-group form ids.
	 */
	public final static String CON_FORMID_MODEL = "epm_model";
}
