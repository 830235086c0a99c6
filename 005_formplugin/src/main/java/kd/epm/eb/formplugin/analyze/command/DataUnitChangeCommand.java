package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * Changes the unit the values are shown in. The button key "btn_unit" + n divides the values by
 * 10^n; n is kept in the page cache under "dataunit" and the rows already shown are loaded again.
 */
public class DataUnitChangeCommand extends DiffAnalyzeCommand {

    private static final String KEY_PREFIX = "btn_unit";

    private final String key;

    public DataUnitChangeCommand(String key) {
        this.key = key;
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        if (key == null || !key.startsWith(KEY_PREFIX)) {
            return;
        }
        String dataUnit = key.substring(KEY_PREFIX.length());
        formPlugin.setCache("dataunit", dataUnit);
        IDiffAnalyzeSpreadManager spreadManager = formPlugin.getSpreadManager();
        if (spreadManager == null || spreadManager.getEbook() == null) {
            return;
        }
        spreadManager.setDataUnit(dataUnit);
        formPlugin.cacheSpreadManager();

        DiffAnalyzeScheme scheme = formPlugin.refreshMetas(formPlugin.getSchemeConfig());
        if (!formPlugin.canRefreshCellData(scheme)) {
            return;
        }
        // Every row has to be read again with the new unit, starting with the area in view.
        RefreshCellDataCommand refreshCommand = new RefreshCellDataCommand(formPlugin);
        OlapQuerySync.ViewArea viewArea = refreshCommand.getLastViewArea();
        if (viewArea == null) {
            viewArea = OlapQuerySync.ViewArea.ofFirstScreenView();
        }
        refreshCommand.removeRefreshRows();
        new RefreshCellDataCommand(viewArea.getStartrow(), viewArea.getEndrow(), scheme, spreadManager).execute(formPlugin);
    }
}
