/*
 * Drives a list page for examine records (eb_examine), which are grouped into categories
 * (eb_examinecategory) under a chosen model and business model; a left tab switches between a
 * group tree and a template tree. Loading a tab builds its tree, stores it as JSON in the page
 * cache and replays a click on the cached node. That click either fills the bill list, whose
 * filter is built from the cached node, or, for the group-tree root, fills a grid of groups.
 * Toolbar and tree buttons write to the database and then call pageRefresh or initBillList, so the
 * view is rebuilt from stored data. Dialog results and confirmations return through closedCallBack
 * and confirmCallBack, keyed by the action ids declared as constants.
 */
package kd.epm.eb.formplugin.examine;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Acts as several listeners at once: F7 filtering, clicks on both trees, the factory for the list
 * data provider, EB permission checks, and hyperlinks in both the bill list and the group grid.
 * State between events is kept only in the form model and the page cache, never in instance
 * fields.
 */
public class ExamineListPlugin extends MainSubAbstractListPlugin implements BeforeF7SelectListener, TreeNodeClickListener, CreateListDataProviderListener, EBPermission, HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(ExamineListPlugin.class);
    /**
     * Key of the model base-data field; its value feeds getCurModelId and, through it, nearly
     * every query in this class.
     */
    protected static final String MODEL_KEY = "model";
    private static final String BAR_ADD = "baradd";
    private static final String BAR_COPY = "barcopy";
    private static final String BAR_ENABLE = "barenable";
    private static final String BAR_FORBIDDEN = "barforbidden";

    private static final String BTN_MOVE = "btn_move";
    private static final String BAR_REFRESH = "barrefresh";
    private static final String BAR_DELETE = "bardelete";
    private static final String BAR_EXIT = "barexit";
    private static final String TOOLBARAP = "toolbarap";
    private static final String VARIABLE_SET = "variable_set";
    /**
     * Entity and form id of examine records, used for list filters, copy, delete and as the form
     * opened for add and edit.
     */
    public static final String EB_EXAMINE = "eb_examine";
    public static final String EB_EXAMINE_NUMBER_AGC = "eb_examine_number_agc";
    private static final String BTN_ADD = "btnadd";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DELETE = "btndelete";
    private static final String CONFIRM_DELETE_TREE_NODE = "confirmDeleteTreeNode";
    private static final String CONFIRM_DELETE_EXAMINE = "confirmDeleteExamine";
    /**
     * Custom-parameter key under which the clicked group node is passed, byte-serialized, to the
     * group form.
     */
    protected static final String CLICK_NODE_PAGE_PARAM = "clickNodePageParam";
    protected static final String AFTER_AE_EXAMINE = "afterAEExamine";
    /**
     * Field name of the business model on groups, also used as the custom-parameter key that
     * passes the business model id to child forms.
     */
    public static final String BUSINESS_MODEL_KEY = "businessmodel";
    private static final String BILLLISTKEY = "billlistap";
    private static final String FILTER_CONTAINER = "filtercontainerap";
    private static final String LEFT_TAB = "lefttab";
    private static final String EXAMINE_TAB = "examinetab";
    private static final String TEMPLATE_TAB = "templatetab";
    private static final String EXAMINE_GROUP_TREE = "examinegrouptree";
    private static final String TEMPLATE_TREE = "templatetree";
    private static final String EXAMINE_GROUP_LIST = "examinegrouplist";
    private static final String BIZMODEL_KEY = "bizmodel";
    private static final String BIZMODEL_SWITCH = "bizmodelswitch";
    private static final String BIZMODEL_LABEL = "bizmodlelable";
    /**
     * Page-cache keys for the id of the last clicked node in each tree; getClickNodeFromCache
     * looks these ids up in the cached tree of the same kind.
     */
    private static final String CACHE_EXAMINE_GROUP_TREE_NODE = "cacheExamineGroupTreeNodeId";
    private static final String CACHE_TEMPLATE_TREE_NODE = "cacheTemplateTreeNodeId";
    /**
     * Page-cache keys holding each tree's root as JSON. They are rewritten on every tree load and
     * also given to TreeSearchUtil, so searching walks the cached copy.
     */
    private static final String CACHE_TEMPLATE_TREE = "cacheTemplateTree";
    private static final String CACHE_EXAMINEGROUP_TREE = "cacheExamineGroupTree";
    /**
     * Custom-parameter key that carries the whole serialized group tree to the group form.
     */
    public static final String CACHE_EXAMINEGROUP_TREE_PARAM = "cacheExamineGroupTreeParam";
    public static final String EXAMINE_GROUP_CLOSECALLBACK = "examineGroupCloseCallBack";
    private static final String EXAMINE_MOVE_CLOSECALLBACK = "examineMoveCloseCallBack";
    /**
     * Custom-parameter key sent only when editing a group: "1" when ExamineServiceImpl reports the
     * group as a leaf, otherwise "0".
     */
    public static final String LOCK_SIGN = "needLockMemberScope";
    /**
     * Close-callback id of the base-info dialog; its return value is handed on to the full examine
     * form by showExamineAddForm.
     */
    public static final String ADD_EXAMINE_BASE_INFO = "addExamineBaseInfo";
    /**
     * Label control that is shown together with the group grid and hidden whenever the bill list
     * is shown.
     */
    public static final String LABELAP = "labelap";


    /**
     * Registers this plugin as the bill list's data-provider factory, so createListDataProvider
     * can swap in the provider that rewrites display columns. It also binds the filter container
     * to eb_examine, so its common filter columns come from that entity.
     */
    @Override
    public void initialize() {
        super.initialize();

        BillList billList = this.getControl(BILLLISTKEY);
        billList.addCreateListDataProviderListener(this);

        FilterContainer fc = this.getControl(FILTER_CONTAINER);
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId(EB_EXAMINE);
        }
    }

    /**
     * Fills the options of the main-dimension common filter with the dimensions of the current
     * business model. Each option value is "id-number": a dimension with id 123 and number Entity
     * gives "123-Entity". This is the same form the list data provider later splits on "-".
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            if ("maindimension".equals(filterColumn.getFieldName()) && filterColumn instanceof CommonFilterColumn) {
                List<Dimension> dimensionList = getIModelCacheHelper().getDimensionListByBusModel(getCurBizModel());
                List<ComboItem> comboItemList = dimensionList.stream().map(dimension ->
                        new ComboItem(new LocaleString(dimension.getName()), dimension.getId() + "-" + dimension.getNumber())).collect(Collectors.toList());
                ((CommonFilterColumn) filterColumn).setComboItems(comboItemList);
            }
        }
    }

    /**
     * Wires every event this plugin handles: toolbar items, the tree buttons, the business-model
     * switch, the previous/next search buttons of both trees, F7 filtering on the model and
     * business-model fields, hyperlinks on the list and grid, the list filter, left-tab switching,
     * clicks on both trees and Enter in both search boxes.
     */
    @Override
    public void registerListener(EventObject e) {

        //注册启用等按钮的事件
        addItemClickListeners(TOOLBARAP);
        addClickListeners(BTN_ADD, BTN_EDIT, BTN_DELETE, BIZMODEL_SWITCH, "searchbefore", "searchnext", "searchbefore1", "searchnext1");

        BasedataEdit dataEdit = this.getControl(MODEL_KEY);
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }

        dataEdit = this.getControl(BIZMODEL_KEY);
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }

        BillList billList = getControl(BILLLISTKEY);
        billList.addHyperClickListener(this);
        // The list filter is registered as a listener here, and the same setFilter method also
        // overrides the parent's.
        billList.addSetFilterListener(this::setFilter);

        EntryGrid entryGrid = this.getControl(EXAMINE_GROUP_LIST);
        entryGrid.addHyperClickListener(this);

        Tab leftTab = getControl(LEFT_TAB);
        leftTab.addTabSelectListener(this::tabSelected);

        addTreeNodeClickListener(this, EXAMINE_GROUP_TREE);
        addTreeNodeClickListener(this, TEMPLATE_TREE);

        // Each search box is paired with its tree and that tree's page-cache key, so a search runs
        // on the cached JSON rather than on the rendered control.
        addSearchListener("searchap1", EXAMINE_GROUP_TREE, CACHE_EXAMINEGROUP_TREE);
        addSearchListener("searchap2", TEMPLATE_TREE, CACHE_TEMPLATE_TREE);
    }

    /**
     * Resolves the model first, because the business model and both trees are looked up per model;
     * when no model id results, the page stays empty. Otherwise the group tab is loaded by
     * simulating its selection, which builds the tree and fills the list.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, LABELAP);
        initModel();
        if (IDUtils.isEmptyLong(getModelId())) {
            return;
        }
        initBizModel();
        // Passing EXAMINE_TAB explicitly loads the group tree even though no tab event has fired
        // yet.
        tabSelected(new TabSelectEvent(getControl(LEFT_TAB), EXAMINE_TAB));
    }

    /**
     * Picks the business model in this order: the one the user last chose for this model, then
     * getCurBizModel's result. getCurBizModel returns the field value if it still belongs to the
     * model, otherwise the model's default. The name is read from eb_businessmodel to set both the
     * field and the visible label; if that row is missing, neither is changed.
     */
    private void initBizModel() {
        Long curBizModel = UserSelectUtils.getUserSelectBusinessModelId(getView(), getModelId());
        if (IDUtils.isEmptyLong(curBizModel)) {
            curBizModel = getCurBizModel();
        }
        if (IDUtils.isNotNull(curBizModel)) {
            DynamicObject object = QueryServiceHelper.queryOne("eb_businessmodel", "name",
                    new QFilter("id", "=", curBizModel).toArray());
            if (object != null) {
                this.getModel().setValue(BIZMODEL_KEY, curBizModel);
                Label label = this.getControl(BIZMODEL_LABEL);
                label.setText(object.getString("name"));
            }
        }
        // The business-model area is visible only when the parent's isNewEbForm returns false.
        this.getView().setVisible(!isNewEbForm(), "bizmodelflex");
    }

    /**
     * Uses the model remembered for this view. When there is none, the user is told to create a
     * model first and the field stays empty.
     */
    private void initModel() {
        Long modelId = getModelIdAfterCreateNewData();
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL_KEY, modelId);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "ExamineListPlugin_23", "epm-eb-formplugin"));
        }
    }

    /**
     * Restricts F7 lists. The model field is filtered through PluginUtils. The business-model
     * field is limited to rows of the current model, appended to any filters the control already
     * carries, and an empty list is created when it has none.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if ("model".equals(key)) {
            PluginUtils.setModelFilter(event, getView());
        } else if (BIZMODEL_KEY.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
            if (filters == null) {
                filters = new ArrayList<>(16);
            }
            filters.add(new QFilter("model", "=", getCurModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        }
    }

    /**
     * Field changes trigger reloads. A new model re-resolves the business model and refreshes; a
     * new business model updates the label, remembers the choice and refreshes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case MODEL_KEY:
                modelChange();
                break;
            case BIZMODEL_KEY:
                bizModelChange();
                break;
            default:
        }
    }

    /**
     * The choice is saved per model, so returning to this model later restores it through
     * initBizModel. pageRefresh also runs when the field was cleared, in which case getCurBizModel
     * falls back to the default.
     */
    private void bizModelChange() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue(BIZMODEL_KEY);
        if (bizModel != null) {
            Label label = this.getControl(BIZMODEL_LABEL);
            label.setText(bizModel.getString("name"));
            UserSelectUtils.saveUserSelectBusinessModelId(getView(), getModelId(), bizModel.getLong("id"));
        }
        pageRefresh();

    }

    /**
     * An empty new model id leaves the page unchanged. The selection is saved before initBizModel,
     * so the business-model lookup uses the new model.
     */
    private void modelChange() {
        Long newModelId = getCurModelId();
        if (IDUtils.isEmptyLong(newModelId)) {
            return;
        }
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), newModelId);
        initBizModel();
        pageRefresh();
    }

    /**
     * Runs the EB permission check keyed by the clicked control's key before the click handler
     * below is reached.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Control) {
            checkPermission(getView(), ((Control) evt.getSource()).getKey());
        }
    }

    /**
     * A click on the number column of the bill list only runs the edit permission check. A click
     * on a group number in the group grid checks the group permission item, then opens that
     * group's form in edit mode.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String column = event.getFieldName();
        if ("number".equals(column)) {
            checkPermission();
        } else if ("examinegroupnumber".equals(column)) {
            checkExamineGroupPermItem();
            examineGroupHyperlink();
        }
    }

    /**
     * Reads examinegroupid from the grid and looks it up in the cached group tree. The node goes
     * to openExamineGroupPage with "2", so the form receives the same tree and node data as the
     * tree's edit button would send. Nothing opens when the id is not in the cached tree.
     */
    private void examineGroupHyperlink() {
        Object value = getModel().getValue("examinegroupid");
        TreeNode clickNodeFromCache = getClickNodeFromCache(false);
        if (value != null && clickNodeFromCache != null) {
            TreeNode treeNode = clickNodeFromCache.getTreeNode(value.toString(), 10);
            if (treeNode != null) {
                openExamineGroupPage(treeNode, "2");
            }
        }
    }

    /**
     * Finds the permission item registered for this entity's "baredit" operation. The registry
     * value is split on "@" and needs at least three parts, which are passed in order; "a@b@c"
     * gives doEBCheckPermission("a", "b", "c"). With no entry, or fewer parts, no check is made. A
     * blank entity id throws.
     */
    private void checkPermission() {
        String source = getView().getEntityId();
        if (StringUtils.isBlank(source)) {
            throw new KDBizException("view is null.");
        }
        String operation = "baredit";
        Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();
        Map<String, String> entityItems = permItemsMap.get(source);
        if (entityItems != null) {
            String permItem = entityItems.get(operation);
            if (permItem != null) {
                String[] items = permItem.split("@");
                if (items != null && items.length >= 3) {
                    doEBCheckPermission(items[0], items[1], items[2]);
                }
            }
        }
    }

    /**
     * Tree buttons use type "1" for add and "2" for edit. The four search buttons step to the
     * previous (LEFT) or next (RIGHT) match in their tree, using the same tree and cache-key pair
     * as that tree's search box.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case BTN_ADD:
                showTreeAddOrEditForm("1");
                break;
            case BTN_EDIT:
                showTreeAddOrEditForm("2");
                break;
            case BTN_DELETE:
                showTreeDeleteFrom();
                break;
            case BIZMODEL_SWITCH:
                switchBizModel();
                break;
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(EXAMINE_GROUP_TREE, CACHE_EXAMINEGROUP_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(EXAMINE_GROUP_TREE, CACHE_EXAMINEGROUP_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "searchbefore1":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATE_TREE, CACHE_TEMPLATE_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext1":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATE_TREE, CACHE_TEMPLATE_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            default:
                break;
        }
    }

    /**
     * Checks a fixed group permission item for the current user, model, app and entity. A result
     * of 0 passes only if the user has root member permission on the model; otherwise a business
     * exception stops the action. An empty model id skips the check.
     */
    private void checkExamineGroupPermItem() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        Long userId = UserUtils.getUserId();
        int is = checkItemPermission(userId, modelId, getBizAppId(), getView().getEntityId(), "2X2BI4MAEH5Y");
        if (is == 0) {
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("您没有勾稽关系的勾稽关系分组操作权限。", "", "epm-eb-formplugin"));
        }

    }

    /**
     * First half of a move. It needs the group tab, a clicked group other than the root (whose id
     * equals the business model id) and at least one selected examine. It then opens a modal,
     * single-select lookup of groups limited to the current model and business model. The chosen
     * group returns through closedCallBack under EXAMINE_MOVE_CLOSECALLBACK.
     */
    private void moveExamine() {
        Tab control = getControl(LEFT_TAB);
        TreeNode clickNodeFromCache = getClickNodeFromCache(false);
        if (TEMPLATE_TAB.equals(control.getCurrentTab()) || clickNodeFromCache == null
                || clickNodeFromCache.getId().equals(getCurBizModel().toString())) {
            getView().showTipNotification(ResManager.loadKDString("请选中一个勾稽关系分组节点。", "", "epm-eb-formplugin"));
            return;
        }
        BillList list = getControl(BILLLISTKEY);
        ListSelectedRowCollection cards = list.getSelectedRows();
        if (cards == null || cards.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选中要移动的勾稽关系。", "", "epm-eb-formplugin"));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("eb_examinecategory");
        showParameter.setShowApproved(true);
        showParameter.setShowUsed(true);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        QFilter qFilter = new QFilter("model", "=", getModelId()).and("businessmodel", "=", getCurBizModel());
        showParameter.getListFilterParameter().setFilter(qFilter);
        showParameter.setCloseCallBack(new CloseCallBack(this, EXAMINE_MOVE_CLOSECALLBACK));
        getView().showForm(showParameter);
    }

    /**
     * Second half of a move, run when the lookup closes. The target is the first returned row and
     * the source is the clicked group, ignored if it is the root. A return value of any other type
     * leaves the target at 0, so nothing is updated. The page is refreshed in every case that
     * reaches the end.
     */
    private void moveExamine(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        long toExamineGroup = 0;
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnRows = (ListSelectedRowCollection) returnData;
            if (returnRows.isEmpty()) {
                return;
            }
            toExamineGroup = IDUtils.toLong(returnRows.get(0).getPrimaryKeyValue());
        }
        long examineGroupId = 0;
        TreeNode clickNodeFromCache = getClickNodeFromCache(false);
        if (clickNodeFromCache != null && !clickNodeFromCache.getId().equals(getCurBizModel().toString())) {
            examineGroupId = IDUtils.toLong(clickNodeFromCache.getId());
        }
        Set<Long> selectExamineIds = new HashSet<>(16);
        BillList control = getControl(BILLLISTKEY);
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            selectExamineIds.add(IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
        }
        // Both updates use the same parameters: the target group, then each selected id, then the
        // source group. Moving ids 11 and 12 from group 5 to group 9 gives [9, 11, 12, 5]. The
        // trailing group condition means only relation rows and examine rows that still point at
        // the source group change; links to other groups are kept.
        if (IDUtils.isNotEmptyLong(toExamineGroup) && IDUtils.isNotEmptyLong(examineGroupId) && selectExamineIds.size() > 0) {
            try {
                String sql = "update t_eb_examine_relation set fbasedataid = ? where fid in ("
                        + SqlBatchUtils.getBatchParamsSql(selectExamineIds.size()) + ") and fbasedataid =  ? ;";
                String oldDataSql = "update t_eb_examine set fgroup = ? where fid in ("
                        + SqlBatchUtils.getBatchParamsSql(selectExamineIds.size()) + ") and fgroup =  ? ;";
                List<Object> sqlParams = new ArrayList<>(selectExamineIds.size() + 2);
                sqlParams.add(toExamineGroup);
                sqlParams.addAll(selectExamineIds);
                sqlParams.add(examineGroupId);
                DB.execute(DBRoute.of("epm"), sql, sqlParams.toArray());
                DB.execute(DBRoute.of("epm"), oldDataSql, sqlParams.toArray());
                // Clears the model's examine cache after both writes, so later reads see the new
                // groups.
                ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
                getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "", ""));
            } catch (Exception ex) {
                log.error(ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        pageRefresh();
    }

    /**
     * The same permission check as beforeClick, keyed by the toolbar item key.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        checkPermission(getView(), evt.getItemKey());
    }

    /**
     * Routes toolbar items. Enable and disable clear the model's examine cache after saving.
     * Delete clears the cache when the confirmation is shown; the deletion itself runs later in
     * confirmCallBack. Add, copy, enable, disable and move write an operation log entry after
     * their handler returns.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BAR_ADD:
                showExamineBaseInfo();
                this.writeLog(ResManager.loadKDString("勾稽关系新增", "ExamineListPlugin_50", "epm-eb-formplugin"), ResManager.loadKDString("勾稽关系新增按钮操作成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                break;
            case BAR_COPY:
                copyExamine();
                this.writeLog(ResManager.loadKDString("勾稽关系复制", "ExamineListPlugin_50", "epm-eb-formplugin"), ResManager.loadKDString("勾稽关系复制成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                break;
            case BAR_DELETE:
                showExamineDeleteForm();
                ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
                break;

            case BAR_REFRESH:
                pageRefresh();
                break;
            case BAR_EXIT:
                this.getView().close();
                break;
            case BAR_FORBIDDEN:
                changeExamineStatus(BAR_FORBIDDEN);
                ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
                this.writeLog(ResManager.loadKDString("勾稽关系禁用", "ExamineListPlugin_50", "epm-eb-formplugin"), ResManager.loadKDString("勾稽关系禁用成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                break;
            case BAR_ENABLE:
                changeExamineStatus(BAR_ENABLE);
                ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
                this.writeLog(ResManager.loadKDString("勾稽关系启用", "ExamineListPlugin_50", "epm-eb-formplugin"), ResManager.loadKDString("勾稽关系启用成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                break;
            case VARIABLE_SET:
                showVariableSetFrom();
                break;
            case BTN_MOVE:
                moveExamine();
                this.writeLog(ResManager.loadKDString("勾稽关系移动", "ExamineListPlugin_50", "epm-eb-formplugin"), ResManager.loadKDString("勾稽关系移动成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                break;
            case "btn_upgrade":
                upgrade();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the base-info dialog for a new examine; a clicked group is required. If the tree root
     * is clicked, the new examine goes to the SYS_default group of the current model and business
     * model, which loadExamineGroupTree creates when absent. Model, business model and group
     * travel as a byte-serialized ExamineBaseInfo, and the dialog's result continues in
     * showExamineAddForm.
     */
    private void showExamineBaseInfo() {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> paramsMap = new HashMap<>(16);
        TreeNode clickNode = getClickNodeFromCache(false);
        if (clickNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin"));
            return;
        }
        showParameter.setStatus(OperationStatus.ADDNEW);
        ExamineBaseInfo examineBaseInfo = new ExamineBaseInfo();
        examineBaseInfo.setModelId(getCurModelId());
        examineBaseInfo.setBizModelId(getCurBizModel());
        if ("root".equals(clickNode.getLongNumber())) {
            DynamicObject object = QueryServiceHelper.queryOne("eb_examinecategory", "id",
                    new QFilter("model", "=", getModelId()).and("businessmodel", "=", getCurBizModel())
                            .and("code", "=", "SYS_default").toArray());
            examineBaseInfo.setGroup(object.getString("id"));
        } else {
            examineBaseInfo.setGroup(clickNode.getId());
        }
        paramsMap.put("examineBaseInfo", ObjectSerialUtil.toByteSerialized(examineBaseInfo));
        showParameter.setCaption(ResManager.loadKDString("勾稽关系基本信息", "ExamineListPlugin_14", "epm-eb-formplugin"));
        showParameter.setFormId("eb_examine_base_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(paramsMap);
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_EXAMINE_BASE_INFO);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * getUserId and getModelId serve the EB permission hooks. Because the model id comes from the
     * model field, getModelId throws when no model is chosen.
     */
    @Override
    public Long getUserId() {
        return super.getUserId();
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getModelId() {
        return getCurModelId();
    }

    /**
     * Opens eb_rule_varible for type "2" in edit status, with model and type passed as custom
     * parameters. If a record for this model and type exists, its id is set as the primary key so
     * that record is shown; otherwise the form opens without one.
     */
    private void showVariableSetFrom() {
        Map<String, Object> params = new HashMap<>(16);
        long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId).and("type", "=", "2");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rule_varible", "id", qFilter.toArray());
        Long id = null;

        params.put("model", modelId);
        params.put("type", "2");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_rule_varible");
        parameter.setCustomParams(params);
        if (dynamicObject != null) {
            id = dynamicObject.getLong("id");
            parameter.setPkId(id.toString());
        }
        parameter.setCaption(ResManager.loadKDString("变量赋值", "ExamineListPlugin_39", "epm-eb-formplugin"));
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "showvariableset");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Sets status "0" for disable or "1" for enable on each selected examine. Records are loaded
     * in full so that SaveServiceHelper saves whole entities. When enabling, checkExamineRange
     * runs first and throws on a scope clash, so nothing is saved. The list is then reloaded and a
     * success tip is shown.
     */
    private void changeExamineStatus(String statusStr) {
        BillList billList = this.getControl(BILLLISTKEY);
        if (billList.getSelectedRows().size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录。", "ExamineListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        if (BAR_ENABLE.equals(statusStr)) {
            checkExamineRange(billList.getSelectedRows().getPrimaryKeyValues());
        }

        DynamicObject[] doArr = BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
        for (DynamicObject dynamicObject : doArr) {
            dynamicObject.set("status", BAR_FORBIDDEN.equals(statusStr) ? "0" : "1");
        }
        SaveServiceHelper.save(doArr);
        this.writeLog(ResManager.loadKDString("启用/禁用", "ExamineListPlugin_1", "epm-eb-formplugin"), ResManager.loadKDString("启用/禁用成功", "ExamineListPlugin_2", "epm-eb-formplugin"));
        initBillList();

        if (BAR_FORBIDDEN.equals(statusStr)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ExamineListPlugin_32", "epm-eb-formplugin"));
        } else if (BAR_ENABLE.equals(statusStr)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ExamineListPlugin_33", "epm-eb-formplugin"));
        }
    }

    /**
     * Compares each selected examine, read from the database, with every other selected examine
     * and with every examine that listExamineFromRedis returns for the model. Each pair is checked
     * in both orders, and the first clash throws and stops the enable. Collectors.toMap throws if
     * that list holds the same id twice.
     */
    private void checkExamineRange(Object[] ids) {

        Map<Long, ExamineDto> examineDtoMap = ExamineServiceImpl.getInstance().listExamineFromRedis(
                getModelId()).stream().collect(Collectors.toMap(ExamineDto::getId, x -> x));
        Set<Long> longIds = Arrays.stream(ids).map(x -> Long.parseLong(x.toString()))
                .collect(Collectors.toSet());
        List<ExamineDto> examineDtos = ExamineServiceImpl.getInstance().listExamineFromDB(getModelId(), "",
                longIds);
        for (ExamineDto examineDto : examineDtos) {
            for (ExamineDto examineDto1 : examineDtos) {
                //校验规则 适用范围
                this.checkExamineRange(examineDto, examineDto1);
            }
            //对比历史规则
            for (ExamineDto examineDto1 : examineDtoMap.values()) {
                //校验规则 适用范围
                this.checkExamineRange(examineDto, examineDto1);
            }
        }
    }

    /**
     * Two different examines clash only when three things hold: their formula strings are equal,
     * their scopes share at least one key, and no shared key has two non-empty member sets with
     * nothing in common. Shared keys that are empty on either side are ignored. Example: A
     * {Entity: [E1, E2], Account: [X]} and B {Entity: [E2], Account: [Y]} are disjoint on Account,
     * so they do not clash. If B's Account were [X], every shared key would overlap and the
     * exception would name both numbers.
     */
    private void checkExamineRange(ExamineDto examineDto, ExamineDto examineDto1) {
        //跳过自己
        if (examineDto.getId().equals(examineDto1.getId())) {
            return;
        }
        //对比公式
        if (!examineDto1.getFormulaStr().equals(examineDto.getFormulaStr())) {
            return;
        }
        Collection<String> examineAuditPojoNumberStringIntersectionSet = CollectionUtils.intersection(
                examineDto1.getScopes().keySet(), examineDto.getScopes().keySet());
        if (CollectionUtils.isEmpty(examineAuditPojoNumberStringIntersectionSet)) {
            return;
        }
        boolean existEmptyMemberNumberStringIntersectionSet = false;
        for (String ruleAuditPojoNumberString : examineAuditPojoNumberStringIntersectionSet) {
            Set<String> memberNumberStringSet = examineDto1.getScopes()
                    .get(ruleAuditPojoNumberString);
            Set<String> previousMemberNumberStringSet = examineDto.getScopes()
                    .get(ruleAuditPojoNumberString);
            if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                continue;
            }
            if (CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                continue;
            }
            Collection<String> memberNumberStringIntersectionSet = CollectionUtils.intersection(
                    memberNumberStringSet, previousMemberNumberStringSet);
            if (CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
                existEmptyMemberNumberStringIntersectionSet = true;
                break;
            }
        }
        if (existEmptyMemberNumberStringIntersectionSet) {
            return;
        }
        throw new KDBizException(
                ResManager.loadResFormat("%1与%2勾稽关系的适用范围重复，请检查",
                        "RuleErrorInfo_32",
                        "epm-eb-formplugin",
                        examineDto1.getNumber(), examineDto.getNumber()));
    }


    /**
     * Dispatches dialog results. Closing the group form reloads the group tree, closing the group
     * lookup finishes a move, and a non-null result from the base-info dialog opens the full
     * examine form with that result as a string.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionKey = evt.getActionId();
        if (actionKey.equals(EXAMINE_GROUP_CLOSECALLBACK)) {
            loadExamineGroupTree();
        } else if (actionKey.equals(EXAMINE_MOVE_CLOSECALLBACK)) {
            moveExamine(evt);
        } else if (actionKey.equals(ADD_EXAMINE_BASE_INFO)) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            showExamineAddForm(returnData.toString());
        }
    }

    /**
     * Only a Yes answer acts; the callback ids match those set in showTreeDeleteFrom and
     * showExamineDeleteForm.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case CONFIRM_DELETE_TREE_NODE: {
                if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
                    deleteTreeNodes();
                    this.writeLog(ResManager.loadKDString("勾稽关系分组删除", "ExamineListPlugin_50", "epm-eb-formplugin"), ResManager.loadKDString("勾稽关系分组删除成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                }
            }
            break;
            case CONFIRM_DELETE_EXAMINE: {
                if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
                    deleteExamine();
                    this.writeLog(ResManager.loadKDString("勾稽关系删除", "ExamineListPlugin_50", "epm-eb-formplugin"), ResManager.loadKDString("勾稽关系删除成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                }
            }
            break;
            default:
        }
    }

    /**
     * Replaces the list's data provider so that each page of rows is rewritten for display after
     * it is read. Two passes keep queries per page rather than per row. The first gathers member
     * references from every formula, which are then resolved in one batch together with template
     * names; the second rewrites each row.
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {

        //将主维度和公式转换为显示文本
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                DynamicObjectCollection allRows = super.getData(start, limit);
                List<String> membInfoStrList = new ArrayList<>(16);
                // Rows without a formula property are skipped in both passes; the second pass also
                // needs a maindimension property.
                for (DynamicObject row : allRows) {
                    if (!row.containsProperty("formula")) {
                        continue;
                    }
                    String formulaStr = row.getString("formula");
                    ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
                }
                Map<String, Set<String>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(null, membInfoStrList);
                Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums, getCurModelId());
                Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(getModelId());
                IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                for (DynamicObject row : allRows) {
                    if (!row.containsProperty("formula") || !row.containsProperty("maindimension")) {
                        continue;
                    }
                    String formulaStr = row.getString("formula");
                    String maindimension = row.getString("maindimension");
                    String dimNum;
                    // A blank main dimension means the Account dimension. A stored value such as
                    // "123-Entity" yields "Entity", matching the "id-number" values offered by
                    // filterContainerInit.
                    if (StringUtils.isBlank(maindimension)) {
                        dimNum = SysDimensionEnum.Account.getNumber();
                    } else {
                        dimNum = maindimension.split("-")[1];
                    }
                    // The main-dimension cell is replaced by the dimension's name. The formula is
                    // replaced by its display form, built from the resolved members, the template
                    // names and that dimension.
                    Dimension dimension = modelCacheHelper.getDimension(dimNum);
                    row.set("maindimension", dimension.getName());
                    row.set("formula", ExamineServiceHelper.changeFormulaShow(formulaStr, dimMembFullInfo, templateInfoMap, modelCacheHelper.getDimension(dimNum)));
                }
                return allRows;
            }

        });
    }

    /**
     * Replays selection of the current left tab. That rebuilds its tree, re-clicks the cached node
     * and so reloads the list or the grid.
     */
    protected void pageRefresh() {
        Tab tab = getControl(LEFT_TAB);
        tabSelected(new TabSelectEvent(tab, tab.getCurrentTab()));
    }

    /**
     * Expands the node and every descendant, depth first; a null node does nothing.
     */
    protected void spreadAllNode(TreeNode treenode) {
        if (treenode == null) {
            return;
        }
        treenode.setIsOpened(true);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode t : nodes) {
                spreadAllNode(t);
            }
        }
    }

    /**
     * Throws a business exception when no model is selected, so callers always receive a non-null
     * id.
     */
    protected Long getCurModelId() {
        DynamicObject curModel = (DynamicObject) getModel().getValue(MODEL_KEY);
        if (curModel == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "", ""));
        }
        return curModel.getLong("id");
    }

    /**
     * Refuses to delete the root, any subtree that contains the SYS_default group, or groups that
     * still hold examines. Only then does it ask for confirmation; deleteTreeNodes does the actual
     * deletion.
     */
    private void showTreeDeleteFrom() {
        TreeNode clickNode = getClickNodeFromCache(false);
        if (clickNode == null) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) clickNode.getData();
        if (data != null && "root".equals(String.valueOf(clickNode.getLongNumber()))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin"));
            return;
        }
        Set<Long> treeKeys = new LinkedHashSet<>();
        getExamineGroupChildrenNodeIds(treeKeys, clickNode);
        // The ids cover the clicked group and its whole cached subtree, so examines in sub-groups
        // also block deletion. The examine check uses only the single group field.
        QFilter qf = new QFilter("group", "in", treeKeys);
        // 预置的默认勾稽关系组不允许删除
        if (QueryServiceHelper.exists("eb_examinecategory", new QFilter("id", "in", treeKeys).and("code", "=", "SYS_default").toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("预置的默认勾稽关系组不可删除。", "ExamineListPlugin_41", "epm-eb-formplugin"));
            return;
        }
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), EB_EXAMINE, "id", qf.toArray(), "")) {
            if (rows != null && rows.hasNext()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先删除勾稽关系，再删除勾稽关系分组。", "ExamineListPlugin_15", "epm-eb-formplugin"));
                return;
            }
        }

        String msg = ResManager.loadKDString("系统将删除选中的勾稽关系分组，请确认。", "ExamineListPlugin_7", "epm-eb-formplugin");
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DELETE_TREE_NODE, this));
    }

    /**
     * Type "1" adds a child group and type "2" edits the clicked one. Editing the root is refused.
     * Adding is refused when ExamineServiceImpl reports a dimension member scope on the clicked
     * group, as the tip states.
     */
    private void showTreeAddOrEditForm(String type) {
        TreeNode clickNode = getClickNodeFromCache(false);
        if (clickNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin"));
            return;
        }
        if ("root".equals(clickNode.getLongNumber()) && type.equals("2")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin"));
            return;
        }
        if (type.equals("1") && ExamineServiceImpl.getInstance().existDimMemberScope(IDUtils.toLong(clickNode.getId()))) {
            this.getView().showTipNotification(ResManager.loadKDString("该勾稽关系分组设置了维度成员范围，不可以增加下级勾稽关系分组。", "", "epm-eb-formplugin"));
            return;
        }
        openExamineGroupPage(clickNode, type);


    }

    /**
     * Opens the group form modally, passing model, business model, the whole cached group tree and
     * the clicked node as custom parameters. Its close callback reloads the group tree whether or
     * not anything was saved.
     */
    private void openExamineGroupPage(TreeNode clickNode, String type) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_examinecategory");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> paramsMap = new HashMap<>(16);
        paramsMap.put("model", getCurModelId());
        paramsMap.put(BUSINESS_MODEL_KEY, getCurBizModel());
        TreeNode leftTree = getLeftRootFromCache(false);
        paramsMap.put(CACHE_EXAMINEGROUP_TREE_PARAM, ObjectSerialUtil.toByteSerialized(leftTree));
        paramsMap.put(CLICK_NODE_PAGE_PARAM, ObjectSerialUtil.toByteSerialized(clickNode));
        showParameter.setCustomParams(paramsMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, EXAMINE_GROUP_CLOSECALLBACK));
        if (Objects.equal("1", type)) {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("新增分组", "ExamineListPlugin_9", "epm-eb-formplugin"));
        } else {
            // Only edit mode gets the lock flag, which depends on whether the group is a leaf.
            paramsMap.put(LOCK_SIGN, isNeedLockMemberScope(clickNode) ? "1" : "0");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("修改分组", "ExamineListPlugin_11", "epm-eb-formplugin"));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Only disabled examines may be deleted. If any selected id matches a record with status true,
     * the user is told to pick disabled ones and no confirmation is shown.
     */
    private void showExamineDeleteForm() {
        BillList list = getControl(BILLLISTKEY);
        ListSelectedRowCollection cards = list.getSelectedRows();
        if (cards == null || cards.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中要删除的记录。", "ExamineListPlugin_12", "epm-eb-formplugin"));
            return;
        }
        Object[] ids = cards.getPrimaryKeyValues();
        QFilter qf = new QFilter("status", "=", true).and(new QFilter("id", "in", ids));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EB_EXAMINE, "id", qf.toArray());
        if (dynamicObjects.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中禁用的勾稽关系。", "ExamineListPlugin_20", "epm-eb-formplugin"));
            return;
        }
        String msg = ResManager.loadKDString("系统将删除选中的记录，请确认。", "ExamineListPlugin_13", "epm-eb-formplugin");
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DELETE_EXAMINE, this));
    }

    /**
     * Second step of adding an examine, after the base-info dialog returns. It opens eb_examine in
     * a new main tab with these custom parameters: the group (the SYS_default group when the root
     * is clicked), model, business model and the returned base-info string. Closing that tab fires
     * AFTER_AE_EXAMINE.
     */
    private void showExamineAddForm(String examineBaseInfo) {

        BaseShowParameter showParameter = new BaseShowParameter();
        Map<String, Object> paramsMap = new HashMap<>(16);
        TreeNode clickNode = getClickNodeFromCache(false);
        if (clickNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin"));
            return;
        }
        showParameter.setStatus(OperationStatus.ADDNEW);
        if ("root".equals(clickNode.getLongNumber())) {
            DynamicObject object = QueryServiceHelper.queryOne("eb_examinecategory", "id",
                    new QFilter("model", "=", this.getModelId()).and("businessmodel", "=", getCurBizModel()).and("code", "=", "SYS_default").toArray());
            paramsMap.put("group", object.getString("id"));
        } else {
            paramsMap.put("group", clickNode.getId());
        }
        paramsMap.put("model", getCurModelId());
        paramsMap.put(BUSINESS_MODEL_KEY, getCurBizModel());
        paramsMap.put("examineBaseInfo", examineBaseInfo);

        showParameter.setCaption(ResManager.loadKDString("勾稽关系", "ExamineListPlugin_47", "epm-eb-formplugin"));
        showParameter.setFormId(EB_EXAMINE);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParams(paramsMap);
        CloseCallBack closeCallBack = new CloseCallBack(this, AFTER_AE_EXAMINE);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * This runs after confirmation. It deletes the whole subtree, marks the parent as a leaf when
     * no children remain, removes member references for the deleted groups, then reloads the tree.
     */
    private void deleteTreeNodes() {
        TreeNode clickNode = getClickNodeFromCache(false);
        if (clickNode == null) {
            return;
        }
        Set<Long> treeKeys = new LinkedHashSet<>();
        getExamineGroupChildrenNodeIds(treeKeys, clickNode);
        // The subtree ids come from the cached tree, so the clicked group and all its descendants
        // are deleted in one call.
        DeleteServiceHelper.delete("eb_examinecategory", new QFilter("id", "in", treeKeys).toArray());
        // The parent becomes a leaf only when it has no other children left.
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_examinecategory", "isleaf", new QFilter("id", "=", IDUtils.toLong(clickNode.getParentid())).toArray());
        if (object != null && !QueryServiceHelper.exists("eb_examinecategory",
                new QFilter("parent", "=", IDUtils.toLong(clickNode.getParentid())).toArray())) {
            object.set("isleaf", 1);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
        // The member-quote service is called by name through DispatchServiceHelper, with the
        // ExamineGroup resource type and the same id set that was deleted.
        DispatchServiceHelper.invokeBizService("epm", "eb",
                "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.ExamineGroup.getType(), treeKeys});
        this.writeLog(ResManager.loadKDString("删除", "ExamineListPlugin_16", "epm-eb-formplugin"), ResManager.loadKDString("删除勾稽关系分组成功", "ExamineListPlugin_17", "epm-eb-formplugin"));
        loadExamineGroupTree();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExamineListPlugin_22", "epm-eb-formplugin"));
    }

    /**
     * The delete filter again requires status false, so enabled records among the selection stay.
     * When at least one row is deleted, member references are removed for all selected ids, not
     * only the deleted ones. When none is deleted, a tip asks for disabled records.
     */
    private void deleteExamine() {
        BillList billList = getControl(BILLLISTKEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录。", "ExamineListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        Object[] ids = selectedRows.getPrimaryKeyValues();
        QFilter qf = new QFilter("status", "=", false).and(new QFilter("id", "in", ids));
        int deleteRows = DeleteServiceHelper.delete(EB_EXAMINE, qf.toArray());
        if (deleteRows > 0) {
            deleteDimQuote(ids);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExamineListPlugin_22", "epm-eb-formplugin"));
            this.writeLog(ResManager.loadKDString("删除", "ExamineListPlugin_16", "epm-eb-formplugin"), ResManager.loadKDString("已禁用的勾稽关系删除成功", "ExamineListPlugin_19", "epm-eb-formplugin"));
            initBillList();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选中禁用的勾稽关系。", "ExamineListPlugin_20", "epm-eb-formplugin"));
        }
    }

    /**
     * Converts the ids to longs and removes member-quote references of the Examine resource type;
     * null or no ids means no call.
     */
    private void deleteDimQuote(Object[] ids) {
        if (ids == null || ids.length == 0) return;
        Set<Long> resourceIds = Sets.newHashSetWithExpectedSize(ids.length);
        for (Object id : ids) {
            resourceIds.add(IDUtils.toLong(id));
        }
        DispatchServiceHelper.invokeBizService("epm", "eb",
                "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.Examine.getType(), resourceIds});
    }

    /**
     * Log entries carry the app id and entity number supplied by the parent class.
     */
    @Override
    public void writeLog(String opName, String opDescription) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
    }

    /**
     * Adds the node's id, then recurses pre-order into its children. Every id must parse as a
     * long. The group-tree root's id is the business model id, so a root click yields that id plus
     * every group id.
     */
    private void getExamineGroupChildrenNodeIds(Set<Long> ids, TreeNode curNode) {
        List<TreeNode> children = curNode.getChildren();
        ids.add(Long.parseLong(curNode.getId()));
        if (children != null) {
            for (TreeNode child : children) {
                getExamineGroupChildrenNodeIds(ids, child);
            }
        }

    }

    /**
     * Only the start node is tested for type "template". Its descendants are collected by
     * getExamineGroupChildrenNodeIds, which adds every descendant id whatever its type. Starting
     * at a catalog therefore gives the ids of the catalogs and templates below it, but not the
     * catalog itself.
     */
    private void getCurTemplateChildrenNodeIds(Set<Long> ids, TreeNode curNode) {
        List<TreeNode> children = curNode.getChildren();
        Object dataMap = curNode.getData();
        if (dataMap != null && "template".equals(((Map<String, String>) dataMap).get("type"))) {
            ids.add(Long.parseLong(curNode.getId()));
        }
        if (children != null) {
            for (TreeNode child : children) {
                getExamineGroupChildrenNodeIds(ids, child);
            }
        }

    }

    /**
     * Every list query is limited to the current model, then narrowed by the current tab's cached
     * node. The log lines record the filters before and after.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        log.info("examine filter start");
        super.setFilter(e);
        e.getQFilters().add(new QFilter("model", "=", this.getModelId()));
        Tab leftTab = getControl(LEFT_TAB);
        String currentTab = leftTab.getCurrentTab();
        if (TEMPLATE_TAB.equals(currentTab)) {
            templateTabFilter(e);
        } else {
            examineGroupTabFilter(e);
        }
        log.info("examine filter end：" + e.getQFilters().toString());
    }

    /**
     * Examines are matched through their template links. When no template id is found, an id = 0
     * condition is added instead, so the list is never left unfiltered by template.
     */
    private void templateTabFilter(SetFilterEvent e) {
        TreeNode currentNode = getClickNodeFromCache(true);
        Set<Long> templateIds = new LinkedHashSet<>();
        if (currentNode != null) {
            getCurTemplateChildrenNodeIds(templateIds, currentNode);
        }
        if (CollectionUtils.isEmpty(templateIds)) {
            e.getQFilters().add(new QFilter("id", "=", 0L));
        } else {
            e.getQFilters().add(new QFilter("ebtemplates.fbasedataid_id", "in", templateIds));
        }
    }

    /**
     * Matches examines whose main group, or any group in the multi-group field, is the clicked
     * group or one of its descendants. With no cached node, only id 0 is used.
     */
    protected void examineGroupTabFilter(SetFilterEvent e) {
        TreeNode currentNode = getClickNodeFromCache(false);
        Set<Long> groupIds = new LinkedHashSet<>();
        if (currentNode != null) {
            getExamineGroupChildrenNodeIds(groupIds, currentNode);
        } else {
            groupIds.add(0L);
        }
        e.getQFilters().add(new QFilter("group", "in", groupIds).or("mutigroup.fbasedataid_id", "in", groupIds));
    }

    /**
     * Any row opened from the list is shown in eb_examine. In edit status it also gets a
     * serialized ExamineBaseInfo holding the current model and the business model of the examine's
     * group, read by primary key.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        if (!(billShowParameter instanceof BaseShowParameter)) {
            return;
        }
        billShowParameter.setFormId(EB_EXAMINE);
        int statusVal = billShowParameter.getBillStatusValue();
        if (statusVal == BillOperationStatus.EDIT.getValue()) {
            ExamineBaseInfo examineBaseInfo = new ExamineBaseInfo();
            examineBaseInfo.setModelId(getCurModelId());
            DynamicObject object = QueryServiceHelper.queryOne(EB_EXAMINE, "group.businessmodel",
                    new QFilter("id", "=", billShowParameter.getPkId()).toArray());
            if (object != null) {
                examineBaseInfo.setBizModelId(object.getLong("group.businessmodel"));
            }
            billShowParameter.setCustomParam("examineBaseInfo", ObjectSerialUtil.toByteSerialized(examineBaseInfo));
        }
    }

    /**
     * Builds a copy of each selected examine, then saves all copies in one call. A failure while
     * building any copy throws before anything is saved. The list is reloaded afterwards.
     */
    private void copyExamine() {
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL_KEY);
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExamineListPlugin_34", "epm-eb-formplugin"));
            return;
        }
        BillList list = getControl(BILLLISTKEY);
        ListSelectedRowCollection cards = list.getSelectedRows();
        if (cards == null || cards.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中要复制的记录。", "ExamineListPlugin_34", "epm-eb-formplugin"));
            return;
        }
        List<DynamicObject> copySchemes = new ArrayList<>(16);
        Object[] ids = cards.getPrimaryKeyValues();
        for (Object id : ids) {
            copySchemes.add(getCopyScheme(id));
        }
        SaveServiceHelper.save(copySchemes.toArray(new DynamicObject[0]));
        initBillList();
    }

    /**
     * Copies every field except number and name. Both get the suffix returned by getCopyIndex for
     * this entity and model, so number N with suffix S becomes NS. The copy gets a new global id,
     * starts disabled ("0"), records the current user and time as creator and modifier, and then
     * gets copy defaults from BgmdMainSubControlHelper. A number over 50 characters or a name over
     * 80 throws.
     */
    private DynamicObject getCopyScheme(Object id) {
        Long pkId = ConvertUtils.toLong(id);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pkId, EB_EXAMINE);
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("获取勾稽关系信息失败", "ExamineListPlugin_35", "epm-eb-formplugin"));
        }
        DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject(EB_EXAMINE);
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("number");
        ignoreKeys.add("name");
        DynamicObjectUtils.copy(scheme, scheme_copy, ignoreKeys);

        long schemeId = DB.genGlobalLongId();
        String number = scheme.getString("number");
        String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number, EB_EXAMINE, getModelId());
        String number_copy = number + indexStr;
        checkNumberLength(number_copy);
        String name_copy = scheme.getString("name") + indexStr;
        checkNameLength(name_copy);
        scheme_copy.set("number", number_copy);
        scheme_copy.set("name", name_copy);
        scheme_copy.set("id", schemeId);
        scheme_copy.set("status", "0");
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        scheme_copy.set("creater", userId);
        scheme_copy.set("modifier", userId);
        scheme_copy.set("createdate", now);
        scheme_copy.set("modifydate", now);
        BgmdMainSubControlHelper.getInstance().setDefaultValueWhenCopy(scheme_copy);
        return scheme_copy;
    }

    private void checkNumberLength(String propertyString) {
        if (propertyString.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("勾稽关系复制后编码长度不能超过50。", "ExamineListPlugin_36", "epm-eb-formplugin"));
        }
    }

    private void checkNameLength(String propertyString) {
        if (propertyString.length() > 80) {
            throw new KDBizException(ResManager.loadKDString("勾稽关系复制后名称长度不能超过80。", "ExamineListPlugin_37", "epm-eb-formplugin"));
        }
    }

    protected Long getModelIdAfterCreateNewData() {
        return UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
    }

    private void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        leftTabSelected(tabKey);
    }

    private void leftTabSelected(String tabKey) {
        if (EXAMINE_TAB.equals(tabKey)) {
            examineTabSelected();
        } else if (TEMPLATE_TAB.equals(tabKey)) {
            templateTabSelected();
        }
    }

    private void examineTabSelected() {
        loadExamineGroupTree();
    }

    private void templateTabSelected() {
        loadTemplateTree();
    }

    /**
     * Dispatches by tree key. The tree loaders also call this directly, with a built event, to
     * replay the cached click.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String treeKey = ((Control) evt.getSource()).getKey();
        if (TEMPLATE_TREE.equals(treeKey)) {
            templateTreeNodeClick(evt);
        } else if (EXAMINE_GROUP_TREE.equals(treeKey)) {
            examineGroupTreeNodeClick(evt);
        }
    }

    /**
     * Remembers the clicked template node and shows the bill list in place of the group grid;
     * setFilter then reads that node.
     */
    private void templateTreeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        putClickNodeToCache(nodeId, true);
        getView().setVisible(true, BILLLISTKEY, FILTER_CONTAINER);
        getView().setVisible(false, EXAMINE_GROUP_LIST, LABELAP);
        initBillList();
    }

    private void examineGroupTreeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        putClickNodeToCache(nodeId, false);
        // The root node's id equals the business model id. Clicking it shows the grid of groups;
        // any other node shows the bill list filtered to that group's subtree.
        if (StringUtils.equals(nodeId, getCurBizModel().toString())) {
            loadExamineGroupList();
        } else {
            loadCurGroupExamine();
        }
    }

    private void loadCurGroupExamine() {
        getView().setVisible(true, BILLLISTKEY, FILTER_CONTAINER);
        getView().setVisible(false, EXAMINE_GROUP_LIST, LABELAP);
        initBillList();
    }

    /**
     * Fills the group grid with every group of the current business model, ordered by level.
     * Dimension scope values are fetched only for the clicked subtree. Writes are wrapped in
     * beginInit/endInit and the grid is refreshed once with updateView. An empty query clears the
     * grid and skips the column update.
     */
    private void loadExamineGroupList() {
        getView().setVisible(false, BILLLISTKEY, FILTER_CONTAINER);
        getView().setVisible(true, EXAMINE_GROUP_LIST, LABELAP);
        TreeNode clickNode = getClickNodeFromCache(false);
        if (clickNode == null) {
            return;
        }
        Set<Long> groupIds = new LinkedHashSet<>();
        getExamineGroupChildrenNodeIds(groupIds, clickNode);
        Map<Long, Map<String, String>> examineGroupDimMemberScope = ExamineServiceImpl.getInstance().getExamineGroupDimMemberScope(groupIds);
        QFilter qf = new QFilter(BUSINESS_MODEL_KEY, "=", getCurBizModel());
        DynamicObjectCollection examineGroupData = QueryServiceHelper.query("eb_examinecategory",
                "id,code,name,modifier.name,parent.name,modifydate", qf.toArray(), "level");
        if (CollectionUtils.isEmpty(examineGroupData)) {
            this.getModel().deleteEntryData(EXAMINE_GROUP_LIST);
            return;
        }
        this.getModel().beginInit();
        this.getModel().deleteEntryData(EXAMINE_GROUP_LIST);
        int[] index = this.getModel().batchCreateNewEntryRow(EXAMINE_GROUP_LIST, examineGroupData.size());
        int i = 0;
        for (DynamicObject dynamicObject : examineGroupData) {
            DynamicObject rowEntity = getModel().getEntryRowEntity(EXAMINE_GROUP_LIST, index[i]);
            rowEntity.set("examinegroupid", dynamicObject.getLong("id"));
            rowEntity.set("examinegroupnumber", dynamicObject.getString("code"));
            rowEntity.set("examinegroupname", dynamicObject.getString("name"));
            rowEntity.set("parentgroup", dynamicObject.getString("parent.name"));
            rowEntity.set("groupmodifier", dynamicObject.getString("modifier.name"));
            rowEntity.set("modifydate", dynamicObject.getDate("modifydate"));
            Map<String, String> dimMemberScopeMap = examineGroupDimMemberScope.get(dynamicObject.getLong("id"));
            if (dimMemberScopeMap != null && dimMemberScopeMap.size() > 0) {
                for (Map.Entry<String, String> entry : dimMemberScopeMap.entrySet()) {
                    // Scope keys rejected by SysDimensionEnum.include are skipped. Accepted keys
                    // fill the column named by the lower-cased key, the same names getAllDimCols
                    // builds.
                    if (!SysDimensionEnum.include(entry.getKey(), true)) continue;
                    rowEntity.set(entry.getKey().toLowerCase(), entry.getValue());
                }
            }
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView(EXAMINE_GROUP_LIST);
        showHasDataDimCol(groupIds);
    }

    /**
     * Rebuilds the group tree from the database. It first ensures the default group exists, then
     * queries the business model's groups ordered by level, creation date and sequence. It
     * replaces the control's nodes, expands them all and caches the tree JSON. Finally it replays
     * a click on the cached node, or on the root when the cached id is not in the new tree, and
     * focuses that node.
     */
    private void loadExamineGroupTree() {
        presetDefaultExamineGroup();
        QFilter qf = new QFilter(BUSINESS_MODEL_KEY, "=", getCurBizModel());
        DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_examinecategory",
                "id,name,code,parent.id,isleaf,level,businessmodel,modifier.name,parent.name,modifydate", qf.toArray(), "level,createdate,realseq");
        TreeNode leftNode = generateExamineGroupTree(getCurBizModel(),catalogs);
        TreeView treeLeft = this.getControl(EXAMINE_GROUP_TREE);
        treeLeft.deleteAllNodes();
        treeLeft.addNode(leftNode);
        spreadAllNode(leftNode);
        putLeftRootToCache(leftNode, false);
        TreeNode cacheClickNode = getClickNodeFromCache(false);
        if (cacheClickNode == null) {
            cacheClickNode = leftNode;
        }
        treeNodeClick(new TreeNodeEvent(treeLeft, cacheClickNode.getParentid(), cacheClickNode.getId()));
        treeLeft.focusNode(cacheClickNode);
    }

    /**
     * Creates the default group when it is missing: code SYS_default, parent set to the business
     * model id, level 3, leaf, sequence 0. Because its parent is the business model id, it lands
     * directly under the tree root. The group cache is cleared after the save.
     */
    private void presetDefaultExamineGroup() {
        QFilter qFilter = new QFilter("code", "=", "SYS_default");
        qFilter.and("model", "=", getModelId());
        qFilter.and(BUSINESS_MODEL_KEY, "=", getCurBizModel());
        boolean exists = QueryServiceHelper.exists("eb_examinecategory", qFilter.toArray());
        if (!exists) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_examinecategory");
            object.set("code", "SYS_default");
            object.set("name", LanguageUtils.getLocaleValue(ResManager.loadKDString("默认勾稽关系组", "ExamineListPlugin_42", "epm-eb-formplugin"),"ExamineListPlugin_42","epm-eb-formplugin"));
            object.set("model", getModelId());
            object.set("parent", getCurBizModel());
            object.set(BUSINESS_MODEL_KEY, getCurBizModel());
            object.set("level", 3);
            object.set("realseq", 0);
            object.set("isleaf", true);
            object.set("creater", UserUtils.getUserId());
            object.set("createdate", TimeServiceHelper.now());
            object.set("modifier", UserUtils.getUserId());
            object.set("modifydate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{object});
            ExamineServiceImpl.getInstance().clearExamineGroupCache(getModelId());
        }
    }

    /**
     * Builds the group tree from already-queried rows. The root's id is the business model id, it
     * has level 2 in its data, and its long number is "root", which other methods test to detect
     * it. Rows are bucketed by parent id, and a parent of "0" or of the business model id maps to
     * the root.
     */
    public static TreeNode generateExamineGroupTree(Long curBizModel, DynamicObjectCollection catalogs) {
        TreeNode rootNode = new TreeNode("", curBizModel.toString(), ResManager.loadKDString("勾稽关系分组", "ExamineListPlugin_43", "epm-eb-formplugin"));
        Map<String, Object> rootData = new HashMap<>(16);
        rootData.put("level", 2);
        rootData.put("name", rootNode.getText());
        rootNode.setData(rootData);
        rootNode.setLongNumber("root");
        if (CollectionUtils.isNotEmpty(catalogs)) {
            Map<String, List<TreeNode>> nodeMap = new HashMap<>();
            for (DynamicObject catalog : catalogs) {
                String parentId =
                        !"0".equals(catalog.getString("parent.id")) && !curBizModel.toString().equals(catalog.getString("parent.id")) ? catalog.getString("parent.id") : rootNode.getId();
                List<TreeNode> treeNodes = nodeMap.get(parentId);
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>();
                    nodeMap.put(parentId, treeNodes);
                }
                TreeNode treeNode = new TreeNode(parentId, catalog.getString("id"), catalog.getString("name"));
                Map<String, Object> data = new HashMap<>(16);
                data.put("level", catalog.getInt("level"));
                data.put("name", treeNode.getText());
                data.put("catalog", catalog);
                treeNode.setData(data);
                treeNode.setLeaf(catalog.getBoolean("isleaf"));
                treeNode.setLongNumber(catalog.getString("code"));
                // The default group is placed first among its siblings; all other groups keep the
                // query order.
                if ("SYS_default".equals(catalog.getString("code"))) {
                    treeNodes.add(0, treeNode);
                } else {
                    treeNodes.add(treeNode);
                }

            }
            // Attaching starts from the root, so a group whose parent is not among the queried
            // rows is never attached.
            createTree(rootNode, nodeMap, rootNode.getId());
        }
        return rootNode;
    }

    /**
     * Attaches each bucket under its parent node, recursing depth first and appending to any
     * children the node already has.
     */
    private static TreeNode createTree(TreeNode root, Map<String, List<TreeNode>> nodeMap, String headId) {
        List<TreeNode> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = new ArrayList<>(list.size());
                root.setChildren(children);
            }
            for (TreeNode treeNode : list) {
                createTree(treeNode, nodeMap, treeNode.getId());
                children.add(treeNode);
            }
        }
        return root;
    }

    /**
     * Follows the same reload pattern as the group tree: build, replace, expand, cache, then
     * replay the cached click or a click on the root.
     */
    private void loadTemplateTree() {
        TreeNode templateTreeNode = generateTemplateTree();
        TreeView treeLeft = this.getControl(TEMPLATE_TREE);
        treeLeft.deleteAllNodes();
        treeLeft.addNode(templateTreeNode);
        spreadAllNode(templateTreeNode);
        putLeftRootToCache(templateTreeNode, true);
        TreeNode cacheClickNode = getClickNodeFromCache(true);
        if (cacheClickNode == null) {
            cacheClickNode = templateTreeNode;
        }
        treeNodeClick(new TreeNodeEvent(treeLeft, cacheClickNode.getParentid(), cacheClickNode.getId()));
        treeLeft.focusNode(cacheClickNode);
    }

    /**
     * Builds the model's template catalogs with their templates beneath them. Templates are those
     * of the model whose status is not "A" and whose dataset belongs to the business model; they
     * are grouped by catalog id and labelled "number name". The fallback root, with the business
     * model id, is returned when that id is empty or the model has no catalogs.
     */
    private TreeNode generateTemplateTree() {
        Long modelId = getModelId();
        Long curBizModel = getCurBizModel();
        TreeNode rootNode = new TreeNode("", curBizModel.toString(), ResManager.loadKDString("全部", "", ""));
        if (IDUtils.isEmptyLong(curBizModel)) {
            return rootNode;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("templatestatus", "!=", "A");
        qFilter.and("dataset", "in", BusinessModelServiceHelper.getInstance().queryDataSetIds(curBizModel));
        Map<String, List<TreeNode>> templateMap = new HashMap<>(16);
        try (DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryebtemplate", "eb_templateentity",
                "id,name,number,templatecatalog,templatetype,templatestatus", qFilter.toArray(), "number asc")) {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                String id = next.getString("id");
                String number = next.getString("number");
                String name = next.getString("name");
                String templateCatalog = next.getString("templatecatalog");
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                TreeNode treeNode = new TreeNode(templateCatalog, id, number + " " + name, dataMap);
                treeNode.setLongNumber(number);
                List<TreeNode> treeNodes = templateMap.computeIfAbsent(templateCatalog, k -> new ArrayList<>(16));
                treeNodes.add(treeNode);
            }
        }
        // Catalogs arrive ordered by level and sequence, so a parent is already in catalogMap when
        // its child is read. A catalog with no parent, or parent "0", becomes the returned root;
        // when several exist, the last one read wins.
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        try (DataSet catalogDataSet = QueryServiceHelper.queryDataSet("querytemplatecatalog", "eb_templatecatalog", "id,name,number,parent",
                new QFilter("model", "=", modelId).toArray(), "level,sequence")) {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                String id = next.getString("id");
                String number = next.getString("number");
                String name = next.getString("name");
                String parent = next.getString("parent");
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "templatecatalog");
                TreeNode treeNode = new TreeNode("", id, name, dataMap);
                treeNode.setLongNumber(number);
                catalogMap.put(id, treeNode);
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    rootNode = treeNode;
                } else {
                    treeNode.setParentid(parent);
                    TreeNode treeNode1 = catalogMap.get(parent);
                    treeNode1.addChild(treeNode);
                }
                // A catalog's template list becomes its children list, and child catalogs read
                // later are appended to that same list.
                if (templateMap.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = templateMap.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }
            }
        }
        return rootNode;
    }

    /**
     * Simulates a click on the business-model field, which opens its F7 list filtered by
     * beforeF7Select.
     */
    private void switchBizModel() {
        BasedataEdit modelItem = (BasedataEdit) this.getControl("bizmodel");
        modelItem.click();
    }

    /**
     * Blank text shows a tip. Otherwise the lower-cased, trimmed text is searched in the cached
     * tree of the paired tree key.
     */
    private void addSearchListener(String searchKey, String treeKey, String treeCacheKey) {
        Search search = (Search) getView().getControl(searchKey);
        search.addEnterListener(event -> {
            if (event.getText() == null || "".equals(event.getText())) {
                getView().showTipNotification(ResManager.loadKDString("请输入名称后按回车键。", "", "epm-eb-formplugin"));
                return;
            }
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
                    new TreeSearchUtil.TreeSearchParam(treeKey, treeCacheKey));
        });
    }

    private boolean isNeedLockMemberScope(TreeNode clickNode) {
        return ExamineServiceImpl.getInstance().isLeaf(IDUtils.toLong(clickNode.getId()));
    }

    /**
     * Hides every system-dimension column first, then shows only those with a member scope in the
     * given groups. Names rejected by SysDimensionEnum.include are removed from the returned set
     * itself before it is used.
     */
    private void showHasDataDimCol(Set<Long> groupIds) {
        String[] dimCols = getAllDimCols();
        getView().setVisible(false, dimCols);
        Set<String> hasMemberScopeDim = ExamineServiceImpl.getInstance().getHasMemberScopeDim(groupIds);
        hasMemberScopeDim.removeIf(e -> !SysDimensionEnum.include(e, true));
        if (hasMemberScopeDim.size() > 0) {
            getView().setVisible(true, hasMemberScopeDim.toArray(new String[0]));
        }

    }

    /**
     * Column keys are the lower-cased numbers of all system dimensions, in enum order.
     */
    private String[] getAllDimCols() {
        SysDimensionEnum[] values = SysDimensionEnum.values();
        String[] dimCols = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            dimCols[i] = values[i].getNumber().toLowerCase();
        }
        return dimCols;
    }

    /**
     * Looks up the clicked node id of the chosen tree in that tree's cached JSON, passing 20 to
     * getTreeNode. Returns null when no tree is cached or the id is not found. Each call
     * deserializes the whole tree, so the node returned is a new object and changes to it are not
     * kept.
     */
    private TreeNode getClickNodeFromCache(boolean isTemplateTree) {
        TreeNode leftTree = getLeftRootFromCache(isTemplateTree);
        if (leftTree != null) {
            String clickNodeId = this.getPageCache().get(CACHE_EXAMINE_GROUP_TREE_NODE);
            if (isTemplateTree) {
                clickNodeId = this.getPageCache().get(CACHE_TEMPLATE_TREE_NODE);
            }
            return leftTree.getTreeNode(clickNodeId, 20);
        }
        return null;
    }

    protected void putClickNodeToCache(String clickNodeId, boolean isTemplateTree) {
        if (isTemplateTree) {
            this.getPageCache().put(CACHE_TEMPLATE_TREE_NODE, clickNodeId);
        } else {
            this.getPageCache().put(CACHE_EXAMINE_GROUP_TREE_NODE, clickNodeId);
        }

    }

    private TreeNode getLeftRootFromCache(boolean isTemplateTree) {
        if (isTemplateTree) {
            return SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_TEMPLATE_TREE), TreeNode.class);
        }
        return SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_EXAMINEGROUP_TREE), TreeNode.class);
    }

    /**
     * Stores the whole tree as JSON; getClickNodeFromCache and the search helpers read it back.
     */
    protected void putLeftRootToCache(TreeNode rootLeft, boolean isTemplateTree) {
        if (isTemplateTree) {
            this.getPageCache().put(CACHE_TEMPLATE_TREE, SerializationUtils.toJsonString(rootLeft));
        } else {
            this.getPageCache().put(CACHE_EXAMINEGROUP_TREE, SerializationUtils.toJsonString(rootLeft));
        }

    }

    /**
     * Finds the model's default business model: the one whose number is BizModelEnum.AUNNALBUDGET,
     * otherwise any business model of the model. It throws if the model has none. The field's
     * business model is returned only when it still belongs to the model; otherwise the default is
     * returned. Each call runs up to three queries.
     */
    private Long getCurBizModel() {
        Long modelId = getModelId();
        DynamicObject defaultBizModel = QueryServiceHelper.queryOne(
                "eb_businessmodel", "id", new QFilter("model", "=", modelId).and("number", "=", BizModelEnum.AUNNALBUDGET.getNumber()).toArray());
        if (defaultBizModel == null) {
            defaultBizModel = QueryServiceHelper.queryOne(
                    "eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray());
            if (defaultBizModel == null) {
                throw new KDBizException(ResManager.loadKDString("获取默认业务模型失败。", "ExamineListPlugin_44", "epm-eb-formplugin"));
            }
        }
        DynamicObject curBizModel = (DynamicObject) getModel().getValue(BIZMODEL_KEY);
        if (curBizModel == null || !QueryServiceHelper.exists(
                "eb_businessmodel", new QFilter("model", "=", modelId).and("id", "=", curBizModel.getLong("id")).toArray())) {
            return defaultBizModel.getLong("id");
        }
        return curBizModel.getLong("id");
    }

    /**
     * Runs the range-data upgrade for the model and shows the returned message only when it is
     * non-empty.
     */
    private void upgrade() {
        String info = ExamineServiceHelper.getInstance().upgradeExamineRangeData(getModelId());
        if (StringUtils.isNotEmpty(info)) {
            this.getView().showSuccessNotification(info);
        }
    }
}
