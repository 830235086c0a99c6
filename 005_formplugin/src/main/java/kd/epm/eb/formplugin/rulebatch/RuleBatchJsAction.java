package kd.epm.eb.formplugin.rulebatch;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;

/**
 * Base of the actions the rule batch page runs for events of its custom control: it gives them the
 * plugin, its view, model and page cache, and the event that started them.
 */
public class RuleBatchJsAction {

    /** The custom control event, null when the action is run from a close callback. */
    public CustomEventArgs args;

    private final RuleBatchPlugin plugin;

    public RuleBatchJsAction(RuleBatchPlugin plugin, CustomEventArgs args) {
        this.plugin = plugin;
        this.args = args;
    }

    public IPageCache getPageCache() {
        return this.plugin.getView().getPageCache();
    }

    public RuleBatchPlugin getPlugin() {
        return this.plugin;
    }

    public IDataModel getModel() {
        return this.plugin.getView().getModel();
    }

    public IFormView getView() {
        return this.plugin.getView();
    }

    /** The rule text control the formulas are edited in. */
    public CustomControl getCustomControl() {
        return this.plugin.getCustomControl();
    }
}
