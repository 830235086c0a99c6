package kd.epm.eb.formplugin.reportscheme.command;

import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;

public class ReportBySchemeCommand {
    public Object pageCache;
    public Object formView;

    public void doExecute(IReportBySchemePlugin formPlugin) {
        // GAP: body to write
    }

    public void execute(ReportPreparationListPlugin reportPreparationListPlugin) {
        // GAP: body to write
    }
}
