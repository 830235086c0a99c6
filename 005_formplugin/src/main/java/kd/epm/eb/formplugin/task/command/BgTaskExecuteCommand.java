package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class BgTaskExecuteCommand {
    public Object formPlugin;
    public IPageCache pageCache;
    public IFormView formView;

    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        // GAP: body to write
    }

    public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
        // GAP: body to write
    }

    public void afterExecute(IBgTaskExecutePlugin formPlugin) {
        // GAP: body to write
    }

    public void execute(Object bgTaskExecutePlugin) {
        // GAP: body to write
    }
}
