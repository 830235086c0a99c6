/*
 * Switches the hiding of empty rows on or off. Any key other than "btn_hideemptyrows" means show.
 * The page cache and the two buttons are always updated. The spread itself changes only when a
 * spread manager with a loaded book exists. Afterwards the manager is cached with its new flag.
 */
package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.command.stylecontroller.DiffAnalyzeStyleController;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * Hides ("btn_hideemptyrows") or shows again ("btn_showemptyrows") the rows without values. The
 * choice is kept in the page cache under "isHideEmptyRows" and on the spread manager, so rows
 * loaded later follow it.
 */
public class HideShowEmptyRowsCommand extends DiffAnalyzeCommand {

    private final String key;

    public HideShowEmptyRowsCommand(String key) {
        this.key = key;
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        boolean hide = "btn_hideemptyrows".equals(key);
        formPlugin.setCache("isHideEmptyRows", String.valueOf(hide));
        // The two buttons toggle, so only the action that is not in effect stays visible.
        formView.setVisible(!hide, "btn_hideemptyrows");
        formView.setVisible(hide, "btn_showemptyrows");
        IDiffAnalyzeSpreadManager spreadManager = formPlugin.getSpreadManager();
        // Without a manager or book, only the cache and the buttons reflect the choice.
        if (spreadManager == null || spreadManager.getEbook() == null) {
            return;
        }
        spreadManager.setHideEmptyRows(hide);
        // A new container bound to the plugin's spread key carries the style changes to the
        // client.
        SpreadContainer spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
        if (hide) {
            DiffAnalyzeStyleController.hideEmptyRows(spreadManager, spreadContainer);
        } else {
            DiffAnalyzeStyleController.showEmptyRows(spreadManager, spreadContainer);
        }
    }

    @Override
    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
        super.afterExecute(formPlugin);
        formPlugin.cacheSpreadManager();
    }
}
