/*
 * Declares a public class in the rule batch package with no members.
 */
package kd.epm.eb.formplugin.rulebatch;

public class RuleBatchImportCheckFunction {
}
