/*
 * Declares an empty class with no fields or methods.
 */
package kd.epm.eb.budget.formplugin.report.recommand;

public class ReportRecommandUtils {
}
