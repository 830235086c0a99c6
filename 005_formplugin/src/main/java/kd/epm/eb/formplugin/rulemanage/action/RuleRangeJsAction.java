package kd.epm.eb.formplugin.rulemanage.action;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

public class RuleRangeJsAction {

    public RuleRangeJsAction() {
        // GAP: body to write
    }

    public RuleRangeJsAction(RuleManagePlugin3 ruleManagePlugin3, Object value) {
        // GAP: body to write
    }

    public RuleRangeJsAction(RuleManagePlugin3 ruleManagePlugin3, CustomEventArgs customEventArgs) {
        // GAP: body to write
    }

    public void rangeDimForRuleRow(ListSelectedRowCollection listSelectedRowCollection) {
        // GAP: body to write
    }

    public void backRangeDimMember(ClosedCallBackEvent closedCallBackEvent) {
        // GAP: body to write
    }

    public void showDimForRuleRow() {
        // GAP: body to write
    }

    public void deleteRuleRangMember() {
        // GAP: body to write
    }

    public void deleteRuleRangPojo() {
        // GAP: body to write
    }

    public void deleteRemoveRuleRangMember() {
        // GAP: body to write
    }

    public void deleteRemoveRuleRangMemberPojoList() {
        // GAP: body to write
    }

    public void showRangeDimMembForm() {
        // GAP: body to write
    }
}
