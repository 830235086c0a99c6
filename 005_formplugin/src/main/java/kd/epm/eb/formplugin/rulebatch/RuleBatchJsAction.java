package kd.epm.eb.formplugin.rulebatch;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.budget.formplugin.template.TemplateCopyUpdatePlugin;

public class RuleBatchJsAction {
    public Object args;

    public RuleBatchJsAction() {
        // GAP: body to write
    }

    public RuleBatchJsAction(RuleBatchPlugin plugin, CustomEventArgs args) {
        // GAP: body to write
    }

    public IPageCache getPageCache() {
        // GAP: body to write
        return null;
    }

    public TemplateCopyUpdatePlugin getPlugin() {
        // GAP: body to write
        return null;
    }

    public IDataModel getModel() {
        // GAP: body to write
        return null;
    }

    public IFormView getView() {
        // GAP: body to write
        return null;
    }

    public Object getCustomControl() {
        // GAP: body to write
        return null;
    }
}
