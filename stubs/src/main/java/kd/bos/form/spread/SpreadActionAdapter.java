/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class SpreadActionAdapter implements ISpreadAction {
    protected AbstractFormPlugin plugin;

    public SpreadActionAdapter() {
    }

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public void updateCellValue(SpreadEvent event) {
    }

    public void askExecute(SpreadEvent event) {
    }

    public void adjustExcuteInfo(Object invokeParams) {
    }

    public void showFormulaPanel(SpreadEvent event) {
    }

    public void f7Click(SpreadEvent event) {
    }

    public void cellIsLocked(SpreadEvent event) {
    }

    public void getLookupData(SpreadEvent event) {
    }

    public void setItemByIdFromClient(SpreadEvent event) {
    }
}
