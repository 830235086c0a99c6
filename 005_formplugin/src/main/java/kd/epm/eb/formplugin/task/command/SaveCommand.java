package kd.epm.eb.formplugin.task.command;

import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;

public class SaveCommand {

    public void execute(BgTaskExecutePlugin bgTaskExecutePlugin) {
        // GAP: body to write
    }
}
