/*
 * Base form plugin for member-range dialogs built around the "entryentity" entry grid, with the
 * same lifecycle hooks as AbstractListF7: initData after new data is created, initUI before
 * binding and showUI after binding. initialize registers eight button keys, the search box, and
 * the grid's row-click, hyperlink and data-bind listeners, each guarded so absent controls are
 * skipped. click maps each registered key to its own abstract handler, so subclasses must
 * implement all eight. destory clears ModelCacheContext.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.cache.ModelCacheContext;

public abstract class AbstractRangeF7 extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener, HyperLinkClickListener, EntryGridBindDataListener {

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{"btn_sure", "btncancel"});
        // Each key registered here has a case in click(); a key added here without a matching case
        // is silently ignored.
        this.addClickListeners(new String[]{"listup", "listdown", "btn_moveup", "btn_movedown", "btn_remove", "btn_clearselected"});
        Search search = getControl("searchlist");
        if (search != null) {
            search.addEnterListener(this);
        }

        EntryGrid entryGrid = getControl("entryentity");
        // If the grid is missing, no row, hyperlink or bind listener is attached.
        if (entryGrid != null) {
            // Row clicks and hyperlink clicks come back to this plugin, where entryRowClick,
            // entryRowDoubleClick and hyperLinkClick do nothing until a subclass overrides them.
            entryGrid.addRowClickListener(this);
            entryGrid.addHyperClickListener(this);
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initData();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initUI(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.showUI();
    }

    /**
     * 初始化界面，隐藏或者显示一些控件
     */
    protected abstract void initUI(EventObject e);

    /**
     * 准备数据跟界面交互
     */
    protected abstract void showUI();

    /**
     * 初始化界面跟数据
     */
    protected abstract void initData();


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The source is cast to Control, and its key alone picks the handler, with one handler per
        // key.
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case "listup":
                click_searchUp(evt);
                break;
            case "listdown":
                click_searchDown(evt);
                break;
            case "btn_moveup":
                click_moveUp(evt);
                break;
            case "btn_movedown":
                click_moveDown(evt);
                break;
            case "btn_remove":
                click_remove(evt);
                break;
            case "btn_clearselected":
                click_clearSelected(evt);
                break;
            case "btn_sure":
                click_submit(evt);
                break;
            case "btncancel":
                click_cancel(evt);
                break;
            default:
                break;

        }
    }

    protected abstract void click_searchUp(EventObject evt);

    protected abstract void click_searchDown(EventObject evt);

    protected abstract void click_moveUp(EventObject evt);

    protected abstract void click_moveDown(EventObject evt);

    protected abstract void click_remove(EventObject evt);

    protected abstract void click_clearSelected(EventObject evt);

    protected abstract void click_submit(EventObject evt);

    protected abstract void click_cancel(EventObject evt);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Unlike the list variant, property changes are not dispatched by key here; a subclass
        // must override this to react to a field change.
        super.propertyChanged(e);
    }

    @Override
    public void destory() {
        super.destory();
        // Clears the shared model cache context after the base cleanup when the form is destroyed.
        ModelCacheContext.remove();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

    }

    public void entryRowDoubleClick(RowClickEvent evt) {

    }

    public void hyperLinkClick(HyperLinkClickEvent event) {

    }

    @Override
    public void search(SearchEnterEvent evt) {

    }

}
