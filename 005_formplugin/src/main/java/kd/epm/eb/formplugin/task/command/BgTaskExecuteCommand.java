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

    /**
     * Also callable on its own (before getRptTemps, for example): it binds the command to the plugin.
     */
    public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
        bind(formPlugin);
    }

    public void afterExecute(IBgTaskExecutePlugin formPlugin) {
    }

    protected void bind(IBgTaskExecutePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = this.formView.getPageCache();
    }

    public void execute(IBgTaskExecutePlugin formPlugin) {
        bind(formPlugin);
        beforeExecute(formPlugin);
        doExecute(formPlugin);
        afterExecute(formPlugin);
    }
}
