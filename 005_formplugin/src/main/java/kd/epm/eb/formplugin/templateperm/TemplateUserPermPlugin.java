/*
 * Lets an administrator grant budget templates and apply templates of one model to users or user
 * groups, optionally narrowed to entity members or custom properties, and take such grants back.
 * The template tree is built from catalog and template queries and kept in the page cache, along
 * with a flat map from node id to node JSON that search uses to expand ancestors. The user and
 * entity grids are filled from list and member F7 dialogs through closedCallBack. Most selection
 * changes lead to buildAllocatedRecords, which queries eb_templateuser_entity for the current
 * selection, resolves names and refills the allocated grid. handleAllocate adds rows whose
 * sign_key is not yet stored, and confirmCallBack deletes the chosen grid rows, both scoped to the
 * cached model id that the button and toolbar guards require.
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.templateperm.TemplatePermQueryUtil;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.TempUserPermConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.templateperm.ShowWayEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserVo;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateUserPermHelper;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Form plugin that listens to its own tree, grid, search, F7 and button events. All cross-request
 * state lives in the page cache under string keys: "model", "showWay", "treeCacheName",
 * "treeNodeMapCache", "hitNodes", "search_result", "selecttemplate_key" and "templatecacheids".
 * Instance fields other than the logger are not used.
 */
public class TemplateUserPermPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, AfterF7SelectListener,
        SearchEnterListener, RowClickEventListener, TreeNodeClickListener, TreeNodeCheckListener {

    private static final Log log = LogFactory.getLog(TemplateUserPermPlugin.class);


    /**
     * Wires this plugin to the template tree (click and check), to row clicks on the user and
     * entity grids, and to the model F7 (before and after select). It also wires the toolbar, the
     * nine buttons and the search box. Tree clicks, tree checks and row clicks all lead to
     * buildAllocatedRecords, so any change of selection refreshes the allocated grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TreeView treeView = this.getControl("tree_template");
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);

        EntryGrid entryGrid = this.getControl("entity_user");
        entryGrid.addRowClickListener(this);

        EntryGrid entryGrid1 = this.getControl("entity_entity");
        entryGrid1.addRowClickListener(this);

        this.addF7SelectListener(this, "model");
        this.addAfterF7SelectListener(this, "model");

        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_allocate_cancel", "btn_allocate",
                "btn_select_user", "btn_select_usergroup", "btn_remove_user",
                "btn_select_entity", "btn_remove_entity",
                "searchnext", "searchbefore");
        Search searchCtro = this.getControl("searchap");
        searchCtro.addEnterListener(this);
    }


    /**
     * Rebuilds the entity_allocate grid layout at runtime so that its column order follows the
     * current show way. The grid is defined as 20 rows per page, paged, with selection checkboxes
     * and locked for new, edit and view. handleShowWayPropertyChange calls this before reloading
     * the rows.
     */
    private void updateGridColumns() {
        List<BaseColumn> toShowCols = getToShowCols();

        EntryAp entryAp = getEntryAp(toShowCols);

        ExecuteAnalyseUtil.getInstance().updateGridColumns(entryAp, this.getView(), "entity_allocate");
    }

    private EntryAp getEntryAp(List<BaseColumn> toShowCols) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entity_allocate");
        entryAp.setPageRow(20);
        entryAp.setSplitPage(true);
        entryAp.setShowSelChexkbox(true);
        entryAp.setLock("new,edit,view");
        ApplyTemplateUtils.addFieldAps(entryAp, null, toShowCols, true, null);
        return entryAp;
    }

    /**
     * 选好的列由当前的展示方式决定
     * 但是被选的隐藏列必须包含在内，否则模型中显示不出来
     */
    private List<BaseColumn> getToShowCols() {


        // Reads the show way from the page cache; if it is missing or unknown this falls back to
        // TEMPLATE_SHOW.
        ShowWayEnum baseShowWayEnum = getShowWayEnum();

        List<BaseColumn> cols = new ArrayList<>(16);

        addShowWayRelateCols(cols, baseShowWayEnum);

        // The base show way's columns are added first, so they lead the grid. The other show ways'
        // columns follow in enum order, so every show-way column is always present and only the
        // order changes.
        for (ShowWayEnum showWayEnum : ShowWayEnum.values()) {
            if (showWayEnum != baseShowWayEnum) {
                addShowWayRelateCols(cols, showWayEnum);
            }
        }

        // Hidden columns use their keys as titles and are added with base visibility off. They
        // stay in the layout so the model can still hold their values, such as the allocated
        // record id.
        addCols(cols, TempUserPermConstant.HIDE_COLS, TempUserPermConstant.HIDE_COLS, false);

        return cols;
    }

    /**
     * Maps the cached "showWay" code to its enum. An empty cache entry or an unrecognised code
     * both give TEMPLATE_SHOW, so callers never receive null.
     */
    private ShowWayEnum getShowWayEnum() {
        String showWay = getCache("showWay", String.class);

        ShowWayEnum baseShowWayEnum;

        if (StringUtils.isEmpty(showWay)) {
            baseShowWayEnum = ShowWayEnum.TEMPLATE_SHOW;
        } else {
            baseShowWayEnum = ShowWayEnum.getShowWayEnumByCode(showWay);
            if (baseShowWayEnum == null) {
                baseShowWayEnum = ShowWayEnum.TEMPLATE_SHOW;
            }
        }
        return baseShowWayEnum;
    }


    /**
     * Picks the column key list and the matching title list for one show way and appends them as
     * visible columns. A show way outside the three cases leaves both lists null, and addCols then
     * adds nothing.
     */
    private void addShowWayRelateCols(List<BaseColumn> cols, ShowWayEnum showWay) {
        List<String> toAddCols = null;
        List<String> toAddCols_names = null;

        switch (showWay) {
            case TEMPLATE_SHOW:
                toAddCols = TempUserPermConstant.TEMPLATE_SHOW_COLS;
                toAddCols_names = TempUserPermConstant.TEMPLATE_SHOW_COLS_NAMES;
                break;
            case USER_SHOW:
                toAddCols = TempUserPermConstant.USER_SHOW_COLS;
                toAddCols_names = TempUserPermConstant.USER_SHOW_COLS_NAMES;
                break;
            case ENTITY_SHOW:
                toAddCols = TempUserPermConstant.ENTITY_SHOW_COLS;
                toAddCols_names = TempUserPermConstant.ENTITY_SHOW_COLS_NAMES;
                break;
            default:
                break;
        }
        addCols(cols, toAddCols, toAddCols_names, true);
    }

    /**
     * Appends one read-only, not-required text column per key, taking the title from the same
     * index of the names list. The names list must be at least as long as the keys list. Columns
     * are flagged to ignore the database, so they exist only on the form.
     */
    private void addCols(List<BaseColumn> cols, List<String> toAddCols, List<String> toAddCols_names, boolean enableView) {
        if (toAddCols == null) {
            return;
        }

        for (int i = 0; i < toAddCols.size(); i++) {
            String colNumber = toAddCols.get(i);
            String colName = toAddCols_names.get(i);
            TextColumn column = new TextColumn();
            column.setKey(colNumber);
            column.setTitle(colName);
            column.setType(ColumnEnum.Text);
            column.setFieldtype(FieldTypeEnum.TextField);
            column.setIsmustinput(false);
            column.setIgnoreDB(true);
            // enableView sets base visibility only; every column is disabled for editing whatever
            // this flag says.
            column.setBaseVisible(enableView);
            column.setEnable(false);
            cols.add(column);
        }
    }

    /**
     * Registers the after-select listener on each named BasedataEdit control. Keys whose control
     * is missing are skipped silently, and nothing is registered when the view is not yet
     * available.
     */
    private void addAfterF7SelectListener(AfterF7SelectListener listener, String... keys) {
        IFormView iFormView = this.getView();
        if (iFormView != null) {
            for (String key : keys) {
                BasedataEdit basedataEdit = (BasedataEdit) iFormView.getControl(key);
                if (basedataEdit != null) {
                    basedataEdit.addAfterF7SelectListener(listener);
                }
            }
        }
    }

    /**
     * Only the model field triggers work here: after the user picks a model, the tree and the
     * three grids are rebuilt for it.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String name = ((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey();
        if ("model".equals(name)) {
            handleModelPropertyChange();
        }
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    /**
     * A non-empty search text jumps to the first matching template node. Empty text only shows a
     * hint and leaves the previous search result in the cache.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        if (StringUtils.isNotEmpty(text)) {
            searchTemplate(text);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "TemplateUserPermPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * A row click on either the user grid or the entity grid changes the query filter, so the
     * allocated grid is recomputed.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        buildAllocatedRecords();
    }


    /**
     * Toolbar guard: every item except exit (matched case-insensitively) and query (exact match)
     * requires a model. Without one it aborts with a business exception before the click is
     * handled.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equalsIgnoreCase(itemKey, "btn_exit") ||
                StringUtils.equals(itemKey, "btn_query")) {
            return;
        }
        // getModelId may fill the cache from the user's saved selection or from the first
        // permitted model, so this check fails only when no model can be found at all.
        Long modelIdStr = this.getModelId();
        if (IDUtils.isEmptyLong(modelIdStr)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
        }

        super.beforeItemClick(evt);
    }

    /**
     * The query button opens the template permission report; other toolbar items are left to the
     * base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        if ("btn_query".equals(key)) {
            showTemplateQueryForm();
        }
    }

    /**
     * Opens the eb_usertemplatereport report in a new main tab, passing the current model id as a
     * custom parameter named "model", and writes an operation log entry for the query.
     */
    private void showTemplateQueryForm() {
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("model", this.getModelId());
        reportShowParameter.setCaption(ResManager.loadKDString("模板权限查询", "TemplateUserPermPlugin_21", "epm-eb-formplugin", new Object[0]));
        reportShowParameter.setCustomParams(paramMap);
        reportShowParameter.setFormId("eb_usertemplatereport");
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(reportShowParameter);

        writeLog(ResManager.loadKDString("查询", "TemplateUserPermPlugin_28", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("模板权限查询", "TemplateUserPermPlugin_21", "epm-eb-formplugin", new Object[0]));

    }

    /**
     * Checking or unchecking a template node changes the selected templates, so the allocated grid
     * is rebuilt.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        buildAllocatedRecords();
    }

    /**
     * Clicking a template node also changes the tree's selected nodes, which getSelectedTemplate
     * reads, so the allocated grid is rebuilt here too.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        buildAllocatedRecords();
    }

    /**
     * Button guard: every registered button, including search next and previous, needs a
     * resolvable model id, otherwise a business exception stops the click.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Long modelIdStr = this.getModelId();
        if (IDUtils.isEmptyLong(modelIdStr)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
        super.beforeClick(evt);
    }

    /**
     * Dispatches each button to its handler by control key. Only allocation is wrapped: any
     * exception it throws is turned into a business exception whose message is the exception text
     * from ThrowableHelper.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_allocate_cancel":
                handleAllocateCancel();
                break;
            case "btn_select_usergroup":
                handleSelectUserGroup();
                break;
            case "btn_select_user":
                handleSelectUser();
                break;
            case "btn_remove_user":
                handleRemoveUser();
                break;
            case "searchbefore":
                searchNext(-1);
                break;
            case "searchnext":
                searchNext(1);
                break;
            case "btn_select_entity":
                handleSelectEntity();
                break;
            case "btn_remove_entity":
                handleRemoveEntity();
                break;
            case "btn_allocate":
                try {
                    handleAllocate();
                } catch (Exception exception) {
                    throw new KDBizException(ThrowableHelper.toString(exception));
                }
                break;
            default:
                break;
        }
    }


    /**
     * Searches the cached template tree for nodes whose text matches, checks and focuses the first
     * hit, and expands every ancestor so that the hit is visible. The hit list and a serialized
     * SearchResult are stored in the page cache so that searchNext can step through the hits on
     * later requests.
     */
    private void searchTemplate(String text) {

        TreeView treeView = this.getControl("tree_template");

        // The search runs on the tree cached by initLeftTree, not on the control. With no model
        // loaded the cache is empty and the search does nothing, not even show a hint.
        TreeNode root = getCache("treeCacheName", TreeNode.class);
        if (root == null) {
            return;
        }

        List<TreeNode> hitNode = new ArrayList<>(16);
        // Collects up to 999 nodes whose text matches.
        root.getTreeNodeListByText(hitNode, text, 999);

        // The synthetic root built in getAllNode has an empty id; if it matches it is dropped so
        // that only real catalog or template nodes are stepped through. The loop stops at the
        // first node with an empty id, so at most one node is removed.
        TreeNode exceptNode = null;
        for (TreeNode treeNode : hitNode) {
            String id = treeNode.getId();
            if (StringUtils.isEmpty(id)) {
                exceptNode = treeNode;
                break;
            }
        }
        if (exceptNode != null) {
            hitNode.remove(exceptNode);
        }

        SearchResult result = null;
        if (hitNode.size() > 0) {

            // Unchecks the hits stored by the previous search so checks do not pile up across
            // searches.
            List<Map<String, String>> hitNodesCache = getCache("hitNodes", ArrayList.class);
            if (CollectionUtils.isNotEmpty(hitNodesCache)) {
                for (Map<String, String> node : hitNodesCache) {
                    treeView.uncheckNode(node.get("id"));
                }
            }

            // A fresh SearchResult starts before the first hit, so next(1) returns the first
            // element of the list.
            result = new SearchResult(hitNode);
            TreeNode next = result.next(1);

            //点中节点和父节点
            List<TreeNode> children = next.getChildren();
            // The leaf flag is set from the node's own children, so getSelectedTemplate can later
            // tell templates (no children) from catalogs.
            next.setLeaf(children == null || children.size() == 0);
            treeView.checkNode(next);
            // Without the flat node map the ancestors cannot be found; the method then returns
            // after checking the node, without focusing it or caching the search state.
            Map<String, String> treeNodeMap = getCache("treeNodeMapCache", HashMap.class);
            if (treeNodeMap == null)
                return;

            // Expands the hit and each ancestor in turn, up to the first node that has no parent
            // id.
            expandSearchTreeNode(treeView, next, treeNodeMap);

            // Fires a check on the hit so the check listener rebuilds the allocated grid for the
            // newly selected template.
            treeView.treeNodeCheck(next.getParentid(), next.getId(), true);
            treeView.focusNode(next);

            // Remembered so that the next search can uncheck these nodes first.
            putCache("hitNodes", hitNode);

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。", "TemplateUserPermPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
        // With no hits the stale result is removed and the key is written again as null, so
        // searchNext then shows the hint to search first.
        if (result == null) {
            getPageCache().remove("search_result");
        }
        getPageCache().put("search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
    }

    /**
     * Walks upward by parent id, expanding the current node and its parent at each level. Parents
     * are looked up as JSON in the flat map built with the tree. Recursion stops at a node whose
     * parent id is empty or null, such as a catalog root or the synthetic root whose parent id is
     * set to "".
     */
    private void expandSearchTreeNode(TreeView treeView, TreeNode node, Map<String, String> treeNodeMap) {
        if (node == null || treeView == null || StringUtils.isEmpty(node.getParentid()))
            return;
        String parentId = node.getParentid();
        treeView.expand(node.getId());
        // The map values are TreeNode JSON written by getAllBudgetTemplateNode and
        // getAllApplyTemplateNode, keyed by node id.
        TreeNode parentNode = SerializationUtils.fromJsonString(treeNodeMap.get(parentId), TreeNode.class);
        treeView.expand(parentNode.getId());
        expandSearchTreeNode(treeView, parentNode, treeNodeMap);
    }

    /**
     * Steps through the cached search hits: i = 1 moves forward, i = -1 moves back. When the step
     * would go past either end, a hint says the first or last hit is already selected and the tree
     * is left unchanged.
     */
    private void searchNext(int i) {
        IPageCache pageCache = getPageCache();
        String searchResultCache = pageCache.get("search_result");
        if (searchResultCache != null) {
            // The result is kept as serialized bytes, so its position is restored here and must be
            // saved again after moving, or the next click would repeat the same hit.
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(i);
            TreeView tree = this.getControl("tree_template");
            if (next == null) {
                if (i > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                //非首次取消点中节点
                TreeNode pre = result.pre(i);
                // pre(i) gives the hit being left; it is null on the first step, when nothing was
                // checked by this stepping yet.
                if (pre != null)
                    tree.uncheckNode(pre.getId());

                //点中节点和父节点
                List<TreeNode> children = next.getChildren();
                next.setLeaf(children == null || children.size() == 0);
                tree.checkNode(next);
                Map<String, String> treeNodeMap = getCache("treeNodeMapCache", HashMap.class);
                if (treeNodeMap == null)
                    return;

                expandSearchTreeNode(tree, next, treeNodeMap);

                tree.treeNodeClick(next.getParentid(), next.getId());
                tree.focusNode(next);
                // Saves the advanced position. It is only written after a successful move and only
                // when the node map exists.
                pageCache.put("search_result", ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * Removes the selected rows from the user grid, then selects and clicks the first remaining
     * row, if any, so the user filter is not left empty by accident. Finally the allocated grid is
     * rebuilt for the new selection.
     */
    private void handleRemoveUser() {
        EntryGrid userEntity = this.getControl("entity_user");
        int[] selectedRows = userEntity.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的用户组/用户记录。", "TemplateUserPermPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }

        this.getModel().deleteEntryRows("entity_user", selectedRows);
        this.getView().updateView("entity_user");

        // When all rows were removed, no row is selected, and the allocated grid then is no longer
        // filtered by user.
        int currentUserCount = this.getModel().getEntryRowCount("entity_user");
        if (currentUserCount > 0) {
            userEntity.selectRows(0);
            userEntity.entryRowClick(0);
        }

        buildAllocatedRecords();
    }

    /**
     * Routes the results of the user list, user group list and entity F7 dialogs. A null return,
     * as when a dialog is closed without a choice, is ignored. Each accepted result is followed by
     * a rebuild of the allocated grid.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        if (backData == null) {
            return;
        }
        switch (actionKey) {
            case "addBaseUserGroup":
            case "addBaseUser":
                handleUserClosedCallBack(actionKey, backData);
                buildAllocatedRecords();
                break;
            case "select_entity":
                handleEntityClosedCallBack(backData);
                buildAllocatedRecords();
                break;
            default:
                break;
        }
    }

    /**
     * 可多选，可选组织、属性
     */
    private void handleEntityClosedCallBack(Object backData) {
        // The member F7 returns rows with mid (member id), type and scope (range index). Unlike
        // users, entities replace the whole entity grid instead of being appended.
        DynamicObjectCollection selectedRows = (DynamicObjectCollection) backData;
        List<Object> selectIds = new ArrayList<>(16);
        selectedRows.forEach(row -> {
            selectIds.add(row.getLong("mid"));
        });

        boolean containProperty = false;

        IDataModel dataModel = this.getModel();
        // Clears and recreates the grid so that row i matches selection i, which lets the loop
        // below write by index.
        dataModel.deleteEntryData("entity_entity");
        dataModel.batchCreateNewEntryRow("entity_entity", selectIds.size());
        for (int i = 0; i < selectIds.size(); i++) {
            DynamicObject selectedRow = selectedRows.get(i);
            EntityTypeEnum type = getType(selectedRow);
            if (EntityTypeEnum.DEFINED_PROPERTY == type)
                containProperty = true;
            this.getModel().setValue("entitytype", type.getCode(), i);
            this.getModel().setValue("selectentity", selectIds.get(i), i);
            this.getModel().setValue("selectentityrange", selectedRow.getString("scope"), i);
        }

        // The entity type column is only shown when at least one selected member is a custom
        // property.
        this.getView().setVisible(containProperty, "entitytype");
        // All new rows, which start at index 0, are selected by default so they act as a filter at
        // once; rows that were selected before the rebuild are added to the selection too.
        setDefaultSelectRows(selectIds, 0, "entity_entity");
    }


    /**
     * F7 rows whose type equals the Property category index become DEFINED_PROPERTY; any other
     * value, including null, is treated as an ordinary entity.
     */
    private EntityTypeEnum getType(DynamicObject selectedRow) {
        String type = selectedRow.getString("type");
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(type))
            return EntityTypeEnum.DEFINED_PROPERTY;
        return EntityTypeEnum.ENTITY;
    }


    /**
     * 按选中的模板、用户、组织查询已分配记录
     */
    private List<TemplateUserVo> queryTemplateUserList() {
        // Each non-empty selection narrows the query with AND, so choosing a template and a user
        // shows only that pair's records. If all three selections are empty no query runs and an
        // empty list comes back, which leaves the allocated grid empty.
        List<Map<String, Object>> selectedTemplate = getSelectedTemplate();
        List<DynamicObject> selectedUser = getSelectedUser();
        List<DynamicObject> selectedEntity = getSelectedEntity();

        List<Long> templateIds = new ArrayList<>(16);
        List<Long> userIds = new ArrayList<>(16);
        List<Long> entityIds = new ArrayList<>(16);


        // The emptiness check comes after the lists are read because getSelectedTemplate also
        // refreshes the "selecttemplate_key" cache entry.
        if (CollectionUtils.isEmpty(selectedTemplate) && CollectionUtils.isEmpty(selectedUser) && CollectionUtils.isEmpty(selectedEntity)) {
            return new ArrayList<>(16);
        }

        for (Map<String, Object> stringObjectMap : selectedTemplate) {
            templateIds.add(Convert.toLong(stringObjectMap.get("id")));
        }

        for (DynamicObject dynamicObject : selectedUser) {
            userIds.add(dynamicObject.getDynamicObject("selectuser").getLong("id"));
        }

        for (DynamicObject dynamicObject : selectedEntity) {
            entityIds.add(dynamicObject.getDynamicObject("selectentity").getLong("id"));
        }

        // Every query is limited to the current model.
        QFilter filter = new QFilter("modelid", QCP.equals, getModelId());
        if (CollectionUtils.isNotEmpty(templateIds)) {
            // A selected tree node id may be a budget template or an apply template, so the id is
            // matched against both columns with OR, inside the AND with the other conditions.
            filter.and(new QFilter("templateid", QCP.in, templateIds).or("applytemplate", QCP.in, templateIds));
        }
        if (CollectionUtils.isNotEmpty(userIds)) {
            filter.and("userid", QCP.in, userIds);
        }
        if (CollectionUtils.isNotEmpty(entityIds)) {
            filter.and("entityid", QCP.in, entityIds);
        }
        return buildTemplateUserVoListFromDB(filter);
    }


    /**
     * 从数据库取出 模板-用户-组织的对应关系
     * 并补全 模板、用户、组织 对应的名称、编码
     */
    private List<TemplateUserVo> buildTemplateUserVoListFromDB(QFilter filter) {
        // Loads allocation rows for the filter and turns each into a TemplateUserVo with template,
        // user and entity names and numbers. Names are fetched in batches: one user query, one
        // group query, one entity query and one property query. Rows whose user or group no longer
        // resolves, or whose non-zero entity resolves to neither an entity nor a property, are
        // dropped from the result.
        List<TemplateUserVo> templateUserVos = new ArrayList<>(16);
        if (filter == null) {
            return templateUserVos;
        }

        Map<Long,DynamicObject> templates = getTemplate();
        log.info("allTemplateDataFormDB"+SerializationUtils.toJsonString(templates));
        Set<Long> userIds = new HashSet<>(16);
        Set<Long> userGrpIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        Set<Long> definedProperties = new HashSet<>(16);

        // Loads all stored grants that match the filter; templatetype decides whether the template
        // id is read from applytemplate or from templateid.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateuser_entity", "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entitytype", filter.toArray());
        for (DynamicObject object : query) {
            TemplateUserVo templateUserVo = new TemplateUserVo();
            templateUserVo.setId(object.getLong("id"));

            // Rows with an unknown template type keep no template id, type or name.
            String templateType = object.getString("templatetype");
            TemplateTypeEnum templateTypeEnum = TemplateTypeEnum.getTemplateTypeEnumByCode(templateType);
            if (templateTypeEnum != null) {
                if (TemplateTypeEnum.APPLY == templateTypeEnum) {
                    templateUserVo.setTemplateId(object.getLong("applytemplate"));
                } else {
                    templateUserVo.setTemplateId(object.getLong("templateid"));
                }
                templateUserVo.setTemplateType(templateTypeEnum);
                DynamicObject templateInfo = templates.get(templateUserVo.getTemplateId());
                if(templateInfo!=null){
                    templateUserVo.setTemplateName(templateInfo.getString("name"));
                    templateUserVo.setTemplateNumber(templateInfo.getString("number"));
                }
            }

            // User ids are split by user type so they can be resolved against users or against
            // user groups. A row with any other type keeps its id but no user type, and is dropped
            // later because neither lookup holds it.
            String userType = object.getString("usertype");
            long userId = object.getLong("userid");
            if (UserTypeEnum.USER.getCode().equals(userType)) {
                userIds.add(userId);
                templateUserVo.setUserType(UserTypeEnum.USER);
            } else if (UserTypeEnum.USERGROUP.getCode().equals(userType)) {
                userGrpIds.add(userId);
                templateUserVo.setUserType(UserTypeEnum.USERGROUP);
            }
            templateUserVo.setUserId(userId);

            // Entity id 0 marks a grant for all entities; such rows skip the entity lookup, range
            // and type, and are kept without an entity name.
            long entityId = object.getLong("entityid");
            if (entityId != 0) {
                String entityType = object.getString("entitytype");
                EntityTypeEnum entityTypeEnum = EntityTypeEnum.getEnumByCode(entityType);
                if (EntityTypeEnum.ENTITY == entityTypeEnum) {
                    entityIds.add(entityId);
                } else if (EntityTypeEnum.DEFINED_PROPERTY == entityTypeEnum) {
                    definedProperties.add(entityId);
                }
                // The stored range is a string holding the RangeEnum index, so it is parsed back
                // to an int before the lookup.
                templateUserVo.setEntityRange(RangeEnum.getRangeByVal(Integer.parseInt(object.getString("entity_range"))));
                if (entityTypeEnum != null) {
                    templateUserVo.setEntityType(entityTypeEnum);
                }
            }
            templateUserVo.setEntityId(entityId);

            templateUserVos.add(templateUserVo);

        }

        // 批量查询 用户、组织 的编码 名称
        Map<Long, BasedataPojo> userInfos = new HashMap<>(16);
        Map<Object, DynamicObject> userGroupInfos = new HashMap<>(16);

        // Users are resolved to BasedataPojo with name and number, keyed by their long id.
        if (userIds.size() != 0) {
            // 普通用户选出来
            Map<Object, DynamicObject> userInfoByID = TemplatePermQueryUtil.getUsrObjById(new ArrayList<>(userIds));
            for (Map.Entry<Object, DynamicObject> userInfo : userInfoByID.entrySet()) {
                Object id = userInfo.getKey();
                Long pkId = ConvertUtils.toLong(id);
                DynamicObject userDetail = userInfo.getValue();
                userInfos.put(pkId, new BasedataPojo(pkId, userDetail.getString("name"), userDetail.getString("number")));
            }
        }

        // 用户组
        if (userGrpIds.size() != 0) {
            userGroupInfos.putAll(TemplatePermQueryUtil.getUsrGrpObjById(new ArrayList<>(userGrpIds)));
        }

        Map<Long, BasedataPojo> entityInfos = new HashMap<>(16);
        Map<Long, BasedataPojo> definedMap = new HashMap<>(16);

        if (entityIds.size() != 0) {
            QFilter qFilter = new QFilter("id", QCP.in, entityIds);
            DynamicObjectCollection entities = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id, name, number", new QFilter[]{qFilter});

            for (DynamicObject entity : entities) {
                long id = entity.getLong("id");
                entityInfos.put(id, new BasedataPojo(id, entity.getString("name"), entity.getString("number")));
            }

        }

        if (definedProperties.size() != 0) {

            QFilter qFilter = new QFilter("id", QCP.in, definedProperties);
            DynamicObjectCollection entities = QueryServiceHelper.query(EntityTypeEnum.DEFINED_PROPERTY.getCode(), "id, name, number", new QFilter[]{qFilter});

            for (DynamicObject entity : entities) {
                long id = entity.getLong("id");
                definedMap.put(id, new BasedataPojo(id, entity.getString("name"), entity.getString("number")));
            }
        }

        // Dropped rows are collected first and removed after the loop, so the list is not modified
        // while it is being iterated.
        List<TemplateUserVo> toRemoveTemplateVos = new ArrayList<>(16);
        for (TemplateUserVo templateUserVo : templateUserVos) {
            Long userId = templateUserVo.getUserId();
            BasedataPojo userInfo = userInfos.get(userId);
            if (userInfo == null) {
                DynamicObject usrGrpUser = userGroupInfos.get(userId);
                if (usrGrpUser == null) {
                    toRemoveTemplateVos.add(templateUserVo);
                    continue;
                } else {
                    templateUserVo.setUserName(usrGrpUser.getString("name"));
                    templateUserVo.setUserNumber(usrGrpUser.getString("number"));
                }
            } else {
                templateUserVo.setUserName(userInfo.getName());
                templateUserVo.setUserNumber(userInfo.getNumber());
            }

            // A grant for all entities needs no entity name, so the user lookup alone decides
            // whether the row is kept.
            Long entityId = templateUserVo.getEntityId();
            if (entityId == 0) {
                continue;
            }
            // Entity lookups come first; only ids not found there are tried against custom
            // properties.
            BasedataPojo entityInfo = entityInfos.get(entityId);
            if (entityInfo == null) {
                entityInfo = definedMap.get(entityId);
            }
            if (entityInfo != null) {
                templateUserVo.setEntityName(entityInfo.getName());
                templateUserVo.setEntityNumber(entityInfo.getNumber());
            } else {
                toRemoveTemplateVos.add(templateUserVo);
            }
        }

        templateUserVos.removeAll(toRemoveTemplateVos);

        return templateUserVos;
    }


    /**
     * Appends one user-grid row for each id picked in the list dialog. The user type follows the
     * callback key: addBaseUserGroup gives USERGROUP, anything else gives USER. Existing rows are
     * kept, so users and groups build up in one grid.
     */
    private void handleUserClosedCallBack(String actionKey, Object backData) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) backData;
        List<Object> selectIds = new ArrayList<>(16);
        selectedRows.forEach(row -> {
            selectIds.add(row.getPrimaryKeyValue());
        });

        IDataModel dataModel = this.getModel();
        String userType = UserTypeEnum.USER.getCode();
        if ("addBaseUserGroup".equals(actionKey)) {
            userType = UserTypeEnum.USERGROUP.getCode();
        }
        // New rows start after the existing ones. For example, with 3 rows and 2 picked ids the
        // values go into rows 3 and 4, taking ids 0 and 1 of the picked list.
        int counts = dataModel.getEntryRowCount("entity_user");
        dataModel.batchCreateNewEntryRow("entity_user", selectIds.size());

        for (int i = counts; i < counts + selectIds.size(); i++) {
            this.getModel().setValue("usertype", userType, i);
            this.getModel().setValue("selectuser", selectIds.get(i - counts), i);
        }

        // Selects the appended rows along with any rows already selected.
        setDefaultSelectRows(selectIds, counts, "entity_user");
    }

    /**
     * Selects the newly added rows plus the rows that were already selected. New rows are counts
     * to counts + n - 1 and go first. For example counts 3, two ids, previous selection [0] gives
     * [3, 4, 0]. The second argument 0 is passed to selectRows together with the array.
     */
    private void setDefaultSelectRows(List<Object> selectIds, int counts, String entryKey) {
        EntryGrid entryGrid = this.getControl(entryKey);
        int[] selectRows = entryGrid.getSelectRows();
        int[] toSelects = new int[selectIds.size() + selectRows.length];
        for (int i = 0; i < selectIds.size(); i++) {
            toSelects[i] = counts + i;
        }
        int j = selectIds.size();
        for (int selectRow : selectRows) {
            toSelects[j] = selectRow;
            j++;
        }
        entryGrid.selectRows(toSelects, 0);
    }

    /**
     * Opens the user list; its return is handled under the addBaseUser callback key.
     */
    private void handleSelectUser() {
        this.showUserOrGroupForm(UserTypeEnum.USER.getCode(), "addBaseUser");
    }

    /**
     * Opens the user group list; its return is handled under the addBaseUserGroup callback key.
     */
    private void handleSelectUserGroup() {
        this.showUserOrGroupForm(UserTypeEnum.USERGROUP.getCode(), "addBaseUserGroup");
    }

    /**
     * Opens a multi-select list whose form id is the given user type code, excluding entries
     * already in the grid and the model's admin users or groups. Only entries with status C and
     * enable 1 are offered. The callback key tells closedCallBack which user type the returned
     * rows get.
     */
    private void showUserOrGroupForm(String entityType, String callBackKey) {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityType, true);
        addUserAndGroupFilter(entityType, listShowParameter);
        List<QFilter> qFilters;
        qFilters = listShowParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("status", QCP.equals, "C"));
        qFilters.add(new QFilter("enable", QCP.equals, "1"));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Opens the multi-select member F7 on the model's entity dimension, with permission checks,
     * custom properties shown and full row data returned. Members already in the entity grid are
     * passed in with their range index so the dialog starts with them selected.
     * handleEntityClosedCallBack then replaces the grid with the dialog's result.
     */
    private void handleSelectEntity() {
        Long modelId = getModelId();
        MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId
                , NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber())
                , DynamicObject.class.getName());
        f8Param.setVerifyPermission(true);
        f8Param.setShowCustomProperty(true);
        f8Param.setShowCustomPropertyColumn(true);
        f8Param.setReturnAllData(true);

        DynamicObjectCollection entity = this.getModel().getEntryEntity("entity_entity");

        // Builds member id → range index from the current entity rows; an empty grid gives an
        // empty map and nothing is preselected.
        Map<Long, Integer> selectEntityIds = entity.stream().collect(Collectors.toMap(e -> {
                    DynamicObject selectEntity = e.getDynamicObject("selectentity");
                    return selectEntity.getLong("id");
                }, e -> Integer.parseInt(e.getString("selectentityrange"))
                )
        );
        f8Param.setSelectIds(selectEntityIds);

        NewF7Utils.openF8(this.getView(), f8Param, new CloseCallBack(this, "select_entity"));
    }

    /**
     * Deletes the selected entity rows. The property column's visibility is then worked out again
     * from what is left, and the allocated grid is rebuilt.
     */
    private void handleRemoveEntity() {
        EntryGrid entityEntry = this.getControl("entity_entity");
        int[] selectedRows = entityEntry.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的组织记录。", "TemplateUserPermPlugin_22", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getModel().deleteEntryRows("entity_entity", selectedRows);
        boolean containProperty = false;
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entity_entity");
        // After removal the column stays visible only if some remaining row is still a custom
        // property.
        for (DynamicObject dynamicObject : entity) {
            String entityType = dynamicObject.getString("entitytype");
            if (EntityTypeEnum.DEFINED_PROPERTY.getCode().equals(entityType)) {
                containProperty = true;
            }
        }
        this.getView().setVisible(containProperty, "entitytype");

        buildAllocatedRecords();
    }

    /**
     * Adds an id NOT IN filter to the list dialog. The filter holds the ids of the grid's rows of
     * the same user type, except a row whose own id field equals the current user id, plus the
     * admin users or groups that TemplateUserPermHelper returns for this model. With nothing to
     * exclude no filter is added.
     */
    private void addUserAndGroupFilter(String userType, ListShowParameter listShowParameter) {
        DynamicObjectCollection us = this.getModel().getEntryEntity("entity_user");
        List<Long> selectedIds = new ArrayList<>(16);
        long currentUserId = getUserId();

        if (us != null && !us.isEmpty()) {
            us.forEach(u -> {
                if (StringUtils.equals(userType, u.getString("usertype")) &&
                        currentUserId != u.getLong("id")) {
                    selectedIds.add(u.getDynamicObject("selectuser").getLong("id"));
                }
            });
        }

        selectedIds.addAll(TemplateUserPermHelper.getAdminUserOrGroups(userType, getModelId()));

        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        if (!selectedIds.isEmpty()) {
            qFilters.add(new QFilter("id", QCP.not_in, selectedIds));
        }
    }


    /**
     * Grants every selected template to every selected user or group, for each selected entity or,
     * with no entity selected, for all entities. Combinations whose sign_key already exists are
     * skipped. The new rows are saved in one call, a success or failure hint and an operation log
     * entry follow, and the allocated grid is rebuilt whether or not the save succeeded.
     */
    private void handleAllocate() {
        List<Map<String, Object>> selectTemplateNodes = getSelectedTemplate();
        if (CollectionUtils.isEmpty(selectTemplateNodes)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的模板。", "TemplateUserPermPlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<DynamicObject> selectUsers = getSelectedUser();
        if (CollectionUtils.isEmpty(selectUsers)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的用户组/用户。", "TemplateUserPermPlugin_10", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Entities are optional; an empty list makes buildTemplateUserEntity write an all-entity
        // grant with entity id 0.
        List<DynamicObject> selectedEntities = getSelectedEntity();

        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        // 根据 模板、用户、范围构建实体
        // 先检查 模板、用户、组织 组合是否已经存在，如果存在，提交前提示
        boolean existSame = buildTemplateUserEntity(dynamicObjects, selectTemplateNodes, selectUsers, selectedEntities);
        // When every combination already existed there is nothing to save and the method stops.
        // When only some existed, a hint says duplicates were left out and the rest is saved.
        if (existSame) {
            if (dynamicObjects.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("数据没有变化，无需保存。", "TemplateUserPermPlugin_11", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("重复的模板、用户、组织组合不会添加到已分配列表。", "TemplateUserPermPlugin_23", "epm-eb-formplugin", new Object[0]));
            }
        }

        // User numbers are collected for the log message; duplicates collapse because the set is
        // joined with "、".
        Set<String> userNumbers = selectUsers.stream().map(e -> e.getDynamicObject("selectuser").getString("number")).collect(Collectors.toSet());

        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        try {
            // A failure is logged and shown as a tip instead of being thrown, so the grid still
            // refreshes below.
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            this.getView().showSuccessNotification(ResManager.loadKDString("分配成功", "TemplateUserPermPlugin_13", "epm-eb-formplugin", new Object[0]));

            writeLog(ResManager.loadKDString("分配", "TemplateUserPermPlugin_24", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadResFormat("对用户/用户组【%1】分配体系“%2”的模板权限记录", "TemplateUserPermPlugin_25",
                            "epm-eb-formplugin", new Object[]{String.join("、", userNumbers), modelCacheHelper.getModelobj().getNumber()}));
        } catch (Throwable throwable) {
            log.error(throwable);
            this.getView().showTipNotification(ResManager.loadKDString("分配失败。", "TemplateUserPermPlugin_12", "epm-eb-formplugin", new Object[0]));
        }

        // Refreshes the grid so the new grants appear under the current selection.
        buildAllocatedRecords();
    }


    /**
     * Refills entity_allocate from the database for the current template, user and entity
     * selection. Records are keyed by the show-way key; records with equal keys collapse to the
     * last one read, and the keys are sorted so rows group by the show way's leading field. The
     * custom-property type column is shown only when some row is a property. The grid is then
     * pushed to the client and moved back to page 1.
     */
    private void buildAllocatedRecords() {
        // The grid is always cleared first, so an empty query result leaves it empty.
        this.getModel().deleteEntryData("entity_allocate");
        List<TemplateUserVo> templateUserFormDB = queryTemplateUserList();
        log.info("allocateTemplateDataFormDB"+SerializationUtils.toJsonString(templateUserFormDB));
        if (templateUserFormDB.size() == 0) {
            this.getView().setVisible(false, "entity_type");
            return;
        }

        // Keys follow the cached show way, so the same records sort differently under template,
        // user or entity view.
        Map<String, TemplateUserVo> templateUserVoMap = collectTemplateUserRecordKey(templateUserFormDB);

        // Rows are created for every queried record; only the first sortedKeys.size() are filled
        // below, in sorted key order.
        int[] rows = this.getModel().batchCreateNewEntryRow("entity_allocate", templateUserFormDB.size());

        boolean containProperty = false;

        // Sorted so that the show way's first field groups the grid, for example all rows of one
        // template number together under TEMPLATE_SHOW.
        List<String> sortedKeys = sortTemplateRecordKeys(templateUserVoMap.keySet());

        for (int i = 0; i < sortedKeys.size(); i++) {
            String sortedKey = sortedKeys.get(i);
            TemplateUserVo templateUserVo = templateUserVoMap.get(sortedKey);
            int row = rows[i];

            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entity_allocate", row);
            entryRowEntity.set("temp_type", templateUserVo.getTemplateType().getDesc());
            entryRowEntity.set("temp_number", templateUserVo.getTemplateNumber());
            entryRowEntity.set("temp_name", templateUserVo.getTemplateName());
            entryRowEntity.set("user_name", templateUserVo.getUserName());
            entryRowEntity.set("entity", templateUserVo.getEntityName());

            RangeEnum entityRange = templateUserVo.getEntityRange();
            if (entityRange != null) {
                entryRowEntity.set("entity_range", entityRange.getName());
            }
            EntityTypeEnum entityType = templateUserVo.getEntityType();
            if (entityType != null) {
                entryRowEntity.set("entity_type", entityType.getDesc());
                if (EntityTypeEnum.DEFINED_PROPERTY == entityType) {
                    containProperty = true;
                }
            }
            entryRowEntity.set("allocate_id", templateUserVo.getId());

        }

        // The column shows only when a filled row is a custom property; it was hidden above when
        // no records came back.
        this.getView().setVisible(containProperty, "entity_type");

        this.getModel().updateCache();
        this.getView().updateView("entity_allocate");
        // After a rebuild the grid may still be on a later page from before; it is moved back to
        // page 1 so the first sorted rows show.
        EntryGrid entryGrid = this.getControl("entity_allocate");
        Integer index = entryGrid.getEntryState().getCurrentPageIndex();
        if (index > 1) {
            entryGrid.setPageIndex(1);
        }
    }


    /**
     * Sorts "!"-joined keys character by character. At the first position where two keys differ, a
     * "!" sorts before any other character, so a shorter field comes before a longer one that
     * starts with it. Otherwise plain char order decides. For example "T1!E1" comes before
     * "T10!E1" because at index 2 '!' meets '0'. Keys where one is a prefix of the other compare
     * equal.
     */
    private List<String> sortTemplateRecordKeys(Set<String> recordKeys) {
        List<String> toSortKeys = new ArrayList<>(recordKeys);

        toSortKeys.sort(
                (String key1, String key2) -> {
                    // 逐字符比较，将有"!"的放前面
                    char[] chars1 = key1.toCharArray();
                    char[] chars2 = key2.toCharArray();

                    int i = 0;
                    // Only the common length is scanned; the first differing character decides the
                    // order.
                    while (i < chars1.length && i < chars2.length) {
                        if (chars1[i] == chars2[i]) {
                            i++;
                            continue;
                        }
                        // The separator wins over any other character so that field boundaries
                        // sort before longer values.
                        if (chars1[i] == '!') {
                            return -1;
                        }
                        if (chars2[i] == '!') {
                            return 1;
                        }
                        if (chars1[i] < chars2[i]) {
                            return -1;
                        } else {
                            return 1;
                        }

                    }
                    // Reached only when one key is a prefix of the other or both are equal; such
                    // keys keep their relative order because List.sort is stable.
                    return 0;
                }
        );
        return toSortKeys;
    }

    /**
     * key由:模板编码组织编码用户编码 组成。（可以加上其他标记组成更长的key）
     */
    private Map<String, TemplateUserVo> collectTemplateUserRecordKey(List<TemplateUserVo> templateUserFormDB) {
        Map<String, TemplateUserVo> templatePermRecordMap = new HashMap<>(16);

        // getShowWayEnum never returns null, so the fallback here does not change the result.
        ShowWayEnum showWayEnum = getShowWayEnum();
        if (showWayEnum == null) {
            showWayEnum = ShowWayEnum.TEMPLATE_SHOW;
        }

        // Records whose keys are equal overwrite each other, so only the last one read with a
        // given key is kept.
        for (TemplateUserVo templateUserVo : templateUserFormDB) {
            // key 由 模板 用户 组织 组成
            String keyByShowWay = getKeyByShowWay(templateUserVo, showWayEnum);
            if (templatePermRecordMap.containsKey(keyByShowWay)) {
                templatePermRecordMap.put(keyByShowWay, templateUserVo);
            }

            templatePermRecordMap.put(keyByShowWay, templateUserVo);
        }
        return templatePermRecordMap;
    }

    /**
     * 如果还有额外的信息，比如 类型
     * 放在最后即可
     */
    private String getKeyByShowWay(TemplateUserVo templateUserVo, ShowWayEnum showWayEnum) {
        // Builds the grouping key for one record. Under each show way, the numbers come in the
        // order that way groups by: template, entity or user first. These are followed by flags:
        // template type code, "0" for an entity or "1" otherwise, and "0" for a user or "1"
        // otherwise. The parts are joined with "!". A missing number becomes "", so positions
        // never shift: a record without an entity gives e.g. "T01!!U01!…".
        List<String> recordKeys = new ArrayList<>(16);
        // An unknown show way leaves the list empty, and the key is then "".
        switch (showWayEnum) {
            case TEMPLATE_SHOW:
                addToKey(recordKeys, templateUserVo.getTemplateNumber());
                addToKey(recordKeys, templateUserVo.getEntityNumber());
                addToKey(recordKeys, templateUserVo.getUserNumber());
                addToKey(recordKeys, templateUserVo.getTemplateType().getCode());
                addToKey(recordKeys, EntityTypeEnum.ENTITY == templateUserVo.getEntityType() ? "0" : "1");
                addToKey(recordKeys, UserTypeEnum.USER == templateUserVo.getUserType() ? "0" : "1");
                break;
            case USER_SHOW:
                addToKey(recordKeys, templateUserVo.getUserNumber());
                addToKey(recordKeys, templateUserVo.getTemplateNumber());
                addToKey(recordKeys, templateUserVo.getEntityNumber());
                addToKey(recordKeys, UserTypeEnum.USER == templateUserVo.getUserType() ? "0" : "1");
                addToKey(recordKeys, templateUserVo.getTemplateType().getCode());
                addToKey(recordKeys, EntityTypeEnum.ENTITY == templateUserVo.getEntityType() ? "0" : "1");
                break;
            case ENTITY_SHOW:
                addToKey(recordKeys, templateUserVo.getEntityNumber());
                addToKey(recordKeys, templateUserVo.getTemplateNumber());
                addToKey(recordKeys, templateUserVo.getUserNumber());
                addToKey(recordKeys, EntityTypeEnum.ENTITY == templateUserVo.getEntityType() ? "0" : "1");
                addToKey(recordKeys, templateUserVo.getTemplateType().getCode());
                addToKey(recordKeys, UserTypeEnum.USER == templateUserVo.getUserType() ? "0" : "1");
                break;
            default:
                break;
        }
        // getTemplateType must not return null here, because getTemplateType().getCode() is called
        // for every show way.
        return String.join("!", recordKeys);
    }

    /**
     * Null and empty numbers both become "", so the key always has the same number of fields.
     */
    private void addToKey(List<String> recordKeys, String number) {
        if (StringUtils.isNotEmpty(number)) {
            recordKeys.add(number);
        } else {
            recordKeys.add("");
        }
    }

    /**
     * Removes all nodes from the template tree control; the cached tree and the node map are not
     * touched.
     */
    private void clearTreeNodes() {
        TreeView treeView = this.getControl("tree_template");
        treeView.deleteAllNodes();
    }


    /**
     * Empties the user grid; called when the model changes, because grants belong to one model.
     */
    private void unSelectUserList() {
        this.getModel().deleteEntryData("entity_user");
    }

    /**
     * Empties the entity grid for the same reason as the user grid.
     */
    private void unSelectEntityList() {
        this.getModel().deleteEntryData("entity_entity");
    }


    /**
     * Returns the entry rows of the user grid's selected rows, in selection order, or an empty
     * list when nothing is selected. Each row holds usertype and the selectuser reference.
     */
    private List<DynamicObject> getSelectedUser() {
        List<DynamicObject> selectUser = new ArrayList<>(16);
        EntryGrid entryGrid = this.getControl("entity_user");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return selectUser;
        }
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entity_user", selectRow);
            selectUser.add(entryRowEntity);
        }
        return selectUser;
    }

    /**
     * Returns the entry rows of the entity grid's selected rows, or an empty list; each holds
     * selectentity, selectentityrange and entitytype.
     */
    private List<DynamicObject> getSelectedEntity() {
        List<DynamicObject> selectEntity = new ArrayList<>(16);
        EntryGrid entryGrid = this.getControl("entity_entity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return selectEntity;
        }
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entity_entity", selectRow);
            selectEntity.add(entryRowEntity);
        }
        return selectEntity;
    }

    /**
     * Returns the selected tree nodes that are templates, meaning nodes that are not parents, and
     * caches their ids under "selecttemplate_key". Catalog nodes, the synthetic root and nodes
     * without parent info are left out, so selecting only catalogs gives an empty list.
     */
    private List<Map<String, Object>> getSelectedTemplate() {
        List<Map<String, Object>> selectTemplate = new ArrayList<>(16);
        List<String> selectTemplateIds = new ArrayList<>(16);
        TreeView treeView = this.getControl("tree_template");
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        if (CollectionUtils.isEmpty(selectedNodes)) {
            return selectTemplate;
        }

        for (Map<String, Object> selectedNode : selectedNodes) {
            Object isParent = selectedNode.get("isParent");
            Object leaf = selectedNode.get("leaf");
            Object parentId = selectedNode.get("parentid");
            // Nodes that carry neither isParent nor leaf cannot be classed and are skipped. So are
            // nodes with an empty parent id, such as the synthetic root whose parent id
            // initLeftTree sets to "".
            if ((isParent == null && leaf == null) || parentId == null || StringUtils.isEmpty(parentId.toString())) {
                continue;
            }
            // isParent wins when present; otherwise a node counts as a parent when leaf is false.
            // For example {leaf: true} gives false, so the node is kept as a template.
            boolean aBoolean = isParent == null ? !Convert.toBool(leaf) : Convert.toBool(isParent);
            if (!aBoolean) {
                selectTemplate.add(selectedNode);
                selectTemplateIds.add(selectedNode.get("id").toString());
            }
        }
        // The ids are cached on every call, including when the list is empty.
        putCache("selecttemplate_key", selectTemplateIds);

        return selectTemplate;
    }


    /**
     * Fills templateUserEntityList with new grant rows for every template × user (× entity)
     * combination whose sign_key is not yet stored for the model. It returns true when at least
     * one combination was skipped as existing. The key is
     * templateId!templateType!userId!userType!, followed by entityId!entityType, or by "0!" and
     * the entity member tree model name when no entity is selected.
     */
    private boolean buildTemplateUserEntity(List<DynamicObject> templateUserEntityList,
                                            List<Map<String, Object>> selectTemplateNodes, List<DynamicObject> selectUsers,
                                            List<DynamicObject> selectedEntities) {

        boolean existSame = false;
        Long modelId = getModelId();

        // All sign keys of the model are loaded once into a set, so each combination is checked in
        // memory instead of by its own query.
        QFilter filter = new QFilter("modelid", QCP.equals, modelId);
        DynamicObjectCollection signKeyCollections = QueryServiceHelper.query("eb_templateuser_entity", "sign_key", filter.toArray());
        Set<String> signKeys = signKeyCollections.stream().map(e -> e.getString("sign_key")).collect(Collectors.toSet());

        StringBuilder signKey;
        for (Map<String, Object> selectTemplateNode : selectTemplateNodes) {
            for (DynamicObject userDynamic : selectUsers) {
                Long selectTemplateId = ConvertUtils.toLong(selectTemplateNode.get("id"));
                long selectUserId = userDynamic.getDynamicObject("selectuser").getLong("id");
                String userType = userDynamic.getString("usertype");
                String templateType = getTemplateType(selectTemplateNode);

                // Example: template 101 from the budget tree (type "0") and user 7 gives the
                // prefix "101!0!7!" + userType + "!". The template type comes from the cached tree
                // node data.
                signKey = new StringBuilder().append(selectTemplateId)
                        .append('!').append(templateType).append('!')
                        .append(selectUserId).append('!')
                        .append(userType).append('!');

                // With no entity selected a single all-entity grant is built: entity id 0 and the
                // ONLY range index, with the member tree model name as entity type so its key
                // matches the stored form.
                if (selectedEntities.size() == 0) {
                    signKey.append("0!").append(SysDimensionEnum.Entity.getMemberTreemodel());
                    if (signKeys.contains(signKey.toString())) {
                        existSame = true;
                    } else {
                        templateUserEntityList.add(buildEntryRecord(modelId, selectTemplateId, templateType, selectUserId, userType, 0L, String.valueOf(RangeEnum.ONLY.getIndex()), SysDimensionEnum.Entity.getMemberTreemodel(), signKey.toString()));
                    }
                    continue;
                }
                // Each entity copies the shared prefix and adds its own id and type, so the prefix
                // is not changed between entities.
                for (DynamicObject selectedEntity : selectedEntities) {
                    StringBuilder signKey_tmp = new StringBuilder();
                    signKey_tmp.append(signKey);
                    Long selectEntityId = selectedEntity.getDynamicObject("selectentity").getLong("id");
                    String entityType = selectedEntity.getString("entitytype");
                    signKey_tmp.append(selectEntityId).append("!").append(entityType);
                    if (signKeys.contains(signKey_tmp.toString())) {
                        existSame = true;
                    } else {
                        templateUserEntityList.add(buildEntryRecord(modelId, selectTemplateId, templateType, selectUserId, userType, selectEntityId, selectedEntity.getString("selectentityrange"), entityType, signKey_tmp.toString()));
                    }
                }

            }
        }

        return existSame;
    }


    /**
     * Creates one unsaved eb_templateuser_entity object. Apply templates (APPLY code) put the id
     * in applytemplate and all other types use templateid, which is the rule
     * buildTemplateUserVoListFromDB reads back. Creator and modifier are the current user, and
     * both timestamps take the same server time.
     */
    private DynamicObject buildEntryRecord(Long modelId, Long selectTemplateId, String templateType, Long selectUserId, String userType, Long selectEntityId, String rangeIndex, String entityType, String signKey) {
        DynamicObject templateUserEntity = BusinessDataServiceHelper.newDynamicObject("eb_templateuser_entity");
        templateUserEntity.set("templatetype", templateType);
        if (TemplateTypeEnum.APPLY.getCode().equals(templateType)) {
            templateUserEntity.set("applytemplate", selectTemplateId);
        } else {
            templateUserEntity.set("templateid", selectTemplateId);
        }
        templateUserEntity.set("usertype", userType);
        templateUserEntity.set("userid", selectUserId);
        templateUserEntity.set("modelid", modelId);
        templateUserEntity.set("entityid", selectEntityId);
        templateUserEntity.set("entity_range", rangeIndex);
        templateUserEntity.set("entitytype", entityType);
        templateUserEntity.set("sign_key", signKey);


        // 创建人修改人、创建时间、修改时间
        Long userId = getUserId();
        Date now = TimeServiceHelper.now();
        templateUserEntity.set("creator", userId);
        templateUserEntity.set("createtime", now);
        templateUserEntity.set("modifier", userId);
        templateUserEntity.set("modifydate", now);
        return templateUserEntity;
    }


    /**
     * Asks for confirmation before revoking the selected allocated rows; the deletion itself runs
     * in confirmCallBack under the "handleCancelAllocate" id.
     */
    private void handleAllocateCancel() {
        EntryGrid entryGrid = this.getControl("entity_allocate");
        int[] selectedRows = entryGrid.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配的记录。", "TemplateUserPermPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确认是否反分配？", "TemplateUserPermPlugin_15", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("handleCancelAllocate", this));
    }

    /**
     * Limits the model F7 to models that are budget or budget model report types, have status C,
     * are not disabled and are in the user's permitted model ids. ModelUtil's filters are added as
     * well, and the current model is preselected.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(propName, "model")) {
            // 体系只允许选 预算体系、申报体系
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            // The control's own QFilters list is taken and added to when it exists, so the F7's
            // base filters are kept.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }

            qFilterList.addAll(ModelUtil.getModelFilter(getView()));

            // 预算体系、申报体系
            QFilter qFilter = new QFilter("reporttype", QCP.in,
                    new String[]{ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BG.getIndex()});
            // Status C with enable other than "0" keeps only models that are usable.
            qFilter.and("status", QCP.equals, "C")
                    .and("enable", QCP.not_equals, "0");
            qFilterList.add(qFilter);

            // The permitted id set from ModelUtil is added as an id IN filter.
            Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
            QFilter qIds = new QFilter("id", QCP.in, modelIds);

            qFilterList.add(qIds);

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            // Preselects the model currently held in the cache or resolved by getModelId.
            showParameter.setSelectedRow(getModelId());

            beforeF7SelectEvent.setFormShowParameter(showParameter);
        }
    }

    /**
     * Reacts only to select_showway. The change is ignored when the old or new value is null, so
     * the first value set on the form does not rebuild anything. A model the user may not access
     * gets a hint instead.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        Object oldValueObj = e.getChangeSet()[0].getOldValue();
        if ("select_showway".equals(key)) {

            // Both values must be present, so only a switch from one show way to another is
            // handled.
            if (newValueObj == null || oldValueObj == null) {
                return;
            }
            // 判断模型是否有选到
            boolean hasPermModelList = isHasPermModelList(getModelId());
            if (!hasPermModelList) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String newValue = newValueObj.toString();
            handleShowWayPropertyChange(newValue);

        }
    }

    /**
     * Order matters: the show way is cached first because both the column builder and the record
     * key builder read it from the cache.
     */
    private void handleShowWayPropertyChange(String newValue) {
        putCache("showWay", newValue);
        updateGridColumns();
        buildAllocatedRecords();
    }

    /**
     * Applies a model picked in the F7. A model outside the user's permitted set is cleared with a
     * hint. A permitted one is saved as the user's selection, cached and used to rebuild the
     * template tree. A cleared model empties the tree and removes the cached id. In every case the
     * allocated, user and entity grids are emptied, because their contents belong to the old
     * model.
     */
    private void handleModelPropertyChange() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            Long modelId = model.getLong("id");

            // Permission is checked against the model list loaded with ModelUtil's filter.
            boolean hasPermModelList = isHasPermModelList(modelId);
            if (!hasPermModelList) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
                this.getModel().setValue("model", null);
                return;
            }

            // Saves the choice so that getModelId can fall back to it on a later visit.
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);

            putCache("model", modelId);
            initLeftTree();
        } else {
            this.getPageCache().remove("model");
            clearTreeNodes();
        }
        // Grants, users and entities picked for the old model are discarded.
        this.getModel().deleteEntryData("entity_allocate");
        unSelectUserList();
        unSelectEntityList();
    }

    /**
     * Sets the starting model when the form opens. If no model can be resolved, the cache is
     * cleared and a hint is shown. If the resolved model is in the user's limited model list it is
     * used. Otherwise the most recently modified permitted model is picked, and an empty permitted
     * list clears the model field. Unless returning early, the method resets the show way to
     * TEMPLATE_SHOW and hides both type columns.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = getModelId();
        // The show way is still cached on this early return, so later show-way reads find
        // TEMPLATE_SHOW.
        if (IDUtils.isNull(modelId)) {
            this.getPageCache().remove("model");
            putCache("showWay", ShowWayEnum.TEMPLATE_SHOW.getCode());
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Permitted models for the user. When the set is empty the model field is cleared and no
        // tree is built.
        Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser();
        if (CollectionUtils.isEmpty(limitedModelListByUser)) {
            this.getPageCache().remove("model");
            this.getModel().setValue("model", null);
        } else {
            boolean hasPermModelList = limitedModelListByUser.contains(modelId);
            if (hasPermModelList) {
                putCache("model", modelId);
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                this.getModel().setValue("model", modelId);
                initLeftTree();
            } else {
                // Sorts the permitted models newest-modified first and takes the first one.
                QFilter qFilter = new QFilter("id", QCP.in, limitedModelListByUser);
                DynamicObjectCollection query = QueryServiceHelper.query("epm_model", "id", qFilter.toArray(), "modifytime desc");
                DynamicObject object = query.get(0);
                if (object != null) {
                    Long id = object.getLong("id");
                    putCache("model", id);
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), object.getLong("id"));
                    this.getModel().setValue("model", object.getLong("id"));
                    initLeftTree();
                }
            }
        }
        // Both the entity grid's type column and the allocated grid's type column start hidden;
        // they are shown once a custom property appears.
        putCache("showWay", ShowWayEnum.TEMPLATE_SHOW.getCode());
        this.getView().setVisible(false, "entitytype", "entity_type");
    }

    /**
     * Loads the models allowed by ModelUtil's filter through the cache helper and reports whether
     * the given id is among them.
     */
    private boolean isHasPermModelList(Long modelId) {
        List<QFilter> modelFilter = ModelUtil.getModelFilter(getView());

        // 过滤掉权限外的体系
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("epm_model", modelFilter.toArray(new QFilter[0]));
        DynamicObject dynamicObject = dynamicObjectMap.get(modelId);

        return dynamicObject != null;
    }

    /**
     * Resolves the current model id in order: the page cache; then the user's saved selection for
     * the budget model application; then the first permitted model of type BGMD, then of type BG.
     * The result is written back to the cache, or the cache entry is removed when none is found,
     * so later calls skip the lookups.
     */
    @Override
    public Long getModelId() {
        Long modelId = getCache("model", Long.class);
        if (IDUtils.isEmptyLong(modelId)) {
            // The saved selection is read for the current user with the listed fields; only its
            // model is used here.
            UserSelectModel userSelect = UserSelectServiceHelperNew.getUserSelect(
                    UserUtils.getUserId(),
                    "id,model,application,entity,period,currency,modifier,onlymodel,formid,date,version,bizmodel,modeltype"
                    , ApplicationTypeEnum.BGMD, getView());
            if (userSelect != null) {
                modelId = userSelect.getModel();
            } else {
                // Only the first id of each permitted set is used, and BG is only tried when BGMD
                // gives none.
                Set<Long> modelIds = ModelServiceHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
                if (modelIds.size() != 0) {
                    modelId = modelIds.iterator().next();
                } else {
                    modelIds = ModelServiceHelper.getLimitedModelListByUser(ApplicationTypeEnum.BG);
                    if (modelIds.size() != 0) {
                        modelId = modelIds.iterator().next();
                    }
                }
            }
            if (modelId == null) {
                this.getPageCache().remove("model");
            } else {
                putCache("model", modelId);
            }
        }
        return modelId;
    }


    /**
     * Rebuilds the template tree for the cached model and stores it under "treeCacheName" for
     * search and template type lookup. Catalogs that contain no template are then removed. The
     * root's parent id is set to "" so that getSelectedTemplate skips it and expandSearchTreeNode
     * stops at it. Finally the tree is shown with the root expanded and any earlier search state
     * is cleared.
     */
    private void initLeftTree() {
        TreeView treeView = this.getControl("tree_template");
        treeView.deleteAllNodes();
        TreeNode allNode = getAllNode();
        // Cached even when null, so a model without templates leaves no tree to search.
        putCache("treeCacheName", allNode);
        if (allNode != null) {
            deleteNoTempCatalog(allNode);
            // The synthetic root was created with parent id ""; it is set again before the node is
            // sent to the control.
            allNode.setParentid("");
            treeView.updateNode(allNode);
            treeView.addNode(allNode);
            treeView.expand(allNode.getId());
        }
        // Search state kept by TreeSearchUtil for this tree would point at nodes of the old tree,
        // so it is cleared.
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam("tree_template"));
    }

    /**
     * Removes every node that getNeedDeleteList marks, found by id anywhere under the root.
     * Example: a catalog whose subtree holds no template keeps flag "0" and is deleted together
     * with its empty subtree.
     */
    private void deleteNoTempCatalog(TreeNode root) {
        List<TreeNode> list = new ArrayList<>(16);
        getNeedDeleteList(root, list);
        if (list.size() == 0)
            return;
        for (TreeNode treeNode : list) {
            String nodeId = treeNode.getId();
            treeNode = root.getTreeNode(nodeId, 20);
            root.deleteChildNode(nodeId);
        }
    }


    /**
     * Depth-first pass that marks parents of templates and collects nodes to delete. Templates are
     * created with flag "1" and catalogs with flag "0". Children are handled before their parent,
     * so a catalog's flag turns "1" if any descendant template exists. A child whose flag is still
     * not "1" afterwards is added to the list.
     */
    private void getNeedDeleteList(TreeNode root, List<TreeNode> list) {
        if (root == null || root.getChildren() == null || root.getChildren().size() == 0) {
            return;
        }
        List<TreeNode> childs = root.getChildren();
        // Recursing first makes a grandchild template lift its parent catalog's flag before that
        // catalog is checked here.
        for (TreeNode child : childs) {
            getNeedDeleteList(child, list);
            Map<String, String> dataMap = (Map) child.getData();
            // A flagged child passes the flag on to the node being scanned, so the mark climbs to
            // the top.
            if ("1".equals(dataMap.get("flag"))) {
                dataMap = (Map) root.getData();
                dataMap.put("flag", "1");
            } else {
                list.add(child);
            }
        }
    }

    /**
     * Joins the budget tree and the apply tree under a synthetic root with id "" and text 模板分类.
     * The budget builder must run first, because it starts a fresh node map in the cache that the
     * apply builder then extends. Either subtree may be missing; with both missing, null is
     * returned.
     */
    private TreeNode getAllNode() {
        TreeNode rootNode = null;
        TreeNode budgetNodes = getAllBudgetTemplateNode();
        TreeNode applyNodes = getAllApplyTemplateNode();
        List<TreeNode> children = new ArrayList<>(16);
        if (budgetNodes != null) {
            budgetNodes.setText(ResManager.loadKDString("预算模板", "TemplateUserPermPlugin_18", "epm-eb-formplugin", new Object[0]));
            children.add(budgetNodes);
        }
        if (applyNodes != null) {
            applyNodes.setText(ResManager.loadKDString("申报模板", "TemplateUserPermPlugin_19", "epm-eb-formplugin", new Object[0]));
            children.add(applyNodes);
        }
        // The synthetic root gets flag "0" so it is never taken for a template.
        if (budgetNodes != null ||
                applyNodes != null) {
            rootNode = new TreeNode("", "", ResManager.loadKDString("模板分类", "TemplateUserPermPlugin_20", "epm-eb-formplugin", new Object[0]));
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("type", "template");
            dataMap.put("flag", "0");
            rootNode.setData(dataMap);
            rootNode.setChildren(children);
        }
        return rootNode;
    }

    /**
     * Builds the apply template tree of the current model. Apply templates are grouped by their
     * catalog id, and the catalogs are read ordered by level and sequence so a parent comes before
     * its children. Each catalog takes its templates as its children list, and later sub-catalogs
     * are appended to that same list. Every node is also written as JSON into the node map cache
     * for search. The returned root is the last catalog read that has no parent.
     */
    private TreeNode getAllApplyTemplateNode() {
        QFilter modelQf = new QFilter("model", QCP.equals, getModelId());

        Map<String, List<TreeNode>> map = new HashMap<>(16);

        // Reads the node map that getAllBudgetTemplateNode has just stored, so budget and apply
        // nodes end up in one map.
        Map<String, String> treeNodeMapCache = getCache("treeNodeMapCache", HashMap.class, () -> new HashMap<>(16));
        try (
                DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryApplyTemplate",
                        "eb_applytemplate",
                        "id,name,number,templatetype as templatecatalog,templatestatus",
                        new QFilter[]{modelQf}, "number")) {

            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "1");
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);

                // Templates are grouped by catalog id and keep that id as parent id, which
                // expandSearchTreeNode follows upward.
                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);

                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
            }
        }

        TreeNode rootNode = null;

        Map<String, TreeNode> catalogMap = new HashMap<>(16);

        try (DataSet catalogDataSet = QueryServiceHelper.queryDataSet("queryApplyTemplateCatalog",
                // 模板目录
                "eb_applytemplatelog",
                "id,name,number,parent", modelQf.toArray(), "level,sequence")) {

            // A catalog whose parent is empty or "0" is a root; any other catalog is attached to
            // its parent, which the level ordering makes sure was read earlier.
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "0");
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);

                catalogMap.put(next.getString("id"), treeNode);

                String parent = next.getString("parent");
                // Each parentless catalog replaces rootNode, so the last one read is the one
                // returned.
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    rootNode = treeNode;
                } else {
                    treeNode.setParentid(parent);
                    TreeNode treeNode1 = catalogMap.get(parent);
                    List<TreeNode> children = treeNode1.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        treeNode1.setChildren(children);
                    }
                    children.add(treeNode);
                }

                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));

                // setChildren replaces the list, so it is done on the catalog's own row, before
                // any of its sub-catalogs are read and appended to that same list.
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }

            }
        }

        // Stores the combined map of budget and apply nodes under "treeNodeMapCache".
        putCache("treeNodeMapCache", treeNodeMapCache);

        return rootNode;
    }

    /**
     * Builds the budget template tree of the current model in the same way as the apply tree, with
     * three differences. It starts a new node map instead of extending the cached one. It keeps
     * only the first parentless catalog as root. It skips catalogs whose parent was not read
     * earlier, which also leaves out their templates and sub-catalogs. Budget template ids are
     * cached under "templatecacheids".
     */
    private TreeNode getAllBudgetTemplateNode() {
        QFilter modelQf = new QFilter("model", QCP.equals, getModelId());

        Map<String, List<TreeNode>> map = new HashMap<>(16);

        Set<String> templateIds = new HashSet<>(16);

        // A new map is used, so any nodes of a previously loaded model are dropped from the cache.
        Map<String, String> treeNodeMapCache = new HashMap<>(128);

        try (
                DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryebtemplate",
                        "eb_templateentity",
                        "id,name,number,templatecatalog,templatetype,templatestatus",
                        new QFilter[]{modelQf}, "number")) {

            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                templateIds.add(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "1");
                dataMap.put("templatetype", "0");
                treeNode.setData(dataMap);

                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);

                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
            }
        }
        // Stores every budget template id of the model under "templatecacheids".
        putCache("templatecacheids", templateIds);

        TreeNode rootNode = null;

        Map<String, TreeNode> catalogMap = new HashMap<>(16);

        // Catalogs come ordered by level and then sequence, so a parent is read before its
        // children.
        try (DataSet catalogDataSet = QueryServiceHelper.queryDataSet("querytemplatecatalog",
                // 模板目录
                "eb_templatecatalog",
                "id,name,number,parent", modelQf.toArray(), "level,sequence")) {

            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "0");
                dataMap.put("templatetype", "0");
                treeNode.setData(dataMap);

                catalogMap.put(next.getString("id"), treeNode);

                String parent = next.getString("parent");
                // Later parentless catalogs are skipped entirely, neither added to the tree nor
                // written to the node map.
                if (StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    if (rootNode != null) {
                        // 只保留第一个根目录
                        continue;
                    } else {
                        rootNode = treeNode;
                    }
                } else {

                    // Catalogs whose parent was skipped or not yet read are dropped, and so is
                    // everything under them.
                    TreeNode treeNode1 = catalogMap.get(parent);
                    if (treeNode1 == null) {
                        // 上级目录不存在时跳过
                        continue;
                    }
                    treeNode.setParentid(parent);
                    List<TreeNode> children = treeNode1.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        treeNode1.setChildren(children);
                    }
                    children.add(treeNode);
                }

                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));

                // Done on the catalog's own row, before any of its sub-catalogs are read and
                // appended to that same list.
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }

            }
        }
        putCache("treeNodeMapCache", treeNodeMapCache);

        return rootNode;
    }

    /**
     * Runs the revocation once the user confirms with Yes. Selected allocated rows without a
     * record id are ignored. The user and group numbers of the records are read for the log before
     * the records are deleted. Then the matching eb_templateuser_entity rows of the current model
     * are deleted, the grid rows are removed and an operation log entry is written.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the revocation dialog with a Yes result is handled; other confirm dialogs are left
        // to the base class.
        if ("handleCancelAllocate".equals(callBackId) &&
                messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {

            String showWay = getCache("showWay", String.class);
            if (StringUtils.isEmpty(showWay)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择展示方式。", "TemplateUserPermPlugin_17", "epm-eb-formplugin", new Object[0]));
                return;
            }

            EntryGrid entryGrid = this.getControl("entity_allocate");

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entity_allocate");

            List<Long> deleteTemplateIds = new ArrayList<>(16);

            // Grid row indexes match the entry collection, so each selected row's hidden
            // allocate_id gives the stored record id.
            int[] selectedRows = entryGrid.getSelectRows();
            for (int selectedRow : selectedRows) {
                DynamicObject o = entryEntity.get(selectedRow);
                long templateUserId = o.getLong("allocate_id");
                if (IDUtils.isNull(templateUserId)) {
                    continue;
                }
                deleteTemplateIds.add(templateUserId);
            }

            Set<String> userNumbers = new HashSet<>(16);
            Set<Long> userIds = new HashSet<>(16);
            Set<Long> userGroupIds = new HashSet<>(16);
            // Users and groups are looked up before the delete, because the records are gone
            // afterwards. Any user type other than USER is treated as a group.
            DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity", "userid, usertype", new QFilter[]{new QFilter("id", QCP.in, deleteTemplateIds)});
            for (DynamicObject dynamicObject : records) {
                if (UserTypeEnum.USER.getCode().equals(dynamicObject.getString("usertype"))) {
                    userIds.add(dynamicObject.getLong("userid"));
                } else {
                    userGroupIds.add(dynamicObject.getLong("userid"));
                }
            }
            if (userIds.size() != 0) {
                List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(new ArrayList(userIds));
                userInfos.forEach(e -> userNumbers.add((String) e.get("number")));
            }
            if (userGroupIds.size() != 0) {
                Map<Object, DynamicObject> usrGrpInfoMapByIds = TemplatePermQueryUtil.getUsrGrpObjById(new ArrayList<>(userGroupIds));
                usrGrpInfoMapByIds.forEach((key, value) -> userNumbers.add(value.getString("number")));
            }

            // The model's number for the log message comes from the model cache.
            Long modelId = getModelId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

            QFilter filter = new QFilter("id", QCP.in, deleteTemplateIds);
            filter.and("modelid", QCP.equals, modelId);

            // The delete is also limited to the current model, so ids from a grid left over from
            // another model are not deleted.
            DeleteServiceHelper.delete("eb_templateuser_entity", filter.toArray());
            // Removes the same rows from the grid locally instead of rebuilding it from the
            // database.
            this.getModel().deleteEntryRows("entity_allocate", selectedRows);

            writeLog(ResManager.loadKDString("反分配", "TemplateUserPermPlugin_26", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadResFormat("对用户/用户组【%1】反分配体系“%2”的模板权限记录", "TemplateUserPermPlugin_27",
                            "epm-eb-formplugin", new Object[]{String.join("、", userNumbers), modelCacheHelper.getModelobj().getNumber()}));

        }
    }


    /**
     * 根据选中的节点，获取模板类型
     */
    private String getTemplateType(Map<String, Object> selectedNode) {
        String templateType = null;
        // Looks the node up in the cached tree, up to 20 levels deep, and reads the templatetype
        // the tree builders stored: "0" for budget templates, "1" for apply templates. With no
        // cached tree the result is null.
        TreeNode rootNode = getCache("treeCacheName", TreeNode.class);
        if (rootNode != null) {
            TreeNode node = rootNode.getTreeNode((String) selectedNode.get("id"), 20);
            HashMap<String, String> map = (HashMap<String, String>) node.getData();
            templateType = map.get("templatetype");
        }

        return templateType;
    }

    /**
     * 模板id -> 预算模板、申报模板的 id、名称、编码
     */
    private Map<Long,DynamicObject> getTemplate() {
        // Loads id, name and number of every budget template and apply template of the current
        // model into one map keyed by id, used to fill template names on allocation records. An
        // apply template whose id matches a budget template's would replace it, since apply rows
        // are added last.
        Map<Long,DynamicObject> templates = new HashMap<>();
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        // 预算
        DynamicObjectCollection query = QueryServiceHelper.query("querytemplatecatalog", "eb_templateentity", "id, name, number", new QFilter[]{filter}, null);

        // 申报
        DynamicObjectCollection query1 = QueryServiceHelper.query("queryApplyTemplateCatalog", "eb_applytemplate", "id, name, number", new QFilter[]{filter}, null);


        // Budget templates are added first.
        if (query != null) {
            for (DynamicObject o : query) {
                templates.put(o.getLong("id"),o);

            }
        }

        // Apply templates are added second.
        if (query1 != null) {
            for (DynamicObject o : query1) {
                templates.put(o.getLong("id"),o);
            }
        }

        return templates;
    }


}
