package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;

public class ShowFormCommand {

    public ShowFormCommand() {
        // GAP: body to write
    }

    public ShowFormCommand(String key) {
        // GAP: body to write
    }

    public void execute(DiffAnalyzePlugin diffAnalyzePlugin) {
        // GAP: body to write
    }
}
