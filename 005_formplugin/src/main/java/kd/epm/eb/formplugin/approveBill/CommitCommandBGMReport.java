package kd.epm.eb.formplugin.approveBill;

import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;

public class CommitCommandBGMReport {

    public CommitCommandBGMReport() {
        // GAP: body to write
    }

    public CommitCommandBGMReport(String key) {
        // GAP: body to write
    }

    public void execute(ReportPreparationListPlugin reportPreparationListPlugin) {
        // GAP: body to write
    }
}
