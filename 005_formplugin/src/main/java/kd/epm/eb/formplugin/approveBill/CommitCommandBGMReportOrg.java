package kd.epm.eb.formplugin.approveBill;

import java.util.Collection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.approveBill.Entity;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;

public class CommitCommandBGMReportOrg {

    public CommitCommandBGMReportOrg() {
        // GAP: body to write
    }

    public CommitCommandBGMReportOrg(String value) {
        // GAP: body to write
    }

    public void execute(ReportPreparationListPlugin reportPreparationListPlugin) {
        // GAP: body to write
    }

    public void beforeExecute(ReportPreparationListPlugin reportPreparationListPlugin) {
        // GAP: body to write
    }

    public Collection<Entity.ApproveBillRptTemp> getRptTemps(String key, IFormView view, ReportPreparationListPlugin reportPreparationListPlugin, IPageCache pageCache) {
        // GAP: body to write
        return null;
    }
}
