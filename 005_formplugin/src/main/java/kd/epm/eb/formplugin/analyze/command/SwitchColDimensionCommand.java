package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

public class SwitchColDimensionCommand {

    public SwitchColDimensionCommand() {
        // GAP: body to write
    }

    public SwitchColDimensionCommand(String dimNumber, String value, int index, IDiffAnalyzeSpreadManager spreadManager) {
        // GAP: body to write
    }

    public void execute(DiffAnalyzePlugin diffAnalyzePlugin) {
        // GAP: body to write
    }
}
