package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public abstract class AbstractSelectedF7 {

    public IModelCacheHelper getModelCache(Long modelId, boolean reBuilder) {
        // GAP: body to write
        return null;
    }

    public void initialize() {
        // GAP: body to write
    }

    protected void initData() {
        // GAP: body to write
    }

    public void listRowClick(ListRowClickEvent evt) {
        // GAP: body to write
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        // GAP: body to write
    }

    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
        // GAP: body to write
    }

    public void ListRowClearAllEvent(EventObject event) {
        // GAP: body to write
    }

    public void selectRowsChange(SelectRowsEvent evt) {
        // GAP: body to write
    }

    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        // GAP: body to write
    }

    public MemberF7Parameter getF7FromCache(Object pageCache) {
        // GAP: body to write
        return null;
    }

    public IPageCache getPageCache() {
        // GAP: body to write
        return null;
    }

    public MemberF7Parameter loadF7Parameter(Object view, Object pageCache) {
        // GAP: body to write
        return null;
    }

    public Object getView() {
        // GAP: body to write
        return null;
    }

    public void returnSelectedData(Object view, MemberF7Parameter f7Param, Map selected, Map dataParams) {
        // GAP: body to write
    }

    public Map<String, List<String>> getSelectRows(Object listSelectedRowCollection) {
        // GAP: body to write
        return null;
    }

    public Object getModel() {
        // GAP: body to write
        return null;
    }

    public BillList getControl(String key) {
        // GAP: body to write
        return null;
    }
}
