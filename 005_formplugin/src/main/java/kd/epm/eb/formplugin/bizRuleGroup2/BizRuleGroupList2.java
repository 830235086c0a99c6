package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.EventObject;
import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;

public class BizRuleGroupList2 {
    public Object formPlugin;
    public Object dataModel;

    public void initialize() {
        // GAP: body to write
    }

    public void itemClick(ItemClickEvent evt) {
        // GAP: body to write
    }

    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // GAP: body to write
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // GAP: body to write
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        // GAP: body to write
    }

    public void click(EventObject evt) {
        // GAP: body to write
    }

    public Object getModel() {
        // GAP: body to write
        return null;
    }

    public BillList getControl(String key) {
        // GAP: body to write
        return null;
    }

    public IPageCache getPageCache() {
        // GAP: body to write
        return null;
    }

    public void refreshBillList() {
        // GAP: body to write
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public Long getBizModelId() {
        // GAP: body to write
        return null;
    }

    public IFormView getView() {
        // GAP: body to write
        return null;
    }

    public void resetFilter() {
        // GAP: body to write
    }

    public void writeLog(String value, String value2) {
        // GAP: body to write
    }

    public void updateOld() {
        // GAP: body to write
    }

    public void showGraphLog() {
        // GAP: body to write
    }

    public void executeCase() {
        // GAP: body to write
    }

    public void executeCaseOld() {
        // GAP: body to write
    }

    public void showInstanLog() {
        // GAP: body to write
    }

    public void showVariableSetFrom() {
        // GAP: body to write
    }

    public void refreshAll() {
        // GAP: body to write
    }

    public Map<Long, String> getSelectRuleIdAndName(BillList list) {
        // GAP: body to write
        return null;
    }

    public void setBizModelCache(String bizModelId) {
        // GAP: body to write
    }

    public void updateBizModelLabels() {
        // GAP: body to write
    }

    public void clearTreeCache() {
        // GAP: body to write
    }

    public void showBizModelForm() {
        // GAP: body to write
    }

    public String getControlNameString(String key, String value) {
        // GAP: body to write
        return null;
    }
}
