package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;

public class DataUnitChangeCommand {

    public DataUnitChangeCommand() {
        // GAP: body to write
    }

    public DataUnitChangeCommand(String key) {
        // GAP: body to write
    }

    public void execute(DiffAnalyzePlugin diffAnalyzePlugin) {
        // GAP: body to write
    }
}
