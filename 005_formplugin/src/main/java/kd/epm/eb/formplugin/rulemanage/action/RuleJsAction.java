/*
 * Base class for actions that handle custom-control events on the rule edit page. Every accessor
 * goes through the stored plugin at call time, so subclasses always reach the view, model, page
 * cache and control that the plugin returns at that moment.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

/**
 * 规则编辑页面处理前端自定义控件事件的动作的基类：提供插件、视图、模型、页面缓存和触发动作的事件。
 */
public class RuleJsAction {

    /** 自定义控件事件，从关闭回调执行时为 null */
    public CustomEventArgs args;

    /**
     * Set once in the constructor; every getter below delegates through it.
     */
    private final RuleManagePlugin3 plugin;

    public RuleJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
        this.plugin = plugin;
        this.args = args;
    }

    public IPageCache getPageCache() {
        return this.plugin.getView().getPageCache();
    }

    public RuleManagePlugin3 getPlugin() {
        return this.plugin;
    }

    public IFormView getView() {
        return this.plugin.getView();
    }

    public IDataModel getModel() {
        return this.plugin.getView().getModel();
    }

    /** 编辑规则公式的自定义控件 */
    public CustomControl getCustomControl() {
        return this.plugin.getCustomControl();
    }
}
