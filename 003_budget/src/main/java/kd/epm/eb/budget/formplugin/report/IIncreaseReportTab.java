/*
 * Single-method callback, so a lambda taking an AbstractReportPostman can implement it.
 */
package kd.epm.eb.budget.formplugin.report;

import kd.epm.eb.budget.formplugin.report.postman.AbstractReportPostman;

@FunctionalInterface
public interface IIncreaseReportTab {
    void increaseReportTab(AbstractReportPostman postman);
}
