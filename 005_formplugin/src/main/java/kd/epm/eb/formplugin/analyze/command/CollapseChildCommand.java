package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

public class CollapseChildCommand {

    public CollapseChildCommand() {
        // GAP: body to write
    }

    public CollapseChildCommand(int startRow, IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer) {
        // GAP: body to write
    }

    public void execute(DiffAnalyzePlugin diffAnalyzePlugin) {
        // GAP: body to write
    }
}
