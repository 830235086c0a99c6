package kd.epm.eb.formplugin.rulemanage.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.budget.formplugin.template.TemplateCopyUpdatePlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

public class RuleJsAction {
    public Object args;

    public RuleJsAction() {
        // GAP: body to write
    }

    public RuleJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
        // GAP: body to write
    }

    public Object getPageCache() {
        // GAP: body to write
        return null;
    }

    public TemplateCopyUpdatePlugin getPlugin() {
        // GAP: body to write
        return null;
    }

    public Object getView() {
        // GAP: body to write
        return null;
    }

    public IDataModel getModel() {
        // GAP: body to write
        return null;
    }

    public Object getCustomControl() {
        // GAP: body to write
        return null;
    }
}
