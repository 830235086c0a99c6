package kd.epm.eb.formplugin.rulebatch;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;

public class RuleBatchRangeJsAction {

    public RuleBatchRangeJsAction() {
        // GAP: body to write
    }

    public RuleBatchRangeJsAction(RuleBatchPlugin ruleBatchPlugin, Object value) {
        // GAP: body to write
    }

    public RuleBatchRangeJsAction(RuleBatchPlugin ruleBatchPlugin, CustomEventArgs customEventArgs) {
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

    public void showRangeDimMembForm() {
        // GAP: body to write
    }
}
