package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Base of the commands run from the report preparation (by scheme) page: execute keeps the
 * plugin's view and page cache, then runs doExecute.
 */
public abstract class ReportBySchemeCommand {
    protected IPageCache pageCache;
    protected IFormView formView;

    public abstract void doExecute(IReportBySchemePlugin formPlugin);

    public void execute(IReportBySchemePlugin formPlugin) {
        this.formView = formPlugin.getView();
        this.pageCache = this.formView.getPageCache();
        doExecute(formPlugin);
    }
}
