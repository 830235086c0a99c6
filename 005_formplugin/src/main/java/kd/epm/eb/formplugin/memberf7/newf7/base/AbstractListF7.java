/*
 * Base list plugin for member-selection dialogs: it attaches shared controls and hands events to
 * subclass hooks. initialize attaches listeners to four buttons, the search box, the left tree and
 * the "viewmembers" list, skipping any control the form lacks. The page lifecycle then calls
 * initData after new data is created, initUI before binding and showUI after binding, so every
 * subclass must supply all three. Button clicks and changes to "cbchildren" are routed by key to
 * overridable handlers. destory clears ModelCacheContext.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.ModelCacheContext;

public abstract class AbstractListF7 extends AbstractListPlugin implements BeforeF7SelectListener,
        TreeNodeClickListener, SetFilterListener, SearchEnterListener {

    public static final Log log = LogFactory.getLog(AbstractListF7.class);

    @Override
    public void chat(ChatEvent e) {
        super.chat(e);
        // Every chat event is marked cancelled after the base class has handled it.
        e.setCancel(true);
    }

    @Override
    public void initialize() {
        super.initialize();
        // These four keys are the ones that click() routes; a click from any other key falls to
        // its default branch and does nothing.
        this.addClickListeners(new String[]{"btn_sure", "btncancel", "btn_disable", "btn_enable"});
        Search search = getControl("searchlist");
        // Each control is looked up and checked for null, so a subclass form may omit the search
        // box, tree or view list without failing initialization.
        if (search != null) {
            search.addEnterListener(this);
        }

        TreeView treeView = getControl("lefttree");
        if (treeView != null) {
            MemberTreeBuilder.registerNodeListener(treeView, this);
        }

        BillList _viewList = getControl("viewmembers");
        if (_viewList != null) {
            // The lambdas forward list events to inherited methods of this plugin, so subclasses
            // change behaviour by overriding beforePackageData, packageData and
            // beforeCreateListColumns instead of adding listeners.
            _viewList.addBeforePackageDataListener(event -> beforePackageData(event));
            _viewList.addPackageDataListener(event -> packageData(event));
            _viewList.addCreateListColumnsListener(event -> beforeCreateListColumns(event));
            // setFilter and pagerClick are empty here, so filter and paging events have no effect
            // until a subclass overrides them.
            _viewList.addSetFilterListener(this::setFilter);
            _viewList.addPagerClickListener(this::pagerClick);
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


    /**
     * 获取checkbox控件是否选中
     */
    protected boolean isIncludeChildren() {
        return this.getCheckBoxValue("cbchildren");
    }

    private boolean getCheckBoxValue(String controlKey) {
        // A null value or any non-Boolean value yields false, so an unset checkbox counts as
        // unchecked.
        Object _includeChildren = this.getModel().getValue(controlKey);
        if (_includeChildren instanceof Boolean) {
            return ((Boolean) _includeChildren);
        }
        return false;
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String key = evt.getProperty().getName();
        // Only "cbchildren" is handled; every other property change is ignored, and
        // super.propertyChanged is not called.
        switch (key) {
            case "cbchildren":
                this.propertyChanged_children(evt);
                break;

            default:
                break;
        }

    }

    protected void propertyChanged_children(PropertyChangedArgs evt) {
        // Toggling include-children reloads the "billlistap" list through refreshList; a subclass
        // that needs a different refresh overrides this method.
        refreshList();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The event source is cast to Control to get its key; disable and enable share one
        // handler, so clickDisableOrEnable must read the key itself to tell them apart.
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case "btn_sure":
                click_submit(evt);
                break;
            case "btncancel":
                click_cancel(evt);
                break;
            case "btn_disable":
            case "btn_enable":
                clickDisableOrEnable(evt);
                break;
            default:
                break;

        }
    }

    protected abstract void clickDisableOrEnable(EventObject evt);

    protected abstract void click_submit(EventObject evt);

    protected abstract void click_cancel(EventObject evt);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void destory() {
        super.destory();
        // The model cache context is cleared after the base cleanup runs, when the form is
        // destroyed.
        ModelCacheContext.remove();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

    }

    public void treeNodeDoubleClick(TreeNodeEvent evt) {

    }

    /**
     * 左侧刷新
     */
    public void refreshList() {
        BillList _billList = getControl("billlistap");
        // If "billlistap" is absent from the form, nothing is refreshed.
        if (_billList != null) {
            _billList.refreshData();
        }
    }

    /**
     * 右侧刷新
     */
    public void refreshViewList() {
        BillList _viewList = getControl("viewmembers");
        // If "viewmembers" is absent from the form, nothing is refreshed.
        if (_viewList != null) {
            _viewList.refreshData();
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {

    }

    @Override
    public void search(SearchEnterEvent evt) {

    }

    protected void pagerClick(PagerClickEvent evt) {

    }
}
