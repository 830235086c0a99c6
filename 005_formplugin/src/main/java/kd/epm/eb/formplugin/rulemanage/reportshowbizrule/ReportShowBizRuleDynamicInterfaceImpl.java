/*
 * Declares an empty class with no fields, constructors or methods of its own.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

public class ReportShowBizRuleDynamicInterfaceImpl {
}
