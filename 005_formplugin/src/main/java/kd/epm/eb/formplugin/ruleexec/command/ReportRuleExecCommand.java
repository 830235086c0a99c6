/*
 * Declares an empty class with no fields or methods, so it holds no state and does nothing.
 */
package kd.epm.eb.formplugin.ruleexec.command;

public class ReportRuleExecCommand {
}
