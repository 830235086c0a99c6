package kd.epm.eb.formplugin.rulemanage.action;

import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

public class RuleButtonJsAction {

    public RuleButtonJsAction() {
        // GAP: body to write
    }

    public RuleButtonJsAction(RuleManagePlugin3 ruleManagePlugin3, CustomEventArgs customEventArgs) {
        // GAP: body to write
    }

    public void newRule() {
        // GAP: body to write
    }

    public void delRule() {
        // GAP: body to write
    }

    public void copyRule() {
        // GAP: body to write
    }
}
