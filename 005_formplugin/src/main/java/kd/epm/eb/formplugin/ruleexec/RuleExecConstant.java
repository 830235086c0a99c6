/*
 * Shared string keys for the rule execution pages: control, toolbar and button keys, plus
 * custom-control action names.
 */
package kd.epm.eb.formplugin.ruleexec;

public interface RuleExecConstant
{
	String eb_rule_graph	  ="eb_rule_graph";
	String updateInfoHtmlString     ="updateInfoHtmlString";
	String customcontrolap			="customcontrolap";
	String toolbarap				="toolbarap";
	String btn_exit			="btn_exit";
	String reset			="reset";
	String partial_updates	="partial_updates";
}
