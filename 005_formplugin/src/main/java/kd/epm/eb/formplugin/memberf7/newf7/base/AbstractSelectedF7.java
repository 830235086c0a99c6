package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Base of the member pickers that show the chosen members in a list beside the candidates: the
 * member list ("billlistap", or "viewmembers" in a view), the variable grid ("entryentity") and
 * the list of chosen items ("rightselect"). It wires their events to the hooks below; the picker
 * fills the chosen list in initData once the page is created.
 */
public abstract class AbstractSelectedF7 extends AbstractFormPlugin
        implements ListRowClickListener, SelectRowsEventListener, F7SelectedListRemoveListener {

    public IModelCacheHelper getModelCache(Long modelId, boolean reBuilder) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList memberList = this.getControl("billlistap");
        if (memberList != null) {
            memberList.addListRowClickListener(this);
        }
        BillList viewList = this.getControl("viewmembers");
        if (viewList != null) {
            viewList.addListRowClickListener(this);
        }
        EntryGrid varGrid = this.getControl("entryentity");
        if (varGrid != null) {
            varGrid.addSelectRowsListener(this);
        }
        F7SelectedList selectedList = this.getControl("rightselect");
        if (selectedList != null) {
            selectedList.addF7SelectedListRemoveListener(this);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initData();
    }

    /**
     * Shows the members chosen before the picker was opened.
     */
    protected void initData() {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    /** All rows of the member list were selected. */
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
    }

    /** The selection of the member list was cleared. */
    public void ListRowClearAllEvent(EventObject event) {
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
    }
}
