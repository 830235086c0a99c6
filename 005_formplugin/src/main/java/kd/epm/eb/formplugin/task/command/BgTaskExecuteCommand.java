package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Base of the commands run from the task execution pages: execute keeps the plugin, its view and
 * page cache, then runs beforeExecute, doExecute and afterExecute in that order.
 */
public abstract class BgTaskExecuteCommand {
    protected IBgTaskExecutePlugin formPlugin;
    protected IPageCache pageCache;
    protected IFormView formView;

    public abstract void doExecute(IBgTaskExecutePlugin formPlugin);

    public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
    }

    public void afterExecute(IBgTaskExecutePlugin formPlugin) {
    }

    public void execute(IBgTaskExecutePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = this.formView.getPageCache();
        beforeExecute(formPlugin);
        doExecute(formPlugin);
        afterExecute(formPlugin);
    }
}
