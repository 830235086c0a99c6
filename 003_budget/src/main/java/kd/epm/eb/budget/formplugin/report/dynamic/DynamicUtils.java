/*
 * Treats a report as dynamic when any position info in its area manager has at least one base
 * point.
 */
package kd.epm.eb.budget.formplugin.report.dynamic;

import kd.epm.eb.ebSpread.domain.view.SpreadManager;

public class DynamicUtils {

    public static boolean isDynamicReport(SpreadManager report) {
        return report.getAreaManager()
                .getPostionInfoSet().stream().anyMatch((pos) -> {
                    return !pos.getBasePoints().isEmpty();
                });
    }
}
