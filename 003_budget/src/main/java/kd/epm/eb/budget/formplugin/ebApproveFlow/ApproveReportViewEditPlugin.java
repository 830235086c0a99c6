/*
 * Defines a plugin that inherits all its behaviour from AbstractMultiReportPlugin unchanged.
 */
package kd.epm.eb.budget.formplugin.ebApproveFlow;

import kd.epm.eb.budget.formplugin.report.AbstractMultiReportPlugin;

public class ApproveReportViewEditPlugin extends AbstractMultiReportPlugin {

}
