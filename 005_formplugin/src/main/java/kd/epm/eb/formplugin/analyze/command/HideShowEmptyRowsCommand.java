package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;

public class HideShowEmptyRowsCommand {

    public HideShowEmptyRowsCommand() {
        // GAP: body to write
    }

    public HideShowEmptyRowsCommand(String key) {
        // GAP: body to write
    }

    public void execute(DiffAnalyzePlugin diffAnalyzePlugin) {
        // GAP: body to write
    }
}
