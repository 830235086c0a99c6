package kd.epm.eb.formplugin.task.command;

public class ShowInfoCommand {

    public ShowInfoCommand() {
        // GAP: body to write
    }

    public ShowInfoCommand(String value) {
        // GAP: body to write
    }

    public void execute(IBgTaskExecutePlugin bgTaskExecutePlugin) {
        // GAP: body to write
    }
}
