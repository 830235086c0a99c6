package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

public class DrillColDimCommand {

    public DrillColDimCommand() {
        // GAP: body to write
    }

    public DrillColDimCommand(String dimNumber, String memNumber, int index, IDiffAnalyzeSpreadManager spreadManager) {
        // GAP: body to write
    }

    public Object setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
        return null;
    }
}
