/*
 * Runs an ad hoc report query page in which a left tree, built per top tab from data-set catalogs
 * or saved and shared reports, chooses what the right side shows. A catalog node shows a bill
 * list. A leaf node loads a template model, opens an embedded designer page and feeds the model to
 * a spreadsheet processor that renders the report. Almost all state lives in the page cache under
 * string keys. Some keys are scoped per top tab with suffixes such as "_tree", "_nodeid" and
 * "_tabManager", and others per current node with prefixes such as "cache_data_unit", so methods
 * pass state through those keys rather than through fields. The designer sends operations back
 * through dealMsg, which dealOperation routes to loading, saving, sharing and scheme actions,
 * while modal dialogs finish in closedCallBack or confirmCallBack. The report processors are
 * rebuilt in initialize from the cached template type, and the tab manager, spread container and
 * model cache helper are created lazily.
 */
package kd.epm.eb.formplugin.report.query;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.IOperationLog;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.utils.ReportHelper;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import java.util.Collections;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import com.google.common.collect.Lists;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.bos.bill.OperationStatus;
import kd.bos.form.StyleCss;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import com.google.common.collect.Sets;
import java.util.Iterator;
import java.util.LinkedList;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.ebcommon.common.enums.MetricDatatypeEnum;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import java.util.HashSet;
import java.util.LinkedHashSet;
import kd.bos.form.control.Label;
import kd.bos.form.events.SetFilterEvent;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.partition.RowColPartition;
import java.lang.reflect.InvocationTargetException;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import org.apache.commons.beanutils.MethodUtils;

/**
 * 即席查询
 *
 * Form plugin behind the report query page. Data-unit switching and hiding of empty rows or
 * columns go to a DynamicReportProcess or FixReportProcess, chosen by the cached "templatetype".
 *
 * Form plugin behind the report query page. It handles tree clicks, list hyperlinks, share links,
 * target data views, the report tab strip and metric decimal settings, and keeps most page state
 * in the page cache.
 */
public class ReportQueryProcess extends AbstractFormPlugin implements IOperationLog, EBPermission, TreeNodeClickListener, HyperLinkClickListener, SetFilterListener, DynamicPage, MainPage, ReportQueryDesignerConstant {

    private static final Log log = LogFactory.getLog(ReportQueryProcess.class);

    //私有页面缓存key
    public static final String CACHE_TAB = "cache_tab";
    //公共页面缓存key
    public static final String CACHE_VARBASE = "varbaseforeb";
    //modelId
    public static final String CACHE_MODEL = "KEY_MODEL_ID";
    //传递的模板类型
    public static final String CACHE_TEMPLATETYPE = "templatetype";
    //数据集
    public static final String CACHE_DATASET = "dataset";
    //是否报表
    public static final String CACHE_ISREPORT = "isreport";
    //模板对应的维度[带f7]缓存key cache_f7key_dim_map
    public static final String CACHE_F7KEY_DIM_MAP = "cache_f7key_dim_map";
    //当前维度内容是否是可见状态
    public static final String CACHE_DIMCONTENT_VISIABLE = "cache_dimcontent_visiable";
    //所有模型维度
    public static final String CACHE_ALLDIMS = "cache_alldims";
    //业务模型维度
    public static final String CACHE_BIZMODLE_DIMS = "cache_BizModel_dims";
    //锁住还是解锁左侧树缓存key
    public static final String CACHE_LOCKLEFTTREE = "cache_lockLeftTree";
    //左侧树是否可见树缓存key
    public static final String CACHE_LEFTTREE_VISIABLE = "cache_LeftTree_visiable";
    //当前模板模型
    public static final String CACHE_TEMPLATE_MODEL = "TemplateModel";
    //使用到的权控业务规则数据
    public static final String CACHE_BIZRULEIDS_QUERY = "cache_bizRule_query";
    //当前即席查询的id
    public static final String CACHE_REPORTQUERY = "reportqueryid";

    //选择的用户
    public static final String CACHE_SELECTSHEAR = "selectedShares";
    //用户缓存节点的key
    public static final String CACHE_TAR_ = "cache_tar_";
    //报表预览第一个页签的目标方案缓存key
    public static final String CACHE_TAR_SCHEME_FIRST = "cache_tar_scheme_first";
    //列表中选择目标方案后，打开报表时默认加载
    public static final String CACHE_IS_INIT_LOAD_SCHEME = "cache_is_init_load_scheme";
    //科目
    public static final String ACCOUNTDIM = "ACCOUNTDIM";
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    /**
     * Prefix of the dimension F7 field keys; propertyChanged sends every property whose name
     * starts with it to setHiddenDimControl, and getAllF7Map builds keys such as "ebf7_entity"
     * from it.
     */
    private static final String KEY_EBF7_ = "ebf7_";
    private static final String KEY_USERDEFINED_F7_PREFIX = "customize";
    private static final String KEY_METRIC = "metric";
    private static final String KEY_METRIC_POSITION = "ebf7_metric_position";
    private static final String KEY_METRIGROUPFIELD = "metrigroupfield";
    //用于缓存即席查询从消息中心打开单据弹出的下拉选择共享人
    public static final String SELECT_SHARE_USER = "selectshareuser";

    /**
     * closedCallBack and confirmCallBack match these action ids as literal strings, so a value
     * changed here must be changed in those switch cases too.
     */
    private static final String CALLBACK_MODELCLICK = "modelclick";
    private static final String CALLBACK_CATALOG_CLOSE = "catalog_close";
    private static final String CALLBACK_INTEREST_CLOSE = "interest_close";
    private static final String CALLBACK_BASEINFO_CLOSE = "baseinfo_close";
    private static final String CALLBACK_DELETE_REPORTCATALOG_COMFIRM = "delete_reportcatalog_comfirm";
    private static final String CALLBACK_UNINTEREST_COMFIRM = "uninterest_comfirm";
    private static final String CALLBACK_SELECTSHARE_COMFIRM = "selectShares_confirm";
    /**
     * Created or reused by initReportPlugin according to the cached template type and report flag.
     * invokePluginMethod and destory use the dynamic processor when it exists and fall back to the
     * fixed one.
     */
    private DynamicReportProcess dynamicReportProcess = null;
    private DynamicTemplateProcess dynamicTemplateProcess = null;
    private FixReportProcess fixReportProcess = null;

    /**
     * Holds the open report tabs of the current top tab. It is read from the cache once by
     * getTabManager; every later call in the same request returns this same instance whatever tab
     * key it is given. cacheTabManager writes it back after each change.
     */
    private TabManager tabManager = null;

    //页面维度面板
    private static final String PAGEPANEL_PARENT = "pagedimpanel1";
    private static final String PAGEPANEL_PREFIX = "pagedim";
    private static final String PAGEPANEL = "pagedimpanel";

    //行维度面板
    private static final String ROWPANEL_PARENT = "rowdimpanel1";
    private static final String ROWPANEL_PREFIX = "rowdim";
    private static final String ROWPANEL = "rowdimpanel";

    //列维度面板
    private static final String COLPANEL_PARENT = "coldimpanel1";
    private static final String COLPANEL_PREFIX = "coldim";
    private static final String COLPANEL = "coldimpanel";

    //指标维度面板
    private static final String METRICPANEL_PREFIX = "metricdim";
    private static final String METRICPANEL = "metricdimpanel1";

    //全部
    private static final String ALL = "allPoint";

    /**
     * 增加的字段属性值
     */
    private List<IDimension> allDims = new ArrayList<>(16);

    private EntityMetadata entityMeta = null;

    private final static int MAXLEVEL = 20;

    private static final String CACHE_MYREPORT_FIRSTLOAD = "myReportFirstLoad";

    private static final String SCHEME = "scheme";
    private static final String RECORD = "record";
    private static final String DEFAULT = "default";

    /**
     * Gates the "no model" tip in getModelId: once the tip is shown it is set to false, so later
     * lookups stay silent until alertWarn(true) re-arms it.
     */
    private boolean checkErrorDisplayed = true;
    /**
     * Filled by getModelCacheHelper for the model id current at first use, then reused for the
     * rest of the plugin instance.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * Runs before the page events of each request. It rebuilds the report processors from the type
     * cached by an earlier request and then works out the model id by one of three entry routes: a
     * message-center link, a target-data link, or a normal open.
     */
    @Override
    public void initialize() {
        super.initialize();
        // The template type and report flag were cached by setReportCache or afterGetTemplateModel
        // in an earlier request; reading them first lets initReportPlugin rebuild the matching
        // processor before any click is handled.
        String curRepType = this.getCache(CACHE_TEMPLATETYPE);
        String isReport = this.getCache(CACHE_ISREPORT);
        this.initReportPlugin(curRepType, isReport);
        //处理消息中心打开
        String listShowParameter = getPkIdFromMessCenter();
        // A message-center open passes a "/"-separated pkId whose first part is the model id.
        // tabVisible caches that id and hides the model switch, and the share itself is shown
        // later by afterCreateNewData.
        if (StringUtils.isNotEmpty(listShowParameter)) {
            tabVisible(listShowParameter);
            return;
        }

        //处理目标方案打开即席查询
        String tarPkId = this.getPkIdFromTargetData();
        // Opened from target data: the model comes from the KEY_MODEL_ID custom parameter instead
        // of the user's saved choice, and switching models is hidden so the page stays on that
        // model.
        if (StringUtils.isNotEmpty(tarPkId)) {
            this.getView().setVisible(false, new String[]{"modelswitch"});
            String modelId = this.getFromPageModelId();
            this.setCache(CACHE_MODEL, modelId);
            return;
        }

        // Passing false stops getModelId from showing its tip here; afterCreateNewData calls
        // alertWarn(true) for the same lookup and shows it there.
        Long modelIdStr = alertWarn(false);
        if (IDUtils.isNull(modelIdStr)) {
            return;
        }

        this.setCache(CACHE_MODEL, String.valueOf(modelIdStr));
        // Records the concrete plugin class name in the cache under a fixed key.
        this.setCache("thisPluginNameKey", this.getClass().getName());

    }

    /**
     * Wires every control that this plugin reacts to. Tabs, tree, search and bill lists get their
     * own listeners in the helper methods called below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key listed here reaches click(); a key left out of this list never raises a click
        // event on this plugin, even if click() has a case for it.
        List<String> clickCtrKeys = new ArrayList<>(Arrays.asList(
                "expand_all", "shrink_all", "expand_current", "shrink_current", //树展开折叠
                "btn_addnew", "btn_delete", "btn_modify", //编辑、新增、删除菜单项
                "btn_up", "btn_down", //上调、下调
                "searchbefore", "searchnext", //查找
                "modelswitch", //模型切换
                "btn_ok", "btn_cancel", "btn_show", //面板显示关闭以及确认按钮
                "treepanelswitch", "treepanelswitchrpt", //面板显示关闭
                KEY_METRIC_POSITION,
                "lockicon", "unlockicon", //锁定
                "designer_float", "designer_switchlist",
                "designer_ok", "designer_cancel")
        );
        this.addClickListeners(clickCtrKeys.toArray(new String[clickCtrKeys.size()]));
        this.addItemClickListeners("tbmain", "floatmenuap");
        this.addTabListeners();
        this.addTreeNodeListeners();
        this.addTreeSearchListeners();
        this.addListPanelListener();
    }

    /**
     * Sets up the page on its first load. Model filter and panel visibility come first, then the
     * page goes down one of three routes (message center, target data, or normal) that mirror the
     * routes in initialize.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With true, a missing model shows the tip once; the result may be 0, and initData then
        // loads no model object.
        Long modelId = alertWarn(true);
        this.setModelFilter();
        this.initShowPanelStatus();
        //处理消息中心打开
        String listShowParameter = getPkIdFromMessCenter();
        if (StringUtils.isNotEmpty(listShowParameter)) {
            this.shareShow(listShowParameter);
            return;
        }

        //处理目标方案打开即席查询
        String tarPkId = this.getPkIdFromTargetData();
        if (StringUtils.isNotEmpty(tarPkId)) {
            this.getView().setVisible(false, new String[]{"btn_schemesaveas", "selectscheme"});
            this.targetDataShow();
            return;
        }

        // The normal route hides the scheme save-as button and the scheme combo, which only the
        // target-data route uses.
        this.getView().setVisible(false, new String[]{"templatelistpanelap", "btn_schemesaveas", "selectscheme"});

        // Optional tab to open first; initData falls back to "tab_dimset" when it is empty.
        String tabKey = (String) this.getView().getFormShowParameter().getCustomParam("tabkey");
        // Passing "lockicon" gives isLock false, so lockicon is hidden, unlockicon is shown and
        // cache_lockLeftTree becomes "0". The tree therefore starts unlocked, and clicking a
        // report node collapses it.
        this.lockunlockLeftTree("lockicon");
        this.switchShowLeftPanel(true);
        // initData activates the tab and caches the tab key and the model id; the tree itself is
        // built later, when the tab select listener calls clickRefresh.
        this.initData(modelId, tabKey);

        //设置 显示名称/显示长编码 显示类型的过滤条件
        ReportHelper.setLongNameNumDisVisible(modelId, this.getView());
    }


    /**
     * Reacts to two kinds of model change: any dimension F7 field (keys starting with "ebf7_"),
     * and the target scheme combo.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Row, column and page F7 fields update the cached template model and the hidden dimension
        // fields; see setHiddenDimControl.
        if (key.startsWith(KEY_EBF7_)) {
            this.setHiddenDimControl(e);
        }
        // The combo value is a scheme number. The matching eb_reportscheme row for the current
        // target, model and data set supplies saved JSON that becomes the current template model.
        if (key.equals("selectscheme")) {
            String selectScheme = (String) this.getModel().getValue("selectscheme");
            DynamicObject dynamicObject = this.queryOneTarRptScheme(selectScheme);
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择方案", "ReportQueryProcess_70", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String data = dynamicObject.getString("data");
            if (StringUtils.isEmpty(data)) {
                this.getView().showTipNotification(ResManager.loadKDString("该方案无页面维度、行维度、列维度等设置", "ReportQueryProcess_66", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The scheme JSON replaces the cached model before the designer is reopened, so later
            // saves and re-renders use the chosen scheme.
            this.setCache(CACHE_TEMPLATE_MODEL, data);

            this.showInContainerDesigner(TemplateModelJSONUtil.parseITemplateModel(data),false);
        }
    }

    /**
     * Dispatches button clicks by control key. Designer buttons go through checkBeforeOperation so
     * the designer can first hand back its current model.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        // Both values are computed before the switch, and getTreeNodeCacheName throws on an empty
        // tab key, so every click needs cache_tab to be set. For tab "tab_dimset" the tree cache
        // name is "tab_dimset_tree".
        String tabKey = this.getCache("cache_tab");
        String treeNodeName = getTreeNodeCacheName(tabKey);
        switch (key) {
            case "btn_addnew":
                this.newReportCatalog(true);
                break;
            case "btn_delete":
                this.deleteReportCatalog();
                break;
            case "btn_modify":
                this.newReportCatalog(false);
                break;
            case "btn_up":
            case "btn_down":
                this.downAndUpMember(key);
                break;
            // Previous and next search hits are kept by TreeSearchUtil in the page cache under the
            // tree cache name; searchMember in addTreeSearchListeners fills them.
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam("treeviewap",
                                treeNodeName,
                                TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam("treeviewap",
                                treeNodeName,
                                TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "modelswitch":
                this.showModelForm();
                break;
            // The expand and collapse buttons work on the tree deserialized from the page cache,
            // not on the live control, so they follow the last tree that refreshTree cached.
            case "expand_all":
                TreeNode root = this.getCacheTreeNode();
                TreeView tree = (TreeView) this.getControl("treeviewap");
                ReportQueryHelper.spreadAll(tree, root);
                break;
            case "shrink_all":
                root = this.getCacheTreeNode();
                tree = (TreeView) this.getControl("treeviewap");
                ReportQueryHelper.collapseAll(tree, root);
                break;
            case "expand_current":
                tree = (TreeView) this.getControl("treeviewap");
                root = this.getCacheTreeNode();
                ReportQueryHelper.expandCurrentNode(tree, root, this.getView());
                break;
            case "shrink_current":
                tree = (TreeView) this.getControl("treeviewap");
                root = this.getCacheTreeNode();
                ReportQueryHelper.shrinkCurrentNode(tree, root, this.getView());
                break;
            case "btn_show":
                this.setShowDimPanel();
                break;
            case "treepanelswitchrpt":
                //切到左侧树
                this.switchShowLeftPanel(true);
                break;
            case "lockicon":
            case "unlockicon":
                this.lockunlockLeftTree(key);
                break;
            // The floating designer is not opened here. toOpenFloatDesigner sends a command, and
            // the designer's reply reaches openFloatDesigner through dealMsg.
            case "designer_float":
                //切换成浮窗显示
                toOpenFloatDesigner();
                break;
            case "designer_switchlist":
                //切换成列表显示
                checkBeforeOperation("openDesignerListPage");
                break;
            case "treepanelswitch":
                //切换到列表显示
                this.switchShowLeftPanel(false);
                break;
            case "designer_cancel":
                //关闭设计器
                checkBeforeOperation("designer_cancel");
                break;
            // Confirming in the embedded designer is sent as the operation key "designer_ok";
            // closedCallBack also simulates this click after the metric display dialog closes.
            case "designer_ok": //确认按钮
                checkBeforeOperation("designer_ok");
                break;
        }
    }

    /**
     * Handles toolbar and float menu items. Display settings (unit, empty rows and columns, member
     * show type) are applied to the processor and then stored per current node, so
     * afterGetTemplateModel can apply them again when the report reloads.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "modelswitch":
                this.showModelForm();
                break;
            case "btn_interest":
                checkBeforeOperation("checkBeforeInterst");
                break;
            case "btn_uninterest":
                this.clickUnInterest();
                break;
            case "btn_saveasinterest":
                checkBeforeOperation("checkBeforeSaveInterest");
                break;
            case "btn_baseinfo":
                this.openRptQueryInfo(CALLBACK_BASEINFO_CLOSE, "edit");
                break;
            // The unit is the last character of the key, so "btn_unit4" means unit "4". The full
            // key is also cached for the current node so it can be replayed later.
            case "btn_unit0":
            case "btn_unit2":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                this.dataUnitChange(itemKey);
                this.getOrCacheUnit(itemKey);
                break;
            // hideShowEmptyRows(false) makes empty rows invisible and caches "1";
            // afterGetTemplateModel later treats any cached value other than "0" as "hide".
            case "btn_hideemptyrow":
                this.hideShowEmptyRows(false);
                this.getOrCacheHideEmptyRow("1");
                break;
            case "btn_showemptyrow":
                this.hideShowEmptyRows(true);
                this.getOrCacheHideEmptyRow("0");
                break;
            case "btn_hideemptycol":
                this.hideShowEmptyCols(false);
                this.getOrCacheHideEmptyCol("1");
                break;
            case "btn_showemptycol":
                this.hideShowEmptyCols(true);
                this.getOrCacheHideEmptyCol("0");
                break;
            case "btn_refresh":
                this.clickRefresh();
                break;
            // Sharing needs an eb_reportquery row with the node's number created by the current
            // user in this model (judgeIsSaved); otherwise only a confirm message is shown.
            case "btn_share":
                if (judgeIsSaved()){
                    checkBeforeOperation("checkBeforeShare");
                }else {
                    //请先保存后进行分享。
                    showConfirm(ResManager.loadKDString("请先保存后进行分享。", "ReportQueryProcess_75", "epm-eb-formplugin", new Object[0]),itemKey);
                }
                break;
            case "floatmenuitemap":
                this.setShowDimPanel();
                break;
            case "btn_sharerecord":
                this.showShareRepordList();
                break;
            // Export works only when a dynamic report processor exists; fixed reports do nothing
            // here.
            case "exportdata":
                if (dynamicReportProcess != null) {
                    String exportFileName = null;
                    TabManager tabManager = this.getTabManager(this.getCache(CACHE_TAB));
                    TabInfo tabInfo;
                    if (tabManager == null || (tabInfo = tabManager.getSelectedTabInfo()) == null) {
                        exportFileName = this.getView().getFormShowParameter().getCaption();
                    } else {
                        exportFileName = tabInfo.getTabName();
                    }
                    dynamicReportProcess.exportSpread();
                }
                break;
            case "btn_schemesaveas": //点击另存为目标方案按钮
                checkBeforeOperation("checkExistRptTarScheme");
                break;
            // Each show-type key is sent to the dynamic processor, which redraws the member
            // labels; the columns are then refitted and the key is cached for the node.
            case "show_dimname":
            case "show_dimnumber":
            case "show_dimnamenumber":
            case "btn_showsimname":
            case "btn_showsimnamenum":
            case "btn_showlongnumber":
            case "btn_showlongname":
            case "btn_showlongnamenum": {
                //切换显示类型刷新表格数据
                if (dynamicReportProcess != null) {
                    dynamicReportProcess.itemClick(evt);
                    dynamicReportProcess.autoFitCols(true);
                    this.getOrCacheMemberShowType(itemKey);
                }
                break;
            }
            case "btn_querysetting":
                this.toOpenQuerySetting();
                break;
            // Closes the report tab of the focused tree node, or of the cached node when nothing
            // is focused.
            case "btn_close": {
                this.closeTab(this.getCurrentNodeId());
                break;
            }
            case "btn_exit1": {
                showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出即席查询？", "ReportQueryProcess_71", "epm-eb-formplugin", new Object[]{}), itemKey);
                break;
            }
            // Expands or collapses from the top-left cell of the current spreadsheet selection;
            // without a selection nothing happens.
            case "btn_expendrow":
                if (dynamicReportProcess != null) {
                    SpreadSelector selector = dynamicReportProcess.getSpreadSelector();
                    if (selector != null) {
                        dynamicReportProcess.expandAll(selector.getStartRow(), selector.getStartCol());
                    }
                }
                break;
            case "btn_shrinkrow":
                if (dynamicReportProcess != null) {
                    SpreadSelector selector = dynamicReportProcess.getSpreadSelector();
                    if (selector != null) {
                        dynamicReportProcess.collapseAll(selector.getStartRow(), selector.getStartCol());
                    }
                }
                break;
            // Opens the decimal-places dialog; its result comes back in the "metricdisplay" case
            // of closedCallBack.
            case "metricdisplay":
                this.showFormMetricDisplay();
                break;
            default:
                super.itemClick(evt);
        }
    }

    /**
     * Returns whether a share row exists for this report number that the current user has shared
     * in this model. The node data is cast to LinkedHashMap because tree nodes come back from the
     * JSON page cache as maps of that type.
     */
    public boolean isHaveShareRecord(TreeNode treeNode) {
        LinkedHashMap map = (LinkedHashMap) treeNode.getData();
        String number = (String) map.get("number");
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("modelid", "=", this.getModelId()));
        qFilters.add(new QFilter("sharers", "=", UserUtils.getUserId()));
        qFilters.add(new QFilter("number", "=", number));
        // Rows with template types M and E are left out of the check, matching the filter that
        // refreshBillList uses for shared lists.
        qFilters.add(new QFilter("templatetype", "not in", new String[]{"M", "E"}));
        return QueryServiceHelper.exists("eb_reportshare", qFilters.toArray(new QFilter[0]));
    }

    private void expendRow() {
        //展开全部行
        this.getSpreadContainer().expandRowOrColOutlines(10, true, 0, true);
    }

    private void shrinRow() {
        //折叠全部行
        this.getSpreadContainer().expandRowOrColOutlines(10, false, 0, true);
    }

    /**
     * Shows an OK or Cancel box; confirmCallBack receives the given id, and only the cases handled
     * there do anything when the box closes.
     */
    protected void showConfirm(String msg, String callBackId) {
        this.getView()
                .showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(callBackId, this));
    }

    /**
     *打开查询设置页面
     */
    private void toOpenQuerySetting() {
        // Needs a cached template model and throws a business error without one. It opens the
        // query setting page in its "my share node" mode, which reuses the settings cached for the
        // current report.
        String cache_templateModel = this.getCache(CACHE_TEMPLATE_MODEL);
        if (cache_templateModel==null){
            throw new KDBizException(ResManager.loadKDString("获取templateModel失败！", "", "", new Object[0]));
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(cache_templateModel);
        this.openQuerySettingPage(templateModel, true);
    }

    // 维度设置或我的关注页签下向设计器发命令，其他页签刷新模板模型
    private void checkBeforeOperation(String key) {
        // On these two tabs the designer holds the model being edited, so the key is sent to the
        // eb_rptquerydesigner page. The dimdesigner branch of dealMsg is where an operation key
        // comes back with a model, and dealOperation dispatches it there. Other tabs ignore the
        // key and only re-render the cached model.
        String tab = this.getCache(CACHE_TAB);
        if (tab.equalsIgnoreCase("tab_dimset") || tab.equalsIgnoreCase("tab_myinterest")) {
            //发命令
            CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", key);
            sendMsg(this.getView(), commandParam);
        } else {
            refreshTemplateModel();
        }
    }

    //打开报表方案编辑页面
    private void openReportQuerySchemeEditPage(ITemplateModel templateModel) {

        //构造参数
        Map<String, Object> params = new HashMap<>(16);
        // The dialog receives the current model, data set and target id, so the scheme it saves is
        // tied to the same target, model and data set that queryTarRptScheme filters on.
        params.put("model", this.getModelId());
        params.put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        params.put("dataset", this.getDataSetId());
        params.put("tarPkId", this.getPkIdFromTargetData());
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_reportscheme");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("报表方案", "ReportQueryProcess_67", "epm-eb-formplugin", new Object[0]));
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog returns the saved scheme number, which closedCallBack puts into the scheme
        // combo.
        CloseCallBack closeCallBack = new CloseCallBack(this, "btn_schemesaveas");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

	/**
	 * Inserts a scheme numbered "default" that holds the cached template model, tied to the
	 * current target, model and data set; setDefaultSchemeOfTargetData calls it only when
	 * queryOneTarRptScheme("default") found nothing.
	 */
	private void saveDefaultRptTarScheme(){
		DynamicObjectCollection saveDatas = new DynamicObjectCollection();
		final DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_reportscheme");
		scheme.set("number","default");
		scheme.set("name", ResManager.loadKDString("默认方案","ReportQueryProcess_64","epm-eb-formplugin",new Object[]{}));
		// The primary key is generated here rather than left to the save call, so the new row has
		// its id before it is saved.
		long schemeId = GlobalIdUtil.genGlobalLongId();
		scheme.set("id",schemeId);
		long dataSetId = getDataSetId();
		scheme.set("dataset",dataSetId);
		// The JSON stored is whatever TemplateModel is cached at this moment;
		// afterGetTemplateModel caches the model before it calls the code that leads here.
		scheme.set("data",getCache("TemplateModel"));
		scheme.set("model", getModelId());
		scheme.set("targetid", getPkIdFromTargetData());
		scheme.set("creator", UserUtils.getUserId());
		scheme.set("createtime", TimeServiceHelper.now());

		scheme.set("modifier", UserUtils.getUserId());
		scheme.set("modifytime", TimeServiceHelper.now());

		saveDatas.add(scheme);
		if (saveDatas.size() > 0) {
			SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 判断报表和方案关联关系是否存在
	 */
	private boolean checkExistRptTarScheme(final ITemplateModel templateModelNew) {
		// Returns true when a saved scheme for this target, model and data set, the default one
		// included, matches the model from the designer. If that model differs from the cached
		// one, the cache is replaced first. Example: cached model A and designer model B differ,
		// so B is cached, and any scheme whose data compares equal to B gives true.
		final String templateModelCache = getCache("TemplateModel");
		ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateModelCache);
		//不同的ITemplateModel需要处理下
		if(checkTemplateModel(templateModel, templateModelNew)){
			//ITemplateModel已经变化了需要更新
			final String templateModelCacheNew = TemplateModelJSONUtil.toJSONString(templateModelNew);
			// Keeps the cache in step with the designer, so the save-as dialog opened next
			// receives the model the user is looking at.
			setCache("TemplateModel", templateModelCacheNew);
			templateModel = templateModelNew;
		}
		// true keeps the default scheme in the list, so saving an unchanged default model under a
		// new name is also refused.
		final DynamicObjectCollection dynamicObjects = queryTarRptScheme(true);
		if (CollectionUtils.isNotEmpty(dynamicObjects)) {
			for (final DynamicObject dynamicObject : dynamicObjects) {
				final ITemplateModel existTemplateModel = TemplateModelJSONUtil
						.parseITemplateModel(dynamicObject.getString("data"));

				// checkTemplateModel returns true for "different", so false here means this scheme
				// already holds the same settings.
				if(!checkTemplateModel(templateModel, existTemplateModel)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断ITemplateModel是否有变化
	 */
	private boolean checkTemplateModel(final ITemplateModel templateModel,final  ITemplateModel templateModelNew){
		//判断两个ITemplateModel是否相等
		if(templateModel == null || templateModelNew == null){
			// Both models must be present; a null on either side stops the operation with a
			// business error instead of a comparison.
			throw new KDBizException(ResManager.loadKDString("报表数据模型为空！","ReportQueryProcess_54","epm-eb-formplugin",new Object[]{}));
		}
		//维度成员选择
		List<IPageDimensionEntry> pageMembEntry  = templateModel.getPagemembentry();
		//维度成员需要按照维度排下序，维度顺序变化不影响逻辑
		pageMembEntry = pageMembEntry.stream().sorted(Comparator.comparing(e->e.getDimension().getDSeq())).collect(Collectors.toList());
		// Page entries are sorted by dimension sequence before serialising, so the same entries in
		// a different order compare equal. Example: [Period(seq 3), Entity(seq 1)] and [Entity(1),
		// Period(3)] give the same JSON.
		String pageMembEntryStr = SerializationUtils.toJsonString(pageMembEntry);
		List<IPageDimensionEntry> pageMembEntryNew  = templateModelNew.getPagemembentry();
		pageMembEntryNew = pageMembEntryNew.stream().sorted(Comparator.comparing(e->e.getDimension().getDSeq())).collect(Collectors.toList());
		String pageMembEntryStrNew = SerializationUtils.toJsonString(pageMembEntryNew);
		// Each later section is compared as JSON in its stored order, and the first difference
		// returns true at once.
		if(!pageMembEntryStr.equals(pageMembEntryStrNew)){
			return true;
		}
		//固定动态行列
		String areaRangeEntryStr = SerializationUtils.toJsonString(templateModel.getAreaRangeEntry());
		// Unlike page members, area ranges are not sorted, so reordering them counts as a change.
		String areaRangeEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getAreaRangeEntry());
		if(!areaRangeEntryStr.equals(areaRangeEntryStrNew)){
			return true;
		}
		//分区设置
		String partitionSettingStr = SerializationUtils.toJsonString(templateModel.getPartitionSetting());

		String partitionSettingStrNew = SerializationUtils.toJsonString(templateModelNew.getPartitionSetting());
		if(!partitionSettingStr.equals(partitionSettingStrNew)){
			return true;
		}
		//隐藏维度类
		String hideDimEntryStr = SerializationUtils.toJsonString(templateModel.getHidedimentry());
		String hideDimEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getHidedimentry());
		if(!hideDimEntryStr.equals(hideDimEntryStrNew)){
			return true;
		}
		//视角维度
		String viewPointMembEntryStr = SerializationUtils.toJsonString(templateModel.getViewpointmembentry());
		String viewPointMembEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getViewpointmembentry());
		if(!viewPointMembEntryStr.equals(viewPointMembEntryStrNew)){
			return true;
		}
		//维度属性显示
		String pageMembPropEntryStr = SerializationUtils.toJsonString(templateModel.getPagemembpropentry());
		String pageMembPropEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getPagemembpropentry());
		if(!pageMembPropEntryStr.equals(pageMembPropEntryStrNew)){
			return true;
		}
		//表头设置
		String headAreaSettingStr = SerializationUtils.toJsonString(templateModel.getHeadAreaSetting());
		String headAreaSettingStrNew = SerializationUtils.toJsonString(templateModelNew.getHeadAreaSetting());
		if(!headAreaSettingStr.equals(headAreaSettingStrNew)){
			return true;
		}
		//数据模型
		long modelId = templateModel.getModelId();
		long modelIdNew = templateModelNew.getModelId();
		// Two models built on different data models always count as different, even when every
		// other section matches.
		if(modelId != modelIdNew){
			return true;
		}

		return false;
	}

	/**
	 * Reloads the scheme combo from the database, default scheme included, ordered by number, and
	 * selects the given number.
	 */
	private void setSelectSchemeCombo(String selectNumber) {
		DynamicObjectCollection dynamicObjects = queryTarRptScheme(true);

		final List<ComboItem> items = new ArrayList<>(16);
		if (CollectionUtils.isNotEmpty(dynamicObjects)) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				String number = dynamicObject.getString("number");
				final ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(dynamicObject.getString("name")));
				item.setValue(number);
				items.add(item);
			}
			// The combo items are replaced only when schemes exist; with none, the old items stay
			// and only the value is set.
			ComboEdit comboEdit = getControl("selectscheme");
			comboEdit.setComboItems(items);
		}
		// updateView pushes the new value to the client; the value set here also raises
		// propertyChanged for "selectscheme", which loads that scheme's data.
		getModel().setValue("selectscheme", selectNumber);
		getView().updateView("selectscheme");
	}

	/**
	 * Lists the schemes for the current target id, model and data set, ordered by number, reading
	 * id, name, number and data.
	 */
	private DynamicObjectCollection queryTarRptScheme(boolean defaultFlag) {
		final QFilter qFilter1 = new QFilter("targetid", "=", IDUtils.toLong(getPkIdFromTargetData()));
		final QFilter qFilter2 = new QFilter("model", "=", getModelId());
		final QFilter qFilter3 = new QFilter("dataset", "=", getDataSetId());
		// When defaultFlag is false, a number != "default" condition is added to the data set
		// filter.
		if(BooleanUtils.isFalse(defaultFlag)) {
			qFilter3.and(new QFilter("number", "!=", "default"));
		}
		return QueryServiceHelper.query("eb_reportscheme", "id,name,number,data", new QFilter[] { qFilter1, qFilter2 ,qFilter3},"number asc");
	}

	/**
	 * Loads one full scheme by number for the current target, model and data set; the result is
	 * null when there is none, and callers check for that.
	 */
	private DynamicObject queryOneTarRptScheme(String number) {
		final QFilter qFilter1 = new QFilter("number", "=", number);
		final QFilter qFilter2 = new QFilter("targetid", "=", IDUtils.toLong(getPkIdFromTargetData()));
		final QFilter qFilter3 = new QFilter("model", "=", getModelId());
		final QFilter qFilter4 = new QFilter("dataset", "=", getDataSetId());
		return BusinessDataServiceHelper.loadSingle("eb_reportscheme", "id,name,number,data,modifier,modifytime", new QFilter[] { qFilter1, qFilter2,qFilter3,qFilter4 });
	}

	/**
	 * 弹框回调
	 */
	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		// Routes dialog results by action id. Several branches end in clickRefresh, which rebuilds
		// the tree and replays the current node click.
		super.closedCallBack(evt);

		final String key = evt.getActionId();
		// Read once for the branches below; on the data set tab the designer keeps its own state,
		// so some branches skip the refresh there.
		final String tab = getCache("cache_tab");
		switch (key) {
			case "modelclick":
				modelCallBack(evt);
				break;
			case "catalog_close":
				reportCatalogCallBack(evt);
				break;
			// The dialog returns "success" after a save. Whatever the result, the tree is
			// refreshed except on the data set tab, where a refresh would re-open the node and
			// reset the designer.
			case "interest_close":// 目录是否关注回调
				// 刷新目录
				if (evt.getReturnData() != null && evt.getReturnData().toString().equalsIgnoreCase("success")) {
					getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "ReportQueryProcess_76","epm-eb-formplugin",new Object[]{}));
					writeLog(ResManager.loadKDString( "保存", "ReportQueryProcess_80","epm-eb-formplugin",new Object[]{}),ResManager.loadKDString("保存数据集成功", "ReportQueryProcess_81","epm-eb-formplugin",new Object[]{}));
				}
				if(!tab.equalsIgnoreCase("tab_dimset"))
					clickRefresh();

				break;
			case "baseinfo_close":
				// 刷新目录
				if (evt.getReturnData() != null && evt.getReturnData().toString().equalsIgnoreCase("success")) {
					getView().showSuccessNotification(ResManager.loadKDString("基本信息修改成功！", "ReportQueryProcess_2","epm-eb-formplugin",new Object[]{}));
				}
				clickRefresh();
				break;
			// The return data is the new scheme number; on cancel it is null and the combo is left
			// as it was.
			case "btn_schemesaveas":
				// 重新加载方案下拉
				if (evt.getReturnData() != null) {
					// 设置属性
					String schemeNumber = (String)evt.getReturnData();
					setSelectSchemeCombo(schemeNumber);
					getView().showSuccessNotification(ResManager.loadKDString("另存方案成功", "ReportQueryProcess_68","epm-eb-formplugin",new Object[]{}));
				}
				break;
			// The list designer returns template model JSON, which is rendered at once through
			// afterGetTemplateModel; the dimension panel is shown again even when it was
			// cancelled.
			case  "eb_rptquerydesigner_list":
				if (evt.getReturnData() != null) {
					final String templateModelCache = evt.getReturnData().toString();
					final ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateModelCache);
					afterGetTemplateModel(templateModel);
				}
				setShowDimPanel(true);
				break;
			// The query setting page returns a Base64-serialised ShareSettingDto; it is turned
			// into JSON for the cache and for the designer command.
			case "eb_querysetting":
				if (evt.getReturnData() != null) {
					final ShareSettingDto shareSettingDto = (ShareSettingDto) SerializationUtils.deSerializeFromBase64(evt.getReturnData().toString());
					// 共享设置更新
					updateDimPanelVisible(SerializationUtils.toJsonString(shareSettingDto));
				}
				break;
			// The floating designer closed. The embedded designer is re-rendered from the cache
			// only when the designer's node still matches the current node, and not when
			// beforeShowDesigner closed it on purpose, in which case isNoExecuteShowInDesigner is
			// set.
			case "eb_rptquerydesigner":
				setShowDimPanel(true);

				// 设计器节点仍为当前节点时，用缓存的模型重新渲染设计器
				if (Objects.equals(getCache("cache_designer_node_id"), getCurrentNodeId()) && getCache("isNoExecuteShowInDesigner") == null) {
					// The cached model is the one the floating designer last sent through
					// showSettingRpt, so the embedded designer picks up those edits.
					final String templateModelCache = getCache("TemplateModel");
					showInContainerDesigner(TemplateModelJSONUtil.parseITemplateModel(templateModelCache), false);
				}
				break;
			// The dialog returns a JSON map from metric number to decimal places, which is cached
			// for the current node before the report is redrawn.
			case "metricdisplay":
				if (evt.getReturnData() instanceof String) {
					getOrCacheMetricDisplay((String) evt.getReturnData());

					// 若需要关闭弹窗后立马联动，则系统触发「确定」按钮点击
					final Control designerOk = getControl("designer_ok");
					// Simulating the confirm button makes the designer send back its model, which
					// is then rendered with the new decimals; without that button the tree is
					// refreshed instead.
					if (designerOk != null) {
						click(new ClickEvent(designerOk));
					} else {
						clickRefresh();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 更新查询面板可见性
	 */
	private void updateDimPanelVisible(String querySetting) {
		// The setting is cached under "querysetting" plus the report id first, so
		// showInContainerDesigner and openQuerySettingPage read the new value; the command then
		// tells the designer which panels to show.
		CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", "updateDimPanelVisible", new Object[]{querySetting});
		setCache("querysetting" + getCache("reportqueryid"), querySetting);
		sendMsg(getView(), commandParam);
	}

	/**
	 * 确认弹框回调
	 */
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent msgBoxEvt) {
		// The delete and unsave handlers check for Yes themselves. The exit box closes the whole
		// page only when the result is Yes.
		super.confirmCallBack(msgBoxEvt);
		final String callBackId = msgBoxEvt.getCallBackId();
		if (callBackId.equals("delete_reportcatalog_comfirm")) {
			delRptCatalogConfirmCallBack(msgBoxEvt);
		} else if (callBackId.equals("uninterest_comfirm")){
			uninterestConfirmCallBack(msgBoxEvt);
		} else if (callBackId.equals("btn_exit1") && msgBoxEvt.getResult().equals(MessageBoxResult.Yes)) {
			// Closing the view ends the page, so no tab or tree cleanup runs first.
			getView().close();
		}
	}

	/**
	 * The client raises "closeTab" when a report tab's close icon is used; the event argument is
	 * that tab's key, which is the report or data set node id.
	 */
	@Override
	public void customEvent(final CustomEventArgs e) {
		super.customEvent(e);
		final String name = e.getEventName();
		final String key = e.getEventArgs();
		// Other custom events only reach the superclass.
		if ("closeTab".equals(name)){
			closeTab(key);
		}

	}

	/**
	 * Releases one report tab and keeps the tree selection in step. Example with tabs [A, B]:
	 * closing B selects A and replays A's tree click; closing the last tab instead makes the tree
	 * root the current node, shows the tree and refreshes.
	 */
	private void closeTab(String key){
		if (key != null && !key.isEmpty()) {
			String tabKey = getCache("cache_tab");
			TabManager tabManager = getTabManager(tabKey);
			// With no tabs tracked there is nothing to release, and the client is not told to
			// close anything.
			if(tabManager.getTabCount() == 0){
				return;
			}
			tabManager.releaseTabByKey(key);
			getView().executeClientCommand("closeTab", new Object[]{key});
			// After the last tab, the root node id becomes the current node so clickRefresh opens
			// the root catalog list rather than the closed report.
			if(tabManager.getTabCount() == 0){
				// 前台页签关闭完了，就要点击树节点 & 设置缓存
				TreeNode cacheTreeNode = getCacheTreeNode();
				if (cacheTreeNode == null) {
					return;
				}
				// 点击树节点 & 设置缓存
				String curNodeCacheName = getCurNodeCacheName();
				//最后一个节点关闭，重新刷新树节点
				setCache(curNodeCacheName, cacheTreeNode.getId());
				switchShowLeftPanel(true);
				clickRefresh();
			}else{
				// The first remaining tab becomes active and its node is clicked with an empty
				// event source, so the left panel is not collapsed.
				TabInfo firstTabInfo = tabManager.getFirstTabInfo();
				if (Objects.nonNull(firstTabInfo)) {
					tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
					fireClickTreeNodeAndFocus(firstTabInfo.getTabKey());
				}
			}
			// The changed tab list must be written back, or the next request would rebuild the tab
			// that was just closed.
			cacheTabManager(tabKey);
		}
	}

	/**
	 * Key of the spreadsheet control; getSpreadContainer binds to the same "report" key.
	 */
	public String getSpreadKey() {
		return "report";
	}

	/**
	 * Key of the model base data field, whose filters showModelForm reuses.
	 */
	public String getModelSign() {
		return "model";
	}

	private void initReportPlugin(String reporttype, String isReport) {
		// Both ids are optional: the process id comes from the page cache and the task process id
		// from the show parameter, and they are passed unchanged to the processor.
		final Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
		final Long taskProId = (Long) this.getView().getFormShowParameter().getCustomParam("taskprocessid");
		//动态类型：报表用DynamicReportProcess，模板用DynamicTemplateProcess
		if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
			if("1".equals(isReport)) {
				if (dynamicReportProcess == null) {
					dynamicReportProcess = new DynamicReportProcess();
					// Each request re-applies the cached business rules, ids and view to the
					// processor before initialize, because the processor keeps nothing between
					// requests.
					dynamicReportProcess.setNeedCheckPerm(false);
				}
				setReportBizRules(dynamicReportProcess);
				dynamicReportProcess.setTaskProcessId(taskProId);
				dynamicReportProcess.setProcessId(reportProcessId);
				dynamicReportProcess.setView(getView());
				dynamicReportProcess.initialize();
			}else{
				if(dynamicTemplateProcess == null){
					dynamicTemplateProcess = new DynamicTemplateProcess();
				}
				dynamicTemplateProcess.setSpreadKey(getSpreadKey());
				dynamicTemplateProcess.setView(getView());
				dynamicTemplateProcess.initialize();
			}



		} else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
			// A fixed template gets a FixReportProcess with the same rules and ids; reused when it
			// already exists.
			if (fixReportProcess == null) {
				fixReportProcess = new FixReportProcess();
			}
			setReportBizRules(fixReportProcess);
			fixReportProcess.setProcessId(reportProcessId);
			fixReportProcess.setTaskProcessId(taskProId);
			fixReportProcess.setView(getView());
			fixReportProcess.initialize();


		} else {
			// With no known type, spreadsheet callbacks are served by ReportQuerySpreadAction,
			// which forwards allowed client methods to whichever processor exists.
			getView().addService(ISpreadAction.class, new ReportQuerySpreadAction(this));
		}
	}

	private void setReportBizRules(AbstractReportPlugin arPlugin) {
        // Rule ids are cached as a JSON set by afterGetTemplateModel and setDataSetBizRuid. An
        // empty cache or a null plugin leaves the processor's rules unchanged.
        String bizRuleIdsStr = getCache("cache_bizRule_query");
        if (!StringUtils.isEmpty(bizRuleIdsStr) && arPlugin != null) {
            final Set<Long> bizRuleIds = SerializationUtils.fromJsonString(getCache("cache_bizRule_query"), Set.class);
            arPlugin.setBizRules(bizRuleIds);
        }
    }

	private void addTabListeners() {
		// The report tab strip is optional; when present, selecting a report tab is handled by
		// tabReportSelected.
		final Tab tab1 = getControl("reporttab");
		if (tab1 != null) {
			tab1.addTabSelectListener(this::tabReportSelected);
		}
		// The top tab control must exist; changing tabs resets the report type, caches the tab,
		// updates buttons and report tabs and rebuilds the tree.
		final Tab tab = getControl("tabap");
		tab.addTabSelectListener(new TabSelectListener() {
			@Override
			public void tabSelected(final TabSelectEvent evt) {
				// Clearing the type and flag keeps initialize from rebuilding the old tab's report
				// processor on the next request.
				ReportQueryProcess.this.clearCache("templatetype");
				ReportQueryProcess.this.clearCache("isreport");
				final String tab = evt.getTabKey();
				ReportQueryProcess.this.setCache("cache_tab", tab);
				ReportQueryProcess.this.setVisiAndDropByTab(tab);
				ReportQueryProcess.this.refreReportTab(tab);
				ReportQueryProcess.this.clickRefresh();
			}
		});
	}

	/**
	 * Keeps the tree in step with the chosen report tab, using the node id cached for the current
	 * top tab.
	 */
	private void tabReportSelected(TabSelectEvent tabSelectEvent) {
		// 点击树节点，从缓存中取出上次选中的节点 id
		String curCacheNodeKey = getCurNodeCacheName();
		String nodeId = getCache(curCacheNodeKey);
		// 如果已经点击过了，则不再点击
		if (!nodeId.equalsIgnoreCase(tabSelectEvent.getTabKey())) {
			// The click is replayed only when the tab differs from the cached node, so reselecting
			// the current report does not reload it.
			fireClickTreeNodeAndFocus(tabSelectEvent.getTabKey());
		}
	}

	/**
	 * Focuses the tree node whose id equals the report tab key and replays its click.
	 */
	private void fireClickTreeNodeAndFocus(String tabRepKey) {
		// 设置树 focus
		TreeView treeview = getControl("treeviewap");
		TreeNode root = getCacheTreeNode();
		if (root != null) {
			// Search depth 20 is deeper than the 10 used by most other lookups here.
			TreeNode currentNode = root.getTreeNode(tabRepKey, 20);
			if (currentNode != null) {
				treeview.focusNode(currentNode);
				// The empty source tells clickTreeNode that this click was not made by the user,
				// so the left panel stays open.
				TreeNodeEvent event = new TreeNodeEvent("", "", tabRepKey);
				clickTreeNode(event);
			}
		}
	}

	private void addTreeNodeListeners() {
		TreeView tree = getControl("treeviewap");
		// User clicks arrive with a real source, which clickTreeNode uses to collapse the left
		// panel after opening a report when the tree is not locked.
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				ReportQueryProcess.this.clickTreeNode(evt);
			}
		});
	}

    private void addTreeSearchListeners() {
        Search search=this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent evt) {
                // An empty search only shows a tip; otherwise the text is trimmed and lower-cased
                // before matching.
                if ((evt.getText()==null) || "".equals(evt.getText())){
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "ReportQueryProcess_4",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                }

                String tabKey=getCache("cache_tab");
                String treeNodeName= getTreeNodeCacheName(tabKey);
                // Matches are searched in the tree cached for the current top tab; the hits are
                // kept for the previous and next buttons.
                TreeSearchUtil.searchMember(evt.getText().toLowerCase().trim(), getView(),getPageCache(),
                        new TreeSearchUtil.TreeSearchParam("treeviewap",treeNodeName));
            }
        });
    }

    /**
     * Activates the starting tab and caches it with the model id, then loads the model record for
     * the name labels.
     */
    private void initData(Long modelId,String tabKey){

        Tab maintab = this.getControl("tabap");

        // A missing tab parameter opens the data set tab.
        if (StringUtils.isEmpty(tabKey)){
            tabKey="tab_dimset";
        }

        maintab.activeTab(tabKey);

        this.setCache("cache_tab",tabKey);
        this.setCache("KEY_MODEL_ID",String.valueOf(modelId));

        // Only id, number and name are loaded; the record fills the "model" field whose name
        // updateModelLables shows.
        DynamicObject modelObj=CommonServiceHelper.getDynamicObject("epm_model","id",modelId,
                "id,number,name");

        this.getModel().getDataEntity().set("model",modelObj);
        updateModelLables();

    }

    /**
     * Hides all list and report panels until a tree node click decides which one to show.
     */
    private void initShowPanelStatus(){
        this.getView().setVisible(false,"reportpanel","templatelistpanelap","accountpanel","myinterestpanel","myreportlistpanel");
    }

    private void updateModelLables(){

        DynamicObject modelDy=(DynamicObject) this.getModel().getValue("model");
        if (modelDy!=null){
            String modelname=modelDy.getString("name");

            //模型的名称
            setModelLabel(modelname);
        }
    }

    /**
     * Copies the common header fields of a report, share or template record into a BgTemplate for
     * the processors and the cache.
     */
    private BgTemplate getBaseInfoByTemplate(DynamicObject dy){

        BgTemplate templateBaseInfo = new BgTemplate();

        String formId=dy.getDynamicObjectType().getName();

        // The catalog field differs by entity type: a reference object for queries and templates,
        // a plain long for shares. Any other entity type keeps catalog and data set at 0.
        Long catalog=0l,dataSet=0l;
        if (formId.equalsIgnoreCase("eb_reportquery")){
            catalog=dy.getDynamicObject("reportcatalog").getLong("id");
            dataSet=dy.getLong("dataset_id");
        }else if (formId.equalsIgnoreCase("eb_reportshare")){
            catalog=dy.getLong("reportcatalog");
            dataSet=dy.getLong("dataset_id");
        }else if (formId.equalsIgnoreCase("eb_templateentity")){
            catalog=dy.getDynamicObject("templateCatalog").getLong("id");
            dataSet=dy.getLong("dataset_id");
        }

        templateBaseInfo.setId(dy.getLong("id"));
        templateBaseInfo.setName(dy.getString("name"));
        templateBaseInfo.setNumber(dy.getString("number"));
        templateBaseInfo.setDatasetID(dataSet);

        // Records without a data unit property get "0".
        if (dy.getDynamicObjectType().getProperties().containsKey("dataunit")) {
            templateBaseInfo.setDataunit(dy.getString("dataunit"));
        } else{
            templateBaseInfo.setDataunit("0");
        }

        // The variable base is also put into the page cache under "varbaseforeb" so later steps
        // can read it.
        if(dy.getDynamicObjectType().getProperties().containsKey("varbaseforeb")) {
            templateBaseInfo.setVarBase((String)dy.get("varbaseforeb"));
            this.getPageCache().put("varbaseforeb",(String)dy.get("varbaseforeb"));
        }

        // Parses the cached model id; the cache must hold it by now, since Long.parseLong throws
        // on null.
        templateBaseInfo.setModelID(Long.parseLong(this.getCache("KEY_MODEL_ID")));
        templateBaseInfo.setCatalog(catalog);

        return templateBaseInfo;
    }

    private void getMemberIdByNum(IPageDimensionEntry pageDimEntry,Long modelId,
                                  Map<String, Long> defaultDimMember){

        String dimNum = pageDimEntry.getDimension().getNumber();
        // Uses only the first member of the page entry; a number missing in the model cache makes
        // getMember return nothing usable here.
        Member member = getModelCacheHelper().getMember(dimNum, pageDimEntry.getMembers().get(0).getNumber());
        defaultDimMember.put(dimNum, member.getId());
    }

    /**
     * Opens a fixed template: adds its report tab, caches type, header and model data, builds the
     * custom dimension filter, and opens the designer, which later sends "loadFixReport" back
     * through dealMsg.
     */
    private void loadFixReportById(Object tempId){

        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(tempId, "eb_templateentity");

        String templateType=dyna.getString("templatetype");

        // "0" marks a template rather than a report; together with the cached type it decides
        // which processor initReportPlugin builds.
        String isReport="0";

        BgTemplate templateBaseInfo=getBaseInfoByTemplate(dyna);
        handleTab2DyReport(templateBaseInfo);
        ITemplateModel templateModel=null;
        String data=(String)dyna.get("data");
        if (!StringUtils.isEmpty(data)) {
            // Templates without data get a fresh empty model from TemplateFactory.
            this.getPageCache().put("TemplateModel", data);
            templateModel= TemplateModelJSONUtil.parseITemplateModel(data);
        }else{
            templateModel=TemplateFactory.buildTemplateModel();
        }
        templateModel.setTemplateBaseInfo(templateBaseInfo);

        //加载缓存Map
        setReportCache(templateType,isReport,templateModel,data,templateBaseInfo);

        // Expands the page members into the cached custom filter, which getCustomDimMember later
        // reads to choose default members.
        setCustomDimFilterCache(templateModel);

        // Whether the node is a share decides whether the designer shows its float and list
        // buttons.
        boolean isShareNode=isShareNode();
        showInContainerDesigner(templateModel,isShareNode);
    }

    private void loadFixReportByTemplateModel(ITemplateModel templateModel){
        // Default page members come first from the "defalutValue" show parameter, then from the
        // custom dimension filter, then from the first member of each page entry.
        Map<String, Long> customDimMember=getCustomDimMember();

        Map<String, Long> defaultDimMember=new HashMap<>(16);

        String defDimMemberStr=(String) this.getView().getFormShowParameter().getCustomParam("defalutValue");

        // The parameter is a JSON map from dimension number to member id.
        if (defDimMemberStr!=null && !StringUtils.isEmpty(defDimMemberStr)){
            Map<String, Long> defvalueMap = SerializationUtils.fromJsonString(defDimMemberStr, Map.class);
            defaultDimMember=defvalueMap;
        }else if (customDimMember!=null && customDimMember.size()>0){
            defaultDimMember=customDimMember;
        }else{
            for (IPageDimensionEntry p:templateModel.getPagemembentry()){
                getMemberIdByNum(p,this.getModelId(),defaultDimMember);
            }
        }

        String templateType=getCache("templatetype");
        String isReport=getCache("isreport");

        // The processor may be missing when the type was cached only in this request; it is
        // rebuilt from the cached type and flag.
        if (fixReportProcess==null){
            initReportPlugin(templateType,isReport);
        }

        fixReportProcess.setTemplateModel(templateModel);
        fixReportProcess.setDefaultDimMember(defaultDimMember);
        fixReportProcess.afterCreateNewData(null);

        // Virtual mode makes the spreadsheet request its data through the "virtualModelCallBack"
        // callback; isVirtualMode records that in the cache.
        this.getSpreadContainer().setVirtualMode("virtualModelCallBack",true);
        this.getPageCache().put("isVirtualMode","1");
    }

    /**
     * 加载报表，缓存模板信息后在设计器中展示。
     *
     * @param reportQueryId
     */
    private void loadReportById(Object reportQueryId,String baseFormId) {

        // Loads a saved report or a share record of the given entity, caches it as the current
        // report, restores its query setting and opens it in the embedded designer.
        DynamicObject rptQueryDy = BusinessDataServiceHelper.loadSingle(reportQueryId, baseFormId);

        String templateType=rptQueryDy.getString("templatetype");

        // "1" marks a report, which makes initReportPlugin build a DynamicReportProcess.
        String isReport="1";

        BgTemplate templateBaseInfo=getBaseInfoByTemplate(rptQueryDy);
        handleTab2DyReport(templateBaseInfo);
        ITemplateModel templateModel=null;
        String data=(String)rptQueryDy.get("data");
        if (!StringUtils.isEmpty(data)) {
            templateModel=TemplateModelJSONUtil.parseITemplateModel(data);
        }else{
            templateModel=TemplateFactory.buildTemplateModel();
        }

        // Only template records need the custom dimension filter built from their page members.
        if(baseFormId.equalsIgnoreCase("eb_templateentity")){
            setCustomDimFilterCache(templateModel);
        }

        //加载缓存Map
        setReportCache(templateType,isReport,templateModel,data,templateBaseInfo);

        // Restores the dimension view per F7 control before the designer opens.
        cacheDimViews(templateModel);

        // Records from eb_reportshare are opened in share mode, which hides the designer switch
        // buttons.
        boolean isShareNode=baseFormId.equals("eb_reportshare");

        // Every report gets a query setting cache entry, falling back to an empty ShareSettingDto.
        // Because showInContainerDesigner shows btn_querysetting whenever that entry exists, the
        // button is always visible for loaded reports.
        if (rptQueryDy.containsProperty("querysetting")   && StringUtils.isNotEmpty(rptQueryDy.getString("querysetting"))) {
            this.setCache("querysetting" + reportQueryId, rptQueryDy.getString("querysetting"));
            log.info("querySetting isNotEmpty.");
        }else{
            this.setCache("querysetting" + reportQueryId, SerializationUtils.toJsonString(new ShareSettingDto()));
            log.info("querySetting isEmpty.");
        }

        showInContainerDesigner(templateModel,isShareNode);
    }

    /**
     * Renders a dynamic report for a model sent by the designer, using the first member id of each
     * page entry as the default; each entry needs at least one member, or get(0) throws.
     */
    private void loadReportByTemplateModel(ITemplateModel templateModel){

        Map<String, Long> defaultDimMember=new HashMap<>(16);

        // A dimension listed twice keeps its last entry's member.
        templateModel.getPagemembentry().forEach(p->{
            Long l = defaultDimMember.put(p.getDimension().getNumber(),p.getMembers().get(0).getId());
        });

        String templateType=getCache("templatetype");
        String isReport=getCache("isreport");

        if (dynamicReportProcess==null){
            initReportPlugin(templateType,isReport);
        }

        dynamicReportProcess.setTemplateModel(templateModel);
        dynamicReportProcess.setDefaultDimMember(defaultDimMember);
        dynamicReportProcess.afterCreateNewData(null);

        // The toolbar is closed and the display text cleared before virtual mode starts, so the
        // sheet shows only the query result.
        this.getSpreadContainer().closeToolbar();
        this.getSpreadContainer().setDisplayContent("", "", "");

        this.getSpreadContainer().setVirtualMode("virtualModelCallBack",true);

        // Locks "Sheet1" so the query result cannot be edited.
        this.getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        this.getPageCache().put("isVirtualMode","1");
    }

    /**
     * Caches the dimension view id of each page, row and column F7 control from the model's
     * dimension view map.
     */
    private void cacheDimViews(ITemplateModel templateModel) {
        // Passing only an end removes every key ending in "viewId", so views from the previous
        // report cannot leak into this one.
        clearCache(null, "viewId");

        Map<String, Long> dimViews=null;

        if (templateModel != null && templateModel.getDimemsionViews() != null && templateModel.getDimemsionViews().size() > 0) {
            dimViews = templateModel.getDimemsionViews();
            // 键为维度编码，带"_c"后缀为列维，"_r"后缀为行维，无后缀为页面维
            for (Map.Entry<String, Long> entry : dimViews.entrySet()) {
                // Keys look like "ENTITY", "ENTITY_c" or "ENTITY_r". For example, "ENTITY_c"
                // splits into ["ENTITY", "c"] and caches under "ebf7_entity_col" + "viewId".
                String[] keySplit = entry.getKey().split("_");
                String dimNumber = keySplit[0];
                String viewId = entry.getValue() == null ? null : String.valueOf(entry.getValue());
                // A key without "_" is a page dimension; a null view id is cached as null.
                if (keySplit.length == 1) {
                    setCache(getControlKeyByDimNum(dimNumber, "page") + "viewId", viewId);
                } else if (keySplit.length > 1) {
                    if (keySplit[1] != null && keySplit[1].startsWith("c")) {
                        setCache(getControlKeyByDimNum(dimNumber, "col") + "viewId", viewId);
                    } else if (keySplit[1] != null && keySplit[1].startsWith("r")) {
                        setCache(getControlKeyByDimNum(dimNumber, "row") + "viewId", viewId);
                    }
                }
            }
        }
    }

    /**
     * Writes the four keys that describe the open report; the header is byte-serialised, and the
     * model JSON is stored as given, even when null.
     */
    private void setReportCache(String templateType,String isReport,ITemplateModel templateModel,String data,BgTemplate templateBaseInfo){
        this.setCache("templatetype",templateType);
        this.setCache("isreport",isReport);
        this.setCache("bgtemplate_info",ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        this.setCache("TemplateModel",data);
    }

    /**
     * Opens or reuses the report tab keyed by template id, makes it active, redraws the strip and
     * writes the tab list back.
     */
    private void handleTab2DyReport(BgTemplate templateBaseInfo){

        String tabKey=getCache("cache_tab");
        TabManager tabManager=getTabManager(tabKey);

        // Using the record id as the tab key lets tabReportSelected and closeTab map tabs back to
        // tree nodes.
        String reportTabKey=templateBaseInfo.getId().toString();
        TabInfo tabInfo=tabManager.searchTab(reportTabKey);
        if (tabInfo==null){
            tabInfo=new TabInfo(reportTabKey,templateBaseInfo.getName());
            tabManager.addTabInfo(tabInfo);
        }
        tabManager.setSelectTabInfo(reportTabKey);

        Tab reporttab = this.getControl("reporttab");
        reporttab.activeTab(reportTabKey);

        refreReportTab(tabManager);
        cacheTabManager(tabKey);
    }

    /**
     * Key of the cached tree for a tab, e.g. "tab_dimset" gives "tab_dimset_tree"; an empty tab
     * key throws.
     */
    private String getTreeNodeCacheName(String tabKey){

        String result="";
        if (StringUtils.isEmpty(tabKey)){
            throw new KDBizException(ResManager.loadKDString("查看项为空", "ReportQueryProcess_6",
                    "epm-eb-formplugin", new Object[0]));
        }
        // refreshTree writes the tree JSON under this key and getCacheTreeNode reads it.
        result=tabKey+"_tree";
        return result;
    }

    /**
     * Node id key for the current top tab; throws through the overload when cache_tab is empty.
     */
    private String getCurNodeCacheName(){
        String tabKey=getCache("cache_tab");

        String  result=getCurNodeCacheName(tabKey);
        return result;
    }

    /**
     * For "tab_myinterest" the key is "tab_myinterest_nodeid".
     */
    private String getCurNodeCacheName(String tabKey) {

        if (StringUtils.isEmpty(tabKey)) {
            throw new KDBizException(ResManager.loadKDString("查看项为空", "ReportQueryProcess_6",
                    "epm-eb-formplugin", new Object[0]));
        }

        String result = "";
        // Each top tab remembers its own current node under this key.
        result=tabKey+"_nodeid";
        return result;
    }

    /**
     * For "tab_dimset" the key is "tab_dimset_tabManager", where getTabManager and cacheTabManager
     * keep the open report tabs.
     */
    private String getCurTabManagerCacheName(String tabKey){
        if (StringUtils.isEmpty(tabKey)){
            throw new KDBizException(ResManager.loadKDString("查看项为空", "ReportQueryProcess_6",
                    "epm-eb-formplugin", new Object[0]));
        }

        String result="";
        result=tabKey+"_tabManager";
        return result;
    }

    /**
     * Rebuilds the tree control for the current top tab, caches it as JSON and as a TreeModel, and
     * focuses the given node or the root.
     */
    private TreeModel refreshTree(TreeNode selecttreeNode){
        TreeView treeview=getControl("treeviewap");

        // Nodes are removed before the builder runs, so an unsupported tab leaves the tree empty
        // and returns null.
        treeview.deleteAllNodes();

        TemplateCataLogTree root = null;
        Long modelId=getModelId();
        String activeTab=getCache("cache_tab");

        // The data set tab shows catalogs with data set nodes; in target mode only the data sets
        // of the target are added.
        if(activeTab.equalsIgnoreCase("tab_dimset")){

            root= TemplateCataLogTreeBuilder.getDimSetCataTree(modelId,this.getClass().getName());

            if (isFromTargetCusReport()) {
                List<Long> dataSetIds = getDataSetIdsByTarget();
                TemplateCataLogTreeBuilder.addExistDimSetNodes(root, dataSetIds);
            } else {
                TemplateCataLogTreeBuilder.addDimSetNodes(root);
            }

        }else if (activeTab.equalsIgnoreCase("tab_myinterest")){

            // The saved reports tab shows the current user's report catalogs and reports in this
            // model.
            Long userid=getUserId();
            root= TemplateCataLogTreeBuilder.getReportCataTree(modelId,userid,this.getClass().getName());

            TemplateCataLogTreeBuilder.addRptNodes(root,userid,modelId);

        }else{
            // Other tabs return null; clickRefresh then draws a placeholder root through
            // resetRootTree.
            return null;
        }

        if (root == null) {
            return null;
        }

        // The builder output becomes the control's nodes, and the same tree is kept in two forms
        // below.
        TreeModel treeModel=new TreeModel((ITreeNode)root);
        TreeNode treeNode=treeModel.buildEntryTree(treeview);

        if (activeTab.equalsIgnoreCase("tab_myinterest")) {
            for (TreeNode childNode:treeNode.getChildren()){
                if (childNode.getData()!=null){

                }
            }
        }

        String tabKey=getCache("cache_tab");
        String treeNodeName= getTreeNodeCacheName(tabKey);
        // The JSON form is what getCacheTreeNode reads back for node lookups.
        String treeNodeStr= SerializationUtils.toJsonString(treeNode);
        this.setCache(treeNodeName,treeNodeStr);

        TreeSearchUtil.clearSearchPageCache(this.getPageCache(),new TreeSearchUtil.TreeSearchParam());
        // Old search hits no longer fit the new tree, so they are cleared; cache2page stores the
        // TreeModel that TreeModel.toTreeModel reads in catalog operations.
        treeModel.cache2page(this.getPageCache());

        // Without a chosen node, focus goes to a node built only from the root id.
        if (selecttreeNode == null) {
            treeview.focusNode(new TreeNode(null,String.valueOf(root.getId()),null));
        } else {
            treeview.focusNode(selecttreeNode);
        }

        return treeModel;
    }

    /**
     * Finds the data sets to show for the target that opened the page, depending on the target
     * flag.
     */
    private List<Long> getDataSetIdsByTarget() {
        List<Long> dataSetIds = new ArrayList<>(16);
        // "scheme": a single data set, the bizmodel field of the target scheme row.
        if ("scheme".equalsIgnoreCase(getTargetFlag())) {
            Long id = Long.valueOf(getPkIdFromTargetData());
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgm_targetscheme", "id,number,name,bizmodel", new QFilter[]{new QFilter("id", "=", id)});
            Long bizModel = dynamicObject.getLong("bizmodel");
            dataSetIds.add(bizModel);
        } else if ("record".equalsIgnoreCase(getTargetFlag())) {
            // 多维数据集
            String dataSetStr = (String) this.getView().getFormShowParameter().getCustomParam("tarDataSets");
            // "record": the list passed as JSON in the "tarDataSets" parameter. Any other flag
            // gives an empty list.
            dataSetIds = SerializationUtils.fromJsonString(dataSetStr, List.class);
        }
        return dataSetIds;
    }

    /**
     * Central entry for node selection, used by real tree clicks and by every replayed click.
     */
    @Override
    public void clickTreeNode(TreeNodeEvent evt) {

        String nodeId=(String) evt.getNodeId();

        String curNodeCacheName=getCurNodeCacheName();
        // The node id is cached before the tree is read, so it is remembered even when no tree is
        // cached yet.
        this.setCache(curNodeCacheName,nodeId);

        TreeNode root=getCacheTreeNode();

        if (root==null){
            return;
        }

        // Lookups here search to depth 10.
        TreeNode curNode=root.getTreeNode(nodeId,10);
        // Clears the previous report's type, model, data set, dimension caches, rules, report id
        // and scheme flag, so nothing from the old node survives into the new one.
        clearCache("templatetype");
        clearCache("TemplateModel");
        clearCache("dataset");
        clearCache("cache_f7key_dim_map");
        clearCache("cache_BizModel_dims");
        clearCache("cache_bizRule_query");
        clearCache("reportqueryid");
        clearCache("cache_is_init_load_scheme");
        String curTab=getCache("cache_tab");

        if (curNode==null){
            return;
        }

        // A catalog node shows its bill list and list buttons; a report or data set node shows the
        // report area.
        if (this.isCatalog(curNode)){
            this.setBtnVisiable(curTab,true);
            this.isShowBillList(true);
        }else{
            this.setBtnVisiable(curTab,false);
            this.isShowBillList(false);
        }
        ((TreeView)this.getControl("treeviewap")).focusNode(curNode);

        // Each top tab has its own leaf handling; other tabs stop after the list and button
        // changes.
        if ("tab_dimset".equals(curTab)){
            dataSetNodeClick(evt,root);
        }else if ("tab_myinterest".equals(curTab)){
            myInterestNodeClick(evt,root);
            // When opened from the message center the catalog panel is hidden.
            if (StringUtils.isNotEmpty(this.getPkIdFromMessCenter())) {
                this.getView().setVisible(false, "flexpanelap_catalog");
            }
        }

        // The left panel collapses only for leaf nodes clicked by the user, or once for the first
        // scheme click in target mode, and only when the tree is unlocked.
        boolean tarSchemeFirstFlag = StringUtils.isNotEmpty(this.getCache("cache_tar_scheme_first"));
        if (!this.isCatalog(curNode) && (!StringUtils.isEmpty(evt.getSource().toString()) || tarSchemeFirstFlag)){
            if (!isLeftTreeLocked()){
                switchShowLeftPanel(false);
            }

            if (tarSchemeFirstFlag) {
                clearCache("cache_tar_scheme_first");
            }
        }

    }

    /**
     * Handles a node on the data set tab: a catalog refreshes the data set list, and a data set
     * opens an empty designer for it.
     */
    private void dataSetNodeClick(TreeNodeEvent evt,TreeNode root) {
        String nodeId=(String) evt.getNodeId();

        TreeNode curNode=root.getTreeNode(nodeId,10);
        if (curNode==null){
            return;
        }

        // Catalogs show the data set list panel and hide the other list panels.
        if (this.isCatalog(curNode)){
            this.getView().setVisible(true,"accountpanel");
            this.getView().setVisible(false,"templatelistpanelap","myinterestpanel","myreportlistpanel");
            this.refreshDimSetList();
        }else{
            // A data set node has no saved report, so the type, flag and views are cleared and the
            // node id becomes the data set id.
            this.setShowDimPanel(true);
            clearCache("templatetype");
            clearCache("isreport");
            clearCache(null,"viewId");
            // The node id of a data set leaf is the data set id that getDataSetId and the designer
            // parameters read.
            this.setCache("dataset",nodeId);
            ReportQueryHelper.initReportContent(this.getView());

            // A null model means the designer receives only the data set and builds its own
            // starting model.
            showInContainerDesigner(null,false);

            handleTab2DataSet(curNode);

            //dimension tab
            this.isShowAllDimPanel(true);

            this.getView().updateView();
        }
    }

    /**
     * Removes page cache keys by prefix, suffix or both. Example: (null, "viewId") removes both
     * "ebf7_entity_colviewId" and "ENTITYviewId"; with both arguments empty nothing is removed.
     */
    private void clearCache(String start, String end) {
        Set<String> allCacheKeys = getPageCache().getAll().keySet();
        List<String> keys = null;
        if (StringUtils.isNotEmpty(start) && StringUtils.isNotEmpty(end)) {
            keys = allCacheKeys.stream().filter(e -> e.startsWith(start) && e.endsWith(end)).collect(Collectors.toList());
        } else if (StringUtils.isNotEmpty(start)) {
            keys = allCacheKeys.stream().filter(e -> e.startsWith(start)).collect(Collectors.toList());
        } else if (StringUtils.isNotEmpty(end)) {
            keys = allCacheKeys.stream().filter(e -> e.endsWith(end)).collect(Collectors.toList());
        }

        // Removal is done in one batch call only when something matched.
        if (keys != null && keys.size() > 0) {
            this.getPageCache().batchRemove(keys);
        }
    }

    /**
     * Handles a node on the saved reports tab: a catalog shows its list of own or shared reports,
     * and a report is loaded and shown.
     */
    private void myInterestNodeClick(TreeNodeEvent evt, TreeNode root) {
        String shareName = ResManager.loadKDString("分享给我的", "TemplateCataLogTreeBuilder_1", "epm-eb-common");
        String nodeId = (String) evt.getNodeId();
        TreeNode curNode = root.getTreeNode(nodeId,10);
        if( curNode == null){
            return;
        }
        // Share catalogs are relabelled with the localised "shared with me" text before the node
        // is sent back to the control.
        dealNode(curNode, shareName);
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        treeView.updateNode(curNode);
        String shareSign = "";
        // Catalogs reload the catalog list into "treelist" for the filters and hide the dimension
        // panel.
        if ( this.isCatalog(curNode)) {
            this.setShowDimPanel(false);
            this.treeInit();
            String algoKey = getCache("cache_tab");
            getView().setVisible(true, "myinterestpanel");
            getView().setVisible(false, "templatelistpanelap", "accountpanel", "myreportlistpanel");
            // The share catalog lists what others shared with the user in billlistap2; other
            // catalogs list the user's own reports in billlistap1.
            Boolean isShare = this.checkShareNode(curNode.getId());
            if (isShare) {
                this.getView().setVisible(true, "billlistap2");
                this.getView().setVisible(false, "billlistap1");
                shareSign = "share";
            } else {
                this.getView().setVisible(false, "billlistap2");
                this.getView().setVisible(true, "billlistap1");
            }
            this.refreshBillList(nodeId, algoKey, shareSign);
        } else {
            // The report id is cached before showReport, because loading and the designer
            // parameters key the query settings by it.
            this.setCache("reportqueryid", curNode.getId());
            this.setShowDimPanel(true);
            ReportQueryHelper.initReportContent(this.getView());
            this.showReport(curNode);
            String templatemodleCache = this.getCache("TemplateModel");
            if (!StringUtils.isEmpty(templatemodleCache)) {
                this.getView().setVisible(true, "eb_dopanel");
            }
        }
    }

    /**
     * Walks the subtree and relabels each share catalog; the children of a share node are not
     * visited.
     */
    private void dealNode(TreeNode curNode, String shareName) {
        Boolean isShare = this.checkShareNode(curNode.getId());
        if (isShare) {
            curNode.setText(shareName);
            curNode.setLongText(shareName);
        }else{
            List<TreeNode> children = curNode.getChildren();
            if(children != null){
                for(TreeNode child : children){
                    dealNode(child, shareName);
                }
            }
        }
    }

    /**
     * Shows or hides the operation, row/column dimension and page title panels together.
     */
    private void isShowAllDimPanel(Boolean isShowAll) {
        this.getView().setVisible(isShowAll, "eb_dopanel", "eb_rowcoldimpanel", "pagetitlepanel");
    }

    /**
     * The bill list and the report area are shown as opposites; showing the report also marks the
     * dimension panel as visible in the cache.
     */
    private void isShowBillList(Boolean isShow) {
        IFormView view = this.getView();
        view.setVisible(isShow, "billlistpanel");
        view.setVisible(!isShow, "reportpanel", "floatmenuap", "flexpanelap6");
        // Showing the report forces the dimension content open and caches "1", which
        // setShowDimPanel() reads as "open".
        if(!isShow){
            this.getView().setVisible(true, "eb_dimcontentpanel");
            setCache("cache_dimcontent_visiable", "1");
        }
    }

    /**
     * Filters and reloads the list for a catalog: shares received by the user with status "A" in
     * this model (types M and E left out), or the user's reports under the catalog and its
     * children.
     */
    private void refreshBillList(String nodeId, String tabap, String shareSign) {
        QFilter qFilter = null;
        BillList billList = null;
        // Only the share catalog passes "share"; everything else uses the interest filter built
        // from the cached TreeModel.
        if ("share".equals(shareSign)) {
            QFilter qFilter1 = new QFilter("receiver", "=", ReportQueryHelper.getUserId());
            QFilter qFilter2 = new QFilter("sharestatus", "=", "A");
            QFilter qFilter3 = new QFilter("modelid", "=", this.getModelId());
            QFilter qFilter4 = new QFilter("templatetype", "not in", new String[]{"M", "E"});
            qFilter = qFilter1.and(qFilter2).and(qFilter3).and(qFilter4);
            billList = (BillList) this.getView().getControl("billlistap2");
        } else {
            qFilter = this.getInterestFilter(nodeId);
            billList = (BillList) this.getView().getControl("billlistap1");
        }
        billList.setFilter(qFilter);
        billList.setClearSelection(true);
        billList.setOrderBy("number,createtime asc");
        billList.refresh();
    }

    /**
     * Matches the catalog itself or any of its descendants found in the "treelist" cache; returns
     * null when no node id is given.
     */
    private QFilter getqFilter(String nodeId) {
        if (StringUtils.isNotEmpty(nodeId)) {
            String treeListValue = getCache("treelist");
            QFilter qFilter1 = new QFilter("templatecatalog", "=", Long.parseLong(nodeId));
            QFilter qFilter2 = null;
            // Without a cached "treelist" only the catalog itself matches.
            if (StringUtils.isNotEmpty(treeListValue)) {
                List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(treeListValue, List.class);
                List<String> list = new ArrayList(16);
                queryAllChildNodeList(nodeId, treeList, list);//送入节点参数，查找所有子节点。
                if (list.size() > 0) {
                    qFilter2 = new QFilter("templatecatalog", "in", ReportQueryHelper.getLongList(list));
                }
            }
            // Example: node 1 with descendants 2 and 4 gives catalog = 1 OR catalog in (2, 4).
            qFilter1 = qFilter2 == null ? qFilter1 : qFilter1.or(qFilter2);
            return qFilter1;
        }
        return null;
    }

    /**
     * Caches this model's template catalogs, ordered by sequence, as a flat list of id, name,
     * number and parent id maps for the descendant walk.
     */
    private void treeInit() {
        String selectFields = "id,name,number,parent";
        QFilter fmodelid = new QFilter("model", "=", this.getModelId());
        QFilter[] filter = new QFilter[]{fmodelid};
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "eb_templatecatalog", selectFields, filter, "sequence");
        List<Map<String, String>> treeList = new ArrayList<>(16);
        if (doc != null && doc.size() > 0) {
            for (DynamicObject templateObj : doc) {
                Map<String, String> memberMap = new HashMap(16);
                memberMap.put("id", templateObj.getString("id"));
                memberMap.put("name", templateObj.getString("name"));
                memberMap.put("number", templateObj.getString("number"));
                memberMap.put("parentid", templateObj.getString("parent"));
                treeList.add(memberMap);
            }
            setCache("treelist", SerializationUtils.toJsonString(treeList));
        } else {
            // With no catalogs the key is set to null, which getqFilter treats as "no
            // descendants".
            setCache("treelist", null);
        }
    }

    /**
     * Depth-first walk of the flat list. Example: parent 1 has children 2 and 3, and 2 has child
     * 4, so the result is [2, 4, 3]. Every map needs a parentid, or equals fails on null.
     */
    private void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList, List<String> allChildNodeList) {
        for (Map<String, String> map : treeList) {
            if (map.get("parentid").equals(nodeId)) {
                allChildNodeList.add(map.get("id"));
                queryAllChildNodeList(map.get("id"), treeList, allChildNodeList);
            }
        }
    }

    /**
     * 开启所有报表菜单
     * 开启所有RowCol右键菜单
     */
    private void enableAllReportToolbar() {
        getSpreadContainer().lockToolbarItems(new ArrayList(16),Lists.newArrayList(ToolBarItemsEnum.values()));
        getSpreadContainer().hideContextMenuItems(new ArrayList(16),Lists.newArrayList(ContextMenuItemsEnum.values()));
    }

    /**
     * Loads the report behind a leaf node by its cached type; nodes without "templatetype" data
     * are ignored.
     */
    private void showReport(TreeNode node) {
        enableAllReportToolbar();//开启所有报表菜单
        Map<?, ?> dataMap = (Map<?, ?>) node.getData();
        // Catalog and placeholder nodes carry no template type and stop here.
        if (!dataMap.containsKey("templatetype")) {
            return;
        }
        // A node-level dimension filter replaces the cached one; without it the old filter is
        // removed.
        if(dataMap.containsKey("customdimfielter")){
            this.setCache("customdimfielter",dataMap.get("customdimfielter").toString());
        }else{
            this.clearCache("customdimfielter");
        }
        dataMap.get("number").toString();
        String templateType = (String) dataMap.get("templatetype");
        // Nodes without a data set entry use "0", which getDataSetId turns into 0.
        String datasetId = dataMap.containsKey("dataset")? (String) dataMap.get("dataset") : "0";
        setCache("templatetype", templateType);
        setCache("dataset", datasetId);
        // Type "1" loads a report only on the saved reports tab, from eb_reportshare when the node
        // lists sharers and from eb_reportquery otherwise; type "4" loads a fixed template. Any
        // other type loads nothing.
        switch (templateType) {
            case "1":// 查询报表
                String tabKey = getCache("cache_tab");
                if (tabKey.equals("tab_myinterest")) {
                    String rptQueryId = node.getId();
                    if (dataMap.containsKey("sharers")) {
                        this.loadReportById(rptQueryId, "eb_reportshare");
                    } else {
                        if (tabKey.equals("tab_myinterest")) {
                            this.loadReportById(rptQueryId, "eb_reportquery");
                        }
                    }
                }
                break;
            // Fixed templates load the same way on every tab.
            case "4":
                String rptQueryId = node.getId();
                this.loadFixReportById(rptQueryId);
                break;
        }
    }

    /**
     * 获取控件选中的多维模型所有自定义维度的切片对象，维度 成员
     */
    private Map<String,Long> getCustomDimMember(){
        // Reads the cached filter (dimension number to member numbers) and turns the first member
        // number of each dimension into its id; a dimension with an empty list gets 0.
        Map<String,Long> customDimMember = new HashMap<>(16);
        String filterStr = this.getCache("customdimfielter");
        if(!StringUtils.isEmpty(filterStr)){
            Map<String,List<String>> dimMemberMap = (Map<String,List<String>>) SerializationUtils.fromJsonString(filterStr,Map.class);
            for(Map.Entry<String,List<String>> entry : dimMemberMap.entrySet()){
                Long value = 0L;
                // Example: {"ENTITY": ["E01", "E02"]} gives {"ENTITY": id of E01}.
                if(entry.getValue().size() > 0){
                    String memNum = entry.getValue().get(0);
                    Member member = this.getModelCacheHelper().getMember(entry.getKey(),memNum);
                    value = member.getId();
                }
                customDimMember.put(entry.getKey(),value);
            }
        }
        return customDimMember;
    }

    /**
     * Returns the tree cached for the current top tab, or null when no tab is cached.
     */
    private TreeNode getCacheTreeNode() {
        String tabKey = this.getCache("cache_tab");
        if (StringUtils.isNotEmpty(tabKey)) {
            TreeNode cacheTreeNode = this.getCacheTreeNode(tabKey);
            return cacheTreeNode;
        }
        return null;
    }

    private TreeNode getCacheTreeNode(String tabKey) {
        String treeNodeName = getTreeNodeCacheName(tabKey);
        String treeNodeStr = this.getCache(treeNodeName);
        if (StringUtils.isNotEmpty(treeNodeStr)) {
            // The JSON is deserialised on every call, so changes to the returned nodes are lost
            // unless the tree is cached again.
            TreeNode leftRoot = SerializationUtils.fromJsonString(treeNodeStr, TreeNode.class);
            return leftRoot;
        }
        return null;
    }

    /**
     * Opens the catalog dialog to add a child under the focused catalog, or to edit it; the result
     * comes back as "catalog_close".
     */
    private void newReportCatalog(boolean isAddNew) {
        String nodeId = ((TreeView) getControl("treeviewap")).getTreeState().getFocusNodeId();
        String tabKey = this.getCache("cache_tab");
        String treeNodeName = getTreeNodeCacheName(tabKey);
        String treeNodeStr = this.getCache(treeNodeName);
        // With no focused node and no cached tree, the new catalog is added at the top under
        // parent "0".
        if (StringUtils.isEmpty(nodeId)) {
            if (!StringUtils.isEmpty(treeNodeStr)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择节点。", "ReportQueryProcess_7", "epm-eb-formplugin"));
                return;
            }
            nodeId = "0";
        }
        // isCatalog(String) also answers true when the node cannot be found, so unknown ids pass
        // this check.
        if (!isCatalog(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选取分类节点操作。", "ReportQueryProcess_8", "epm-eb-formplugin"));
            return;
        }
        if (nodeId == null) {
            return;
        }
        Map<String, Object> params = new HashMap(16);
        params.put("model", getModelId().toString());
        params.put("user", String.valueOf(getUserId()));
        CloseCallBack closeCallBack = new CloseCallBack(this, "catalog_close");
        long curNodeId = Long.parseLong(nodeId);
        TreeModel<?> treemodel = TreeModel.toTreeModel(this.getPageCache());
        TemplateCataLogTree curReportCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(curNodeId);
        if (isAddNew) {
            // The share catalog cannot be a parent or be edited; the check uses the TreeModel
            // stored by refreshTree.
            if ((curReportCataLogTree != null) && (curReportCataLogTree.getNumber().equalsIgnoreCase("share"))) {
                this.getView().showTipNotification(ResManager.loadKDString("我的分享节点不能作为父节点。", "ReportQueryProcess_9", "epm-eb-formplugin"));
                return;
            }
            params.put("parent", curNodeId);
            showTemplateCatalogForm("eb_reportcatalog", params, closeCallBack, ShowType.Modal, 0L);
        } else {
            // Root catalogs cannot be edited because their parent id is empty or "0".
            if (isRootCatalog(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "ReportQueryProcess_10", "epm-eb-formplugin"));
                return;
            }
            if ((curReportCataLogTree != null) && (curReportCataLogTree.getNumber().equalsIgnoreCase("share"))) {
                this.getView().showTipNotification(ResManager.loadKDString("我的分享节点不能修改。", "ReportQueryProcess_11", "epm-eb-formplugin"));
                return;
            }
            long id = Long.parseLong(nodeId);
            showTemplateCatalogForm("eb_reportcatalog", params, closeCallBack, ShowType.Modal, id);
        }
    }

    /**
     * Validates the focused catalog and asks for confirmation; the delete itself runs in
     * delRptCatalogConfirmCallBack.
     */
    private void deleteReportCatalog() {
        String nodeId = ((TreeView) getControl("treeviewap")).getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择节点。", "ReportQueryProcess_7", "epm-eb-formplugin"));
            return;
        }
        if (isRootCatalog(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "ReportQueryProcess_12", "epm-eb-formplugin"));
            return;
        }
        if (!isCatalog(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选取分类节点操作。", "ReportQueryProcess_8", "epm-eb-formplugin"));
            return;
        }
        Long currentnodeid = Long.parseLong(nodeId);
        TreeModel<?> treemodel = TreeModel.toTreeModel(this.getPageCache());
        TemplateCataLogTree curReportCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(currentnodeid);
        // The focused node is a catalog by now, so it is searched in the TreeModel to reject the
        // share catalog.
        if (curReportCataLogTree.getNumber().equalsIgnoreCase("share")) {
            this.getView().showTipNotification(ResManager.loadKDString("我的分享节点不能删除。", "ReportQueryProcess_13", "epm-eb-formplugin"));
            return;
        }
        // The confirm text says that reports under the deleted catalogs move to the direct parent,
        // which the callback does with a SQL update.
        this.getView().showConfirm(ResManager.loadKDString("被删报表分类下的报表将会被移动到其直接上级报表分类上，是否继续删除？", "ReportQueryProcess_14", "epm-eb-formplugin"),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delete_reportcatalog_comfirm", this));
    }

    /*
    排序
     */
    private void downAndUpMember(String key) {
        // Moves the focused catalog one place up or down among its siblings by swapping sequence
        // numbers, then rebuilds the tree with the moved node focused.
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        TreeView.TreeState treeState = treeView.getTreeState();
        String selectNodeId = treeState.getFocusNodeId();
        if (StringUtils.isEmpty(selectNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个分类节点。", "ReportQueryProcess_15", "epm-eb-formplugin"));
            return;
        } else {
            if (!isCatalog(selectNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选取分类节点操作。", "ReportQueryProcess_8", "epm-eb-formplugin"));
                return;
            }
            Long currentnodeid = Long.parseLong(selectNodeId);
            TreeModel<?> treemodel = TreeModel.toTreeModel(this.getPageCache());
            TemplateCataLogTree curReportCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(currentnodeid);
            TemplateCataLogTree parent = (TemplateCataLogTree) curReportCataLogTree.getParent();//获取父亲节点
            boolean isroot = true;
            // A catalog without a parent cannot move.
            if ((parent == null) || (parent.getChildren().size() == 0)) {
                this.getView().showTipNotification(ResManager.loadKDString("该分类节点已是当前父节点的最顶层，不能上移。", "ReportQueryProcess_16", "epm-eb-formplugin"));
                return;
            } else if (parent.getChildren().size() == 1) {
                // A single child has nothing to swap with.
                this.getView().showTipNotification(ResManager.loadKDString("该分类节点的父节点只有一个下级节点，不能上移下移。", "ReportQueryProcess_17", "epm-eb-formplugin"));
                return;
            } else {
                List<TemplateCataLogTree> brothers = new ArrayList(parent.getChildren());
                // Sibling order comes from the parent's child set as loaded; the swap partner is
                // the neighbour at index-1 or index+1.
                int index = brothers.indexOf(curReportCataLogTree);
                if (("btn_up".equals(key))&&(index == 0)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该分类节点已是当前父节点的最顶层，不能上移。", "ReportQueryProcess_16", "epm-eb-formplugin"));
                    return;
                } else if ("btn_down".equals(key)&&(index == brothers.size()-1)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该分类节点已是当前父节点的最下层，不能下移。", "ReportQueryProcess_18", "epm-eb-formplugin"));
                    return;
                } else {
                    TemplateCataLogTree toswap = null;
                    // Example: siblings [A, B, C], B moving up swaps with A, and B moving down
                    // swaps with C.
                    if ("btn_up".equals(key)) {
                        toswap = brothers.get(index - 1);
                    } else {
                        toswap = brothers.get(index + 1);
                    }
                    swapTemplateCatalog(curReportCataLogTree, toswap);
                }
                isroot = false;
            }
            if (!isroot) {
                // The tree is reloaded from the database so the new sequence order is shown,
                // keeping focus on the moved node.
                TreeNode selecttreeNode = new TreeNode(String.valueOf(curReportCataLogTree.getParent().getId()), selectNodeId,null);
                this.refreshTree(selecttreeNode);
            }
        }
    }

    /**
     * 交换两个目录位置
     *
     * @param cur
     * @param toswap
     */
    private void swapTemplateCatalog(TemplateCataLogTree cur, TemplateCataLogTree toswap) {
        // Loads both catalog rows and gives each the other's sequence. Example: cur seq 2 and
        // toswap seq 1 become 1 and 2.
        List<Long> ids = Lists.newArrayList(cur.getId(), toswap.getId());
        DynamicObject[] objs = BusinessDataServiceHelper.load(ids.toArray(), ORM.create().newDynamicObject("eb_reportcatalog").getDataEntityType());
        for (DynamicObject obj : objs) {
            // Rows are matched by id; the row that is not cur receives cur's old sequence.
            if (obj.getLong("id") == cur.getId()) {
                obj.set("sequence", toswap.getSeq());
            } else {
                obj.set("sequence", cur.getSeq());
            }
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * Opens a catalog form; an id of 0 opens an empty new record, any other id opens that record
     * for editing.
     */
    private void showTemplateCatalogForm(String formtype, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formtype);
        // A non-zero id sets the primary key and edit status.
        if (id != 0) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if(params.size() > 0){
            param.setCustomParams(params);
        }
        if(closeCallBack != null){
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * 判断是否是根节点
     *
     * @param nodeid
     */
    public boolean isRootCatalog(String nodeid) {
        // Root means the node's parent id is empty or "0"; a missing tree or a missing node counts
        // as not root.
        TreeNode root = getCacheTreeNode();
        if (root == null) {
            return false;
        }
        TreeNode treenode = root.getTreeNode(nodeid, 10);
        // Depth 10 limits how deep the lookup searches.
        if (treenode != null && (StringUtils.isEmpty(treenode.getParentid()) || treenode.getParentid().equalsIgnoreCase("0"))) {
            return true;
        }
        return false;
    }

    /**
     * 判断是不是分类节点
     *
     * @param nodeid
     * @return
     */
    public boolean isCatalog(String nodeid) {
        // Defaults to true when no tree is cached, and isCatalog(TreeNode) also returns true for a
        // missing node.
        Boolean result = true;
        TreeNode root = getCacheTreeNode();
        if (root != null) {
            TreeNode treenode = root.getTreeNode(nodeid, 10);
            result = isCatalog(treenode);
        }
        return result;
    }

    /**
     * 是否是目录
     *
     * @param treenode
     * @return
     */
    public Boolean isCatalog(TreeNode treenode) {
        // Catalog nodes are built without data, while report and data set nodes carry a data map.
        return treenode == null || treenode.getData() == null;
    }

    /**
     * 是否是分享节点
     *
     * @param treenode
     * @return
     */
    public Boolean isShareNode(TreeNode treenode) {
        // A node is a share when its data map has a "sharers" key; catalogs have no data and are
        // never shares.
        Boolean result = false;
        if (treenode != null && treenode.getData() != null) {
            Map<String, Object> dataMap = (HashMap<String, Object>) treenode.getData();
            if (dataMap.containsKey("sharers")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 是否是分享节点
     *
     * @return
     */
    public Boolean isShareNode() {
        // Same check for the focused or cached current node.
        Boolean result = false;
        TreeNode root = getCacheTreeNode();
        if (root == null) {
            return result;
        }
        String curTreeNodId = getCurrentNodeId();
        TreeNode curNode = root.getTreeNode(curTreeNodId, 10);
        return isShareNode(curNode);
    }

    /**
     * 点击取消收藏
     */
    private void clickUnInterest() {
        // Only saved, non-shared reports on the saved reports tab that have no share records can
        // be unsaved; each failed check shows a tip.
        TreeNode root = getCacheTreeNode();
        String tabKey = getCache("cache_tab");
        String curNodeCacheName = getCurNodeCacheName(tabKey);
        String errStr = ResManager.loadKDString("分类节点不能执行该操作", "ReportQueryProcess_19", "epm-eb-formplugin");
        // On other tabs unsave is refused with the catalog message.
        if (!tabKey.equals("tab_myinterest")) {
            this.getView().showTipNotification(errStr);
            return;
        }
        if (root == null) {
            this.getView().showTipNotification(errStr);
            return;
        }
        String nodeId = getCache(curNodeCacheName);
        TreeNode curNode = root.getTreeNode(nodeId, 10);
        if (isCatalog(curNode)) {
            this.getView().showTipNotification(errStr);
            return;
        }
        if (isShareNode(curNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("分享节点不能执行该操作", "ReportQueryProcess_20", "epm-eb-formplugin"));
            return;
        }
        // A report that the user has already shared cannot be removed.
        if (isHaveShareRecord(curNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("已存在分享记录，无法进行该操作。", "ReportQueryProcess_99", "epm-eb-formplugin"));
            return;
        }
        Object nodeData = curNode.getData();
        Map<String, Object> dataMap = (Map<String, Object>) nodeData;
        // Only nodes whose data has a "catalog" key are saved reports; the delete runs in
        // uninterestConfirmCallBack after Yes.
        if (dataMap != null && dataMap.containsKey("catalog")) {
            this.getView().showConfirm(ResManager.loadKDString("是否继续执行取消保存？", "ReportQueryProcess_77", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("uninterest_comfirm", this));
        } else {
            this.getView().showTipNotification(errStr);
            return;
        }
    }

    /**
     * 刷新模板模型
     */
    private void refreshTemplateModel() {
        // Parses and re-serialises the cached model, re-opens the designer with it and caches the
        // normalised JSON.
        String templatemodleCache = getCache("TemplateModel");
        if (!StringUtils.isEmpty(templatemodleCache)) {
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodleCache);
            showInContainerDesigner(templateModel, false);
            setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        }
    }

    /**
     * 打开目录和模板新增修改界面
     * @param callBackId
     * @param operate
     */
    private void openRptQueryInfo(String callBackId, String operate) {
        // Handles the save, save-as and base-info actions for the current leaf node, either by
        // saving directly or by opening the report info dialog.
        TreeNode root = getCacheTreeNode();
        String curCacheNodeKey = getCurNodeCacheName();

        String errStr = ResManager.loadKDString("分类节点不能执行该操作", "ReportQueryProcess_19", "epm-eb-formplugin");

        if (root == null) {
            this.getView().showTipNotification(ResManager.loadKDString("节点树为空", "ReportQueryProcess_22", "epm-eb-formplugin"));
            return;
        }
        String nodeId = getCache(curCacheNodeKey);

        TreeNode curNode = root.getTreeNode(nodeId, 10);

        Boolean isShare = isShareNode(curNode);
        Boolean isCatalog = isCatalog(curNode);

        if (isCatalog) {
            this.getView().showTipNotification(errStr);
            return;
        }
        // "add" on an own saved report overwrites its data with the cached model and its modify
        // time, then reports success without any dialog.
        if (getCache("cache_tab").equalsIgnoreCase("tab_myinterest") && operate.equalsIgnoreCase("add") && !isShare) {
            String templatemodelCache = getPageCache().get("TemplateModel");
            if (!kd.epm.eb.common.utils.StringUtils.isEmpty(templatemodelCache)) {
                ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodelCache);
                templatemodelCache = TemplateModelJSONUtil.toJSONString(templateModel);
                getPageCache().put("TemplateModel", templatemodelCache);

                // The node id is the eb_reportquery id; a missing row only skips the save, and
                // success is still shown.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(curNode.getId()), "eb_reportquery");
                if (null != dynamicObject) {
                    dynamicObject.set("data", templatemodelCache);
                    dynamicObject.set("modifytime", TimeServiceHelper.now());
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "ReportQueryProcess_76", "epm-eb-formplugin"));
            writeLog(ResManager.loadKDString("保存", "ReportQueryProcess_80", "epm-eb-formplugin"), ResManager.loadKDString("保存成功！", "ReportQueryProcess_76", "epm-eb-formplugin"));
            return;
        }
        // Shares cannot be saved under a new name.
        if (isShare && operate.equalsIgnoreCase("saveas")) {
            this.getView().showTipNotification(ResManager.loadKDString("共享节点不能执行该操作", "ReportQueryProcess_24", "epm-eb-formplugin"));
            return;
        }
        Object nodeData = curNode.getData();
        Map<String, Object> dataMap = (Map<String, Object>) nodeData;
        // Share nodes open read or add forms; other nodes pass the operation through to
        // openReportQueryForm unchanged.
        if (dataMap != null && (dataMap.containsKey("catalog") || dataMap.containsKey("reportcatalog"))) {
            if (isShareNode(curNode)) {
                if (operate.equalsIgnoreCase("add")) {
                    openReportQueryForm(callBackId, nodeId, "shareadd", curNode);
                } else {
                    openReportQueryForm(callBackId, nodeId, "shareread", curNode);
                }
            } else {
                openReportQueryForm(callBackId, nodeId, operate, curNode);
            }
        } else {
            this.getView().showTipNotification(errStr);
            return;
        }
    }

    /**
     * 单位变化时刷新报表
     *
     * @param key
     */
    private void dataUnitChange(String key) {
		//先获取模板类型 ，看是自由表还是动态表
		String reporttype = this.getCache("templatetype");
        //是否是报表
        String isReport = this.getCache("isreport");
        //单位切换 -- 自由表+动态表通用
        String changeunit = key.substring(key.length() - 1, key.length());
        // The unit is the key's last character ("btn_unit8" gives "8") and is cached under
        // "dataunit" for every template type.
        cacheDataUnit(changeunit);
		// Dynamic templates (not reports) return early; dynamic reports and fixed templates
		// re-initialise their processor on this view before the unit change.
		if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {//动态表
            //只有报表才有此逻辑
            if(!"1".equals(isReport))
                return ;
			// A missing processor is created without the permission setting, rules and ids that
			// initReportPlugin applies.
			if (dynamicReportProcess == null)
				dynamicReportProcess = new DynamicReportProcess();
			dynamicReportProcess.setView(this.getView());
			dynamicReportProcess.initialize();
			dynamicReportProcess.dataUnitChange(key);
		} else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {//自由表
			// A fixed processor is created when missing and gets the same unit change.
			if (fixReportProcess == null) {
				fixReportProcess = new FixReportProcess();
			}
			fixReportProcess.setView(getView());
			fixReportProcess.initialize();
			fixReportProcess.dataUnitChange(key);
		}
		
	}

    /**
     * 缓存单位
     * @param changeunit
     */
    public void cacheDataUnit(String changeunit){
        // Stores the unit under a key shared by all nodes; the per-node key used by getOrCacheUnit
        // is separate.
        getPageCache().put("dataunit", changeunit);
    }

    /**
	 * 获取单位
	 * @return
	 */
    public String getCacheDataUnit(){
        // Returns null until cacheDataUnit has run.
        return getPageCache().get("dataunit");
    }

	 /**
     *隐藏空行
     * @param isVisible
     */
    private void hideShowEmptyRows(Boolean isVisible){
        // true for rows; isVisible false hides empty rows.
        hideShowEmptyRowCols(true,isVisible);
    }

    /**
     * 隐藏空列
     * @param isVisible
     */
    private void hideShowEmptyCols(Boolean isVisible){
        // false for columns; isVisible false hides empty columns.
        hideShowEmptyRowCols(false,isVisible);
    }

    /**
     * 隐藏空行、列
     * @param isRow
     * @param isVisible
     */
    private void hideShowEmptyRowCols(boolean isRow,boolean isVisible) {
        // Only dynamic templates support hiding; other types do nothing.
        String templateType = getCache("templatetype");
		if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(templateType)) {
			// A missing processor is built through initReportPlugin with the arguments "1" and
			// "1".
			if (dynamicReportProcess == null) {
				initReportPlugin("1","1");
           	} 
			if (isRow) {
				dynamicReportProcess.hideShowEmptyRows(isVisible);
				// The visibility is also cached as "true" or "false" in keys that are not scoped
				// to a node.
				if(isVisible) {
					setCache("isEmptyrowsVisible", "true");
				}else {
					setCache("isEmptyrowsVisible", "false");
				}
           } else {
				dynamicReportProcess.hideShowEmptyCols(isVisible);
				if(isVisible) {
					setCache("isEmptycolsVisible", "true");
				}else {
					setCache("isEmptycolsVisible", "false");
				}
            }
        }
    }

    /**
     * 查询打开报表界面
     *
     * @param callBackId  回调id，用于刷新树
     * @param nodeId      打开的节点id，可以是模板id，也可以是报表目录Id
     * @param operate     主要区别：导航树的新增和修改
     * @param curNode     当前节点
     */
    private void openReportQueryForm(String callBackId, String nodeId, String operate, TreeNode curNode) {
        // Opens the report info dialog; the operation decides the status, the parameters and the
        // caption. Nothing opens for an empty node id.
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        String formId = "eb_reportquery";
        BaseShowParameter showParam = new BaseShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        params.put("operate", operate);
        showParam.setFormId(formId);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        String caption = "";
        // "edit" opens the record with the node id as primary key.
        if(operate.equals("edit")){
            params.put("id", nodeId);
            showParam.setPkId(nodeId);
            showParam.setStatus(OperationStatus.EDIT);
            caption = ResManager.loadKDString("基本信息","ReportQueryProcess_25",  "epm-eb-formplugin");
        }else if(operate.equals("saveas")){
            // "saveas" opens a new record seeded with the node's cached query setting, with
            // per-node display values copied over it.
            params.put("id", nodeId);
            String querySetting = getCache("querysetting" + nodeId);
            ShareSettingDto shareSettingDto = new ShareSettingDto();
            if (StringUtils.isNotEmpty(querySetting)) {
                shareSettingDto =SerializationUtils.fromJsonString(querySetting, ShareSettingDto.class);
            }
            setShareQuerySettingValue(shareSettingDto);
            params.put("querysetting", SerializationUtils.toJsonString(shareSettingDto));
            showParam.setStatus(OperationStatus.ADDNEW);
            caption = ResManager.loadKDString("另存为-报表信息","ReportQueryProcess_26",  "epm-eb-formplugin");
        }else if(operate.equals("shareread")){
            // "shareread" passes the node's parent as the catalog of the new record.
            if (curNode != null)
                params.put("reportcatalog", curNode.getParentid());
            params.put("id", nodeId);
            showParam.setStatus(OperationStatus.ADDNEW);
            caption = ResManager.loadKDString("基本信息","ReportQueryProcess_25",  "epm-eb-formplugin");
        } else if(operate.equals("shareadd")){
            // "shareadd" is built the same way as "saveas", with a different caption.
            params.put("id", nodeId);
            String querySetting = getCache("querysetting" + nodeId);
            ShareSettingDto shareSettingDto = new ShareSettingDto();
            if (StringUtils.isNotEmpty(querySetting)) {
                shareSettingDto =SerializationUtils.fromJsonString(querySetting, ShareSettingDto.class);
            }
            setShareQuerySettingValue(shareSettingDto);
            params.put("querysetting", SerializationUtils.toJsonString(shareSettingDto));
            showParam.setStatus(OperationStatus.ADDNEW);
            caption = ResManager.loadKDString("报表信息","ReportQueryProcess_27",  "epm-eb-formplugin");
        } else{
            // Any other operation, "add" included, treats the node id as a template id and starts
            // from the current display settings.
            params.put("templateid", nodeId);
            ShareSettingDto shareSettingDto = new ShareSettingDto();
            setShareQuerySettingValue(shareSettingDto);
            params.put("querysetting", SerializationUtils.toJsonString(shareSettingDto));
            showParam.setStatus(OperationStatus.ADDNEW);
            caption = ResManager.loadKDString("报表信息","ReportQueryProcess_27",  "epm-eb-formplugin");
        }
        showParam.setCaption(caption);
        //增加卡片大小
        StyleCss css = new StyleCss();
        css.setWidth("480px");
        css.setHeight("400px");
        showParam.getOpenStyle().setInlineStyleCss(css);
        // Model, user and the fixed template type "1" are sent with every operation.
        String model = this.getCache("KEY_MODEL_ID");
        params.put("modelid", model);
        params.put("user", ""+getUserId());
        params.put("templatetype", "1");
        showParam.setCustomParams(params);

        // Without a callback id the dialog's result is not handled.
        if (!StringUtils.isEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParam.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showParam);
    }

    /**
     * 点击刷新按钮重载树结构
     */
    public void clickRefresh() {
        // Rebuilds the tree for the current tab, then replays a click on the cached node, or on
        // the root when none is cached, using an empty source so the left panel stays open.
        TreeModel treeModel = refreshTree(null);

        // No tree means an unsupported tab, or the builder returned nothing; a placeholder root is
        // drawn instead.
        if (treeModel == null) {
            //如果没有构建结构树，直接构建出来
            resetRootTree(getCache("cache_tab"));
        }

        String curNodeCacheName = getCurNodeCacheName();
        String nodeid = getCache(curNodeCacheName);
        // With no cached node and no cached tree the placeholder is redrawn and no click happens.
        if (StringUtils.isEmpty(nodeid)) {
            TreeNode root = getCacheTreeNode();
            if (root == null) {
                String tab = getCache("cache_tab");
                resetRootTree(tab);
                return;
            }
            nodeid = String.valueOf(root.getId());
        }
        // The replayed click reloads the list or report for that node.
        TreeNodeEvent event = new TreeNodeEvent("", "", nodeid);
        clickTreeNode(event);
    }

    private void showModelForm() {
        // Opens a single-select model list with the current model preselected; the choice returns
        // as "modelclick".
        Long modelId = getModelId();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        if (IDUtils.isNotEmptyLong(modelId)) {
            listShowParameter.setSelectedRow(modelId);
        }
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);

        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        // Starts from the model field's own filters and adds the default model filters.
        List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<QFilter>(16);
        }
        qFilterList.addAll(ReportQueryHelper.getDefModelFilter(getView()));
        // "noNeedDefaultQFilter" is set only when the parameter map already exists.
        if (listShowParameter.getCustomParams() != null)
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

	/**
	 * 删除报表目录的回调
	 */
	private void delRptCatalogConfirmCallBack(MessageBoxClosedEvent mbce) {
		// On Yes, moves the reports of the focused catalog's subtree to its parent and then
		// deletes those catalogs.
		if(mbce.getResult().equals(MessageBoxResult.Yes)){
			TreeView tree = (TreeView)this.getControl("treeviewap");
			TreeModel<?> treemodel = TreeModel.toTreeModel(this.getPageCache());
			ITreeNode<?> currenttreenode=treemodel.searchByNodeId(Long.parseLong(tree.getTreeState().getFocusNodeId()));
			// Ids come from the cached TreeModel for the focused node with the include flag true;
			// deleteReportCatalog already refused root nodes, so the node has a parent.
			List<Long> childids=treemodel.seekChildrenByGivenNodeIds(currenttreenode.getId(), true);
			if(childids.size()>0){
				List<String> childidstrs = childids.stream().map(id->id.toString()).collect(Collectors.toList());
				// Builds a SQL list from numeric ids. Example: ids 5 and 7 give "(5,7)".
				String idstrings = String.format("(%s)",String.join(",", childidstrs));
				StringBuilder sql_eb = new StringBuilder();
				sql_eb.append("update t_eb_reportquery set freportcatalogid = ").append(currenttreenode.getParent().getId())
				.append(" where freportcatalogid in ").append(idstrings);
				// Reports are moved before the catalogs are deleted, so no report keeps pointing
				// at a deleted catalog.
				DB.execute(DBRoute.of("epm"),sql_eb.toString());
				// Deletes the catalog rows by id through the entity metadata.
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_reportcatalog"), childids.toArray());
			}

			refreshTree(null);
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReportQueryProcess_28", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * 报表取消关注回调
	 */
	private void uninterestConfirmCallBack(MessageBoxClosedEvent mbce) {
		// On Yes, deletes the saved report and the user's query scheme for it, then clears the
		// node cache, closes its tab and refreshes.
		if (mbce.getResult().equals(MessageBoxResult.Yes)) {// 点击取消关注
			String curNodeCacheName = getCurNodeCacheName();
			Long nodeid = IDUtils.toLong(getCache(curNodeCacheName));
			// Only the eb_reportquery row is removed; shares were ruled out in clickUnInterest.
			DeleteServiceHelper.delete("eb_reportquery", new QFilter[] { new QFilter("id", "=", nodeid) });// 从报表查询表中删除该报表
			// 清理报表参数配置数据--常用口径方案
			ReportQueryHelper.deleleUserQuerySchemeDy(getUserId(), getModelId(), nodeid, true);// 删除用户对应配置信息
			this.getView().showTipNotification(ResManager.loadKDString("删除成功！", "ReportQueryProcess_79", "epm-eb-formplugin", new Object[0]));
			// The node cache is cleared first, so clickRefresh falls back to the root unless
			// removeReportTab selects another tab.
			clearCache(curNodeCacheName);
			removeReportTab(nodeid);
			// The refresh reopens the first remaining report tab's node, or the root.
			clickRefresh();
		}
	}

	private void removeReportTab(Long key) {
		// A null or 0 key has no tab.
		if (key == null || key == 0L) {
			return;
		}
		// 删除关注报表页签
		String tabKey = getCache("cache_tab");// 之前选中的页签缓存
		TabManager tabManager = getTabManager(tabKey);

		// Removes the tab on the server and on the client.
		tabManager.releaseTabByKey(String.valueOf(key));
		getView().executeClientCommand("closeTab", new Object[] { String.valueOf(key) });// 发起客户端自身删除指标

		TabInfo firstTabInfo = tabManager.getFirstTabInfo();// 第一个页签
		// The first remaining tab becomes both the active tab and the current node, so the
		// following refresh opens it; with none left the tree is shown.
		if (firstTabInfo != null) {
			// 指定业务单元页签下面存在其他关注报表页签
			// 激活第一个报表页签
			tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
			String curNodeCacheName = getCurNodeCacheName();
			setCache(curNodeCacheName,firstTabInfo.getTabKey());
		}
		else {
			switchShowLeftPanel(true);
		}
		// Writes the updated list back under the tab's key.
		cacheTabManager(tabKey);// 回写更新后的tabManager
	}

	/**
	 * 体系列表控件回调
	 */
	private void modelCallBack(ClosedCallBackEvent evt) {
		// Handles the model chosen in the list; an empty or different return value is ignored.
		if (evt.getReturnData() instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
			if (returnData.size() > 0) {
				Long model = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
				setModelLabel(returnData.get(0).getName());
				this.getModel().setValue("model", model);
				this.setCache("KEY_MODEL_ID", model.toString());

				// Dimension caches belong to the old model, so they are cleared.
				this.clearCache("cache_f7key_dim_map");
				this.clearCache("cache_dimcontent_visiable");
				this.clearCache("cache_alldims");
				// Trees, current nodes and report tabs of all three top tabs are cleared, so no
				// tab reuses the old model's tree.
				List<String> tabKeys = Arrays.asList("tab_rptquery", "tab_dimset", "tab_myinterest");
				for (String tabKey : tabKeys) {
					clearCache(getTreeNodeCacheName(tabKey));
					clearCache(getCurNodeCacheName(tabKey));
					clearCache(getCurTabManagerCacheName(tabKey));
				}
				clickRefresh();

				// The choice is stored for the user, so getModelId can find it on the next open.
				saveUserSelectModel(model);
				//切换模型时显示和隐藏长名称
				ReportHelper.setLongNameNumDisVisible(getModelId(),this.getView());
			}
		}
	}

	/**
	 * A null model id is not saved.
	 */
	private void saveUserSelectModel(Long modelId) {
		if (IDUtils.isNull(modelId)) {
			return;
		}
		//保存用户当前选择模型到用户ID，ControlName和缓存
		UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
	}

	/**
	 * 新增报表目录回调
	 */
	private void reportCatalogCallBack(ClosedCallBackEvent evt) {
		// The dialog returns a list of saved catalog ids; the first one is focused under its
		// parent after the tree is rebuilt.
		List<Long> ids = evt.getReturnData() == null ? null : (ArrayList) evt.getReturnData();
		if (ids != null && ids.size() > 0) {
			TreeModel treeModel = refreshTree(null);
			Long nodeid = ids.get(0);
			// When the tree could not be built, the node is focused without a parent id.
			ITreeNode<?> currentnode = treeModel == null ? null : treeModel.searchByNodeId(nodeid);
			String parentid = currentnode != null && currentnode.getParent() != null ? currentnode.getParent().getId().toString() : null;
			TreeView treeview = (TreeView)this.getControl("treeviewap");
			//定位
			treeview.focusNode(new TreeNode(parentid, String.valueOf(nodeid), null));
		}
	}

	/**
	 * Changes the panel state for the selected top tab.
	 */
	private void setVisiAndDropByTab(String tabKey) {
		//根据页签状态设置操作区域是否显示
		setOpPanelVisiable(tabKey);

	}

	/**
	 * The tree button panel is shown only on the saved reports tab.
	 */
	private void setOpPanelVisiable(String tabKey) {
		IFormView view = this.getView();
		if (tabKey.equalsIgnoreCase("tab_myinterest")) {
			view.setVisible(true, new String[] { "panel_treebtn" });
		} else {
			view.setVisible(false, new String[] { "panel_treebtn" });
		}
	}

	/**
	 * @param tabKey  当前页签,isList 是否主页面
	 */
	private void setBtnVisiable(String tabKey,Boolean isList) {
		// Sets the toolbar for the node type and tab: a catalog list shows only exit; a saved
		// report, a normal data set or a target data set each get their own buttons.
		IFormView view = this.getView();

		// A catalog hides every report button regardless of the tab.
		if (isList) {// 我的关注主页面显示特定列表工具栏按钮
			view.setVisible(false, new String[] { "btn_interest", "btn_share", "btn_sharerecord", "btn_baseinfo", "btn_dataunit", "btn_hideemptyrow", "btn_attachement", "exportdata", "show_dimname","metricdisplay","btn_querysetting", "btn_close", "btn_exit1", "btn_expendrow", "btn_shrinkrow", "btn_schemesaveas", "selectscheme" });
			view.setVisible(true, new String[] { "btn_exit" });
		}
		else if (tabKey.equalsIgnoreCase("tab_myinterest")) {

			view.setVisible(true, new String[] { "btn_baseinfo", "btn_interest", "btn_uninterest", "btn_hideemptyrow", "btn_dataunit", "btn_share", "btn_sharerecord", "btn_saveasinterest", "exportdata", "show_dimname","metricdisplay", "btn_close", "btn_exit1","btn_expendrow","btn_shrinkrow" });
			view.setEnable(true, new String[] { "btn_uninterest" });
			view.setVisible(false, new String[] { "btn_attachement", "btn_querysetting","btn_exit","btn_schemesaveas", "selectscheme" });
		}
		else if (tabKey.equalsIgnoreCase("tab_dimset")) {//参数设置
			// Target mode shows the scheme buttons and hides save, share and base info.
			if(isFromTargetCusReport()){
				view.setVisible(true, new String[] {"btn_hideemptyrow", "btn_dataunit","exportdata", "show_dimname","metricdisplay", "btn_schemesaveas", "selectscheme", "btn_close", "btn_exit1","btn_expendrow","btn_shrinkrow"});
				view.setEnable(true, new String[] {"btn_schemesaveas", "selectscheme"});
				view.setVisible(false, new String[] {"btn_interest", "btn_baseinfo", "btn_uninterest", "btn_share", "btn_sharerecord", "btn_saveasinterest", "btn_attachement","btn_querysetting","btn_exit"});
			}else{
				view.setVisible(true, new String[] {"btn_interest", "btn_hideemptyrow", "btn_dataunit","exportdata", "show_dimname","metricdisplay", "btn_close", "btn_exit1","btn_expendrow","btn_shrinkrow","btn_share"});
				view.setEnable(true, new String[] {"btn_interest","btn_close"});
				view.setVisible(false, new String[] {"btn_baseinfo", "btn_uninterest", "btn_sharerecord", "btn_saveasinterest", "btn_attachement","btn_querysetting","btn_exit"});
			}
		}
	}

	/**
	 * 页面缓存数据
	 */
	private void setCache(String cacheKey, String cacheValue) {
		// All cache helpers below go straight to the page cache; values are strings.
		this.getPageCache().put(cacheKey, cacheValue);
	}

	/**
	 * 获取缓存数据
	 */
	private String getCache(String cacheKey) {
		// Returns null for a missing key.
		return this.getPageCache().get(cacheKey);
	}

	/**
	 * 清理缓存
	 */
	private void clearCache(String cacheKey) {
		// Removes a single key; see the two-argument overload for removal by pattern.
		this.getPageCache().remove(cacheKey);
	}

	/**
	 * Builds the model's dimension list and caches it byte-serialised, or reads it back; does
	 * nothing while the model id is 0.
	 */
	private void setAllDims(Boolean forceRefresh) {
		if (getModelId() == 0L) {
			return;
		}
		// A forced refresh or an empty cache rebuilds the list from the model cache helper.
		if (forceRefresh || getCache("cache_alldims") == null) {
			List<Dimension> dims = getModelCacheHelper().getDimensionList();
			allDims = new ArrayList<>(16);
			dims.forEach(d -> {
				IDimension dim = new DefaultDimension();
				dim.setId(d.getId());
				dim.setNumber(d.getNumber());
				dim.setName(d.getName());
				dim.setDSeq(d.getSeq());
				dim.setMemberModel(d.getMemberModel());
				dim.setFieldMapped(d.getFieldMapped());
				allDims.add(dim);
			});
			this.setCache("cache_alldims", ObjectSerialUtil.toByteSerialized(allDims));
		} else {
			allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes(getCache("cache_alldims"));
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// Replaces the entity type with a clone, so changes made to this page's type stay off
			// the original instance; a failed clone becomes a RuntimeException.
			e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException je) {
			throw new RuntimeException(je);
		}
	}

	/**
	 * Supplies text edit controls for dimension row and column keys that the form does not define.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		if (ReportQueryHelper.checkControlKey(ctrlKey)) {
			// Keys ending in "_id", such as "ebf7_m_id", are skipped.
			if (ctrlKey.endsWith("_id")) {// ebf7_m_id的情况，跳过
				return;
			}
			// Only row and column keys get a control. Example: "ebf7_entity_row" has suffix "row"
			// and gets one, while "ebf7_entity_page" returns without one.
			int lastPos = ctrlKey.lastIndexOf("_");
			if (lastPos > -1) {
				String suffix = ctrlKey.substring(lastPos + 1);
				if (!(suffix.equals("row") || suffix.equals("col"))) {
					return;
				}
			} else {
				return;
			}
			// The generated edit is bound to this model and view and sends its clicks to this
			// plugin.
			TextEdit edit = new TextEdit();//生成编辑控件
			edit.setKey(ctrlKey);
			edit.setModel(getModel());
			edit.setView(getView());
			// Dragging and dropping is allowed only on the data set tab (getDraggable).
			Boolean droppable = this.getDraggable();
			edit.setDraggable(droppable);
			edit.setDroppable(droppable);
			edit.addClickListener(this);
			e.setControl(edit);
		}
	}

	/**
	 * Maps each control's base prefix to its full key and caches the map as JSON under
	 * "f7_basemapping_cache".
	 */
	private void setBaseF7Mapping(Map<String,Map<String,String>> allDimMap) {
		Map<String,String> allDimCtrlMap = new LinkedHashMap<>(16);//维度基础F7控件名称与对应控件名称
		Set<String> f7CtrlSet = allDimMap.keySet();
		for (String f7Ctrl : f7CtrlSet) {
			// Keys with the same prefix keep the last one in iteration order.
			String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(f7Ctrl);
			allDimCtrlMap.put(baseF7Key, f7Ctrl);
		}

		this.setCache("f7_basemapping_cache", SerializationUtils.toJsonString(allDimCtrlMap));
	}

	/**
	 * true only on the data set tab.
	 */
	Boolean getDraggable() {
		Boolean droppable = false;
		String tab = getCache("cache_tab");
		if (!StringUtils.isEmpty(tab) && tab.equalsIgnoreCase("tab_dimset")) {
			droppable = true;
		}
		return droppable;
	}

	/**
	 * 默认开启体系校验
	 */
	public boolean isCheckModel() {
		// Tells the permission layer to check the model.
		return true;
	}

	/**
	 * 获取数据集的维度集合，科目固化添加，维度按照数据集顺序
	 * @return
	 */
	private List<String> getBizModelDims(){
		// Returns the current data set's dimension numbers in query order, with the account
		// dimension always added; an empty list means no data set.
		List<String> dimsList = new ArrayList<>(16);
		String dimFields;

		// Returns the cached list when present; clickTreeNode clears it, so each node loads its
		// own.
		if(getCache("cache_BizModel_dims") != null){//数据集包含维度信息缓存
			dimsList =SerializationUtils.fromJsonString(this.getCache("cache_BizModel_dims"),List.class);

		} else if(!StringUtils.isEmpty(getCache("dataset"))) {
			QFilter dimFilter = new QFilter("id","=",Long.parseLong(this.getCache("dataset")));
			dimFields = "entryentity.datasetdim.id as dimid,entryentity.datasetdim.number as dimnum," +
							"entryentity.datasetdim.name as dimname,entryentity.datasetdim.dseq as dseq";
			DynamicObjectCollection dataSetDimDys = QueryServiceHelper.query(
					"eb_dataset", dimFields,
					new QFilter[] { dimFilter });
			if(dataSetDimDys !=null && dataSetDimDys.size()>0) {
				for(DynamicObject dataSetDimDy : dataSetDimDys) {
					dimsList.add(dataSetDimDy.getString("dimnum"));
				}

				// The account dimension is always added, even when the data set does not list it.
				if(!dimsList.contains(SysDimensionEnum.Account.getNumber())) {//科目维度固化添加到维度
					dimsList.add(SysDimensionEnum.Account.getNumber());
				}
				// The list is cached only when the data set has dimension rows.
				String dimsStr = SerializationUtils.toJsonString(dimsList);
				this.setCache("cache_BizModel_dims", dimsStr);
			}
		}
		return dimsList;
	}

	/**
	 * 获取对应模型的所有模型F7字段
	 * @return
	 */
	private Map<String, String> getAllF7Map(Boolean isCheckBizmodel) {
		// Maps each F7 field key to a dimension number. Example: ENTITY, ACCOUNT and two
		// user-defined dimensions give ebf7_entity, ebf7_account, ebf7_customize1 and
		// ebf7_customize2.
		Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
		if (getCache("cache_f7key_dim_map") != null) {
			f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getCache("cache_f7key_dim_map"));
		} else {

			List<String> bizModelDims = new ArrayList<>(16);
			// When asked, dimensions missing from the current data set are left out; an empty data
			// set list keeps all of them.
			if (isCheckBizmodel) {
				bizModelDims = getBizModelDims();
			}

			getModelId();
			AtomicInteger userdefined_index = new AtomicInteger(1);
			Map<Long, Dimension> dimensionMap = getModelCacheHelper().getDimensions();
			for (Dimension dimension : dimensionMap.values()) {
				String dimnumber = dimension.getNumber();
				// The user-defined numbering follows the order of the model cache's map, so the
				// cached map must be reused to keep keys stable within a node.
				if(bizModelDims.size() >0 && !bizModelDims.contains(dimnumber)) {//数据集数据控制
					continue;
				}
				String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
				boolean isuserdefined = false;
				// The member tree model of each dimension number decides whether it is
				// user-defined.
				if ("epm_userdefinedmembertree".equals(memberTreemodel)) {
					isuserdefined = true;
				}
				//设置模型中所有的F7字段
				String f7key = "ebf7_" + dimnumber.toLowerCase();
				// User-defined dimensions get numbered "customize" keys instead of their own
				// numbers.
				if (isuserdefined) {
					f7key = "ebf7_customize" + userdefined_index.get();
					userdefined_index.incrementAndGet();
				}
				f7KeyMap.put(f7key, dimnumber);
			}
			this.setCache("cache_f7key_dim_map", ObjectSerialUtil.toByteSerialized(f7KeyMap));
		}
		return f7KeyMap;
	}

	/**
	 * 根据维度编号构建行/列控件名称
	 * @return
	 */
	String getControlKeyByDimNum(String dimNum,String suffix) {
		// Builds the F7 key for a dimension plus a suffix. Example: "ENTITY" and "col" give
		// "ebf7_entity_col"; a dimension with no F7 key gives "".
		String key = "";
		Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
		if (getCache("cache_f7key_dim_map") != null) {
			f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getCache("cache_f7key_dim_map"));
		} else {
			f7KeyMap = this.getAllF7Map(true);
		}
		//寻找维度对应的模型F7字段
		if(f7KeyMap.size()>0) {
			// The whole map is scanned, and the last case-insensitive match wins.
			for (Map.Entry<String, String> f7Key:f7KeyMap.entrySet()) {
				if(dimNum.equalsIgnoreCase(f7Key.getValue())) {
					key = f7Key.getKey()+ "_" + suffix;
				}
			}
		}
		// Callers add "viewId" to this key, so an empty key still gives a usable cache key,
		// "viewId".
		return key;
	}

	/**
	 * 添加报表查询时处理
	 */
	private void handleTab2DataSet(TreeNode curNode){
		
		// Opens or reuses a report tab for a data set node, named by the node text.
		String tabKey = getCache("cache_tab");// 当前选中的页签
		TabManager tabManager = getTabManager(tabKey);
		//处理报表页签
		String reportTabKey = curNode.getId();
		// The data set node id doubles as the tab key, so closing or reselecting the tab maps back
		// to the node.
		TabInfo tabInfo = tabManager.searchTab(reportTabKey);
		if (tabInfo == null) {
			tabInfo = new TabInfo(reportTabKey, curNode.getText());
			tabManager.addTabInfo(tabInfo);
		}

		tabManager.setSelectTabInfo(reportTabKey);
		Tab reporttab = (Tab)this.getControl("reporttab");
		reporttab.activeTab(reportTabKey);// 激活页签
		refreReportTab(tabManager);
		cacheTabManager(tabKey);// 回写更新后的tabManager
	}

	/**
	 * 根据缓存状态设置维度面板显隐
	 */
	private void setShowDimPanel() {
		// Toggles the dimension panel: a cached "0" means closed, so it opens; "1" or no value
		// closes it.
		boolean isShow = "0".equals(this.getCache("cache_dimcontent_visiable")); // 当该缓存存在且值为0才弹出
		setShowDimPanel(isShow);
		// When the panel opens while a floating designer exists, the float and list buttons are
		// hidden.
		if (isShow == true) { // 如果设置维度面板显示，浮动面板设计器被弹出，则隐藏
			IFormView view = getView().getView(getCache("floatDesignerPageId"));
			if (view != null) {
				this.getView().setVisible(false, new String[] { "designer_float", "designer_switchlist" });
			}
		}
	}

	/**
	 * 设置维度面板显隐
	 */
	private void setShowDimPanel(Boolean isShow) {
		// Records the state as "0" or "1" so the no-argument overload can toggle it.
		if (isShow == false) {
			this.getView().setVisible(false, new String[] { "eb_dimcontentpanel" });// 维度面板
			this.setCache("cache_dimcontent_visiable", "0");
		} else {
			this.getView().setVisible(true, new String[] { "eb_dimcontentpanel" });
			this.setCache("cache_dimcontent_visiable", "1");
		}
	}

	/**
	 * 获取模型ID
	 */
	public Long getModelId(){
		// 模型id
		Long modelId = IDUtils.toLong(this.getCache("KEY_MODEL_ID"));
		// The model id comes from the cache, then the "modelid" show parameter, then the user's
		// saved choice; the first id found is cached.
		if(IDUtils.isNull(modelId))
		{
			//第一次
			modelId = IDUtils.toLong( this.getView().getFormShowParameter().getCustomParam("modelid") );
			if(IDUtils.isNull(modelId))
			{
				//获取用户保存的选择数据
				modelId= UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
			}
			//第一次也找不到，报错
			if(IDUtils.isNull(modelId))
			{
				// The tip is shown once, then suppressed until alertWarn(true).
				if(checkErrorDisplayed){
					this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "ReportQueryProcess_0", "epm-eb-formplugin", new Object[0]));
					checkErrorDisplayed = false;
				}
			}
			else
			{
				this.setCache("KEY_MODEL_ID", modelId.toString());
			}
		}
		// 0 stands for "no model".
		return modelId == null? 0L : modelId;// 如果modelId为null,返回0从而不让往下执行
	}

	/**
	 * Sets whether a missing model shows a tip, then looks up the id.
	 */
	private Long alertWarn(boolean isAlert) {
		checkErrorDisplayed = isAlert;
		return getModelId();
	}

	/**
	 * 获取当前操作基准节点id
	 */
	public String getCurrentNodeId(){
		// Prefers the node focused in the tree control, then the cached node, and finally "0".
		TreeView treeView = (TreeView)this.getControl("treeviewap");
        String nodeId = treeView.getTreeState().getFocusNodeId();
		if(nodeId == null){
			String curNodeCacheName = getCurNodeCacheName();
			nodeId = getCache(curNodeCacheName);
		}

		// "0" keeps per-node cache keys well formed, e.g. "cache_data_unit0".
		if(StringUtils.isEmpty(nodeId)){
			nodeId="0";
		}
		return nodeId;
	}

	/**
	 * Switches only to "accounttab"; false does nothing.
	 */
	public void setTab(boolean isAccountTab){
		Tab tab = (Tab)this.getControl("tabap");
		if (isAccountTab) {
			if(!"accounttab".equals(tab.getCurrentTab())){
				tab.activeTab("accounttab");
			}
		}
	}

	/**
	 * True when the current user created an eb_reportquery row with the current node's number in
	 * this model; without a cached tree the answer is false.
	 */
	public boolean judgeIsSaved(){
		boolean isSaved = false;
		TreeNode root = getCacheTreeNode();
		if(root == null){
			return isSaved;
		}
		String curCacheNodeKey = getCurNodeCacheName();
		String nodeId = getCache(curCacheNodeKey);
		TreeNode curNode = root.getTreeNode(nodeId, 10);
		Long modelId = getModelId();
		Long userId = getUserId();
		// The current node must carry a data map with "number", which report nodes have.
		LinkedHashMap map = (LinkedHashMap) curNode.getData();
		String number = (String)map.get("number");
		List <QFilter> filters = new ArrayList<>(16);
		QFilter fmodelid = new QFilter("model","=", modelId);
		filters.add(fmodelid);

		QFilter fcreator = new QFilter("creator","=", userId);
		filters.add(fcreator);

		QFilter fnumber = new QFilter("number","=", number);
		filters.add(fnumber);

		// exists stops at the first match.
		Boolean result = QueryServiceHelper.exists("eb_reportquery", filters.toArray(new QFilter[]{}));
		isSaved = result;
		return isSaved;
	}

	/**
	 * 获取我关注的树结点过滤
	 * @param nodeId 选择结点id或找到父节点下的所有子节点id
	 */
	public QFilter getInterestFilter(String nodeId){
		// Filters saved reports by the node's catalog and its descendants from the cached
		// TreeModel; returns null for an empty id or when nothing is found.
		QFilter qFilter = null;
		if (StringUtils.isNotEmpty(nodeId) ){
			TreeModel<?> treemodel = TreeModel.toTreeModel(getPageCache());
			if ( treemodel != null ){
				// The include flag true asks the TreeModel for the given node's subtree.
				List<Long> childids = treemodel.seekChildrenByGivenNodeIds(Long.parseLong(nodeId), true);
				if ( childids.size() > 0 ){
					qFilter = new QFilter("reportcatalog", "in" , childids);
				}
			}
		}
		return qFilter;
	}

	/**
	 * Opening a list row replays a tree click on that row's primary key; admin mode can stop the
	 * action first.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// admin 模式 拦截操作
		if( AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView()) ) {
			return;
		}

		// The list control is chosen by tab through getTabValue, which picks the own or shared
		// list on the saved reports tab.
		String node = null;
		String currTab = getCache("cache_tab");
		Map tabMap = this.getTabValue();
		// The current row's primary key is the report, share or data set id, the same as the tree
		// node id.
		BillList billListap = (BillList)this.getControl(tabMap.get(currTab).toString());
		ListSelectedRow selectedRow = billListap.getCurrentSelectedRowInfo();
		node = selectedRow.getPrimaryKeyValue().toString();
		TreeNodeEvent event = new TreeNodeEvent("", "", node);
		// In target mode the button that shows the tree again is hidden before the report opens.
		if(isFromTargetCusReport()){
			this.getView().setVisible(false, new String[] { "treepanelswitchpanelrpt" });
		}
		clickTreeNode(event);
	}

	/**
	 * 刷新数据集列表
	 */
	public void refreshDimSetList(){
		// Reloads the data set list for the current catalog and its children.
		BillList billList =  (BillList)this.getView().getControl("billlistap4");
		QFilter filter = this.dataDimFilter();
		billList.setFilter(filter);
		billList.setClearSelection(true);
		// Rows are ordered by creation time.
		billList.setOrderBy("\"createtime asc\"");
		billList.refresh();
	}

	/**
	 * Draws a single root node for the tab and empties its list with a filter on model 0.
	 */
	private void resetRootTree(String tab) {

		TreeNode treeNode = new TreeNode();
		treeNode.setParentid("");
		TreeView tree = (TreeView) this.getControl("treeviewap");
		BillList billList = null;
		QFilter filter = null;
		isShowPanel(tab);

		if (tab.equals("tab_dimset")) {
			treeNode.setText(ResManager.loadKDString("数据集", "ReportQueryProcess_57", "epm-eb-formplugin", new Object[0]));
			billList = (BillList) this.getView().getControl("billlistap4");
			// A model id of 0 matches no rows, so the list comes up empty.
			filter = new QFilter("model", "=", 0L);
		} else{
			treeNode.setText(ResManager.loadKDString("我关注的报表", "ReportQueryProcess_50", "epm-eb-formplugin", new Object[0]));
			billList = (BillList) this.getView().getControl("billlistap1");
			filter = new QFilter("model", "=", 0L);
		}
		billList.setFilter(filter);
		billList.setClearSelection(true);
		billList.refresh();
		tree.addNode(treeNode);
		tree.focusNode(treeNode);
	}

	/**
	 * Opens a shared report from a message-center link. The parameter is "/"-separated: model id,
	 * tab key, and a share flag id in the fourth part, so it needs at least four parts.
	 */
	public void shareShow(String currParams){

		this.getView().getFormShowParameter().setAppId("bgm");

		// Example: "101/tab_myinterest/x/abc" gives model 101, tab "tab_myinterest" and flag id
		// "abc".
		String[] pkId = currParams.split("/");
		String modelId =  pkId[0];
		String currTab = pkId[1];
		String flagid= pkId[3];
		// A missing share row leaves the page without a report.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportshare", "id,data", new QFilter[]{new QFilter("flagid", "=", flagid)});
		if(dynamicObject == null){
			return;
		}
		// The share's model JSON is cached before the replayed click; clickTreeNode clears
		// TemplateModel again, and the share is reloaded from the database.
		this.setCache("TemplateModel", dynamicObject.getString("data"));

		this.setCache("KEY_MODEL_ID", modelId);
		this.setCache("KEY_MODEL_ID", modelId);

		// 初始化一些默认缓存
		this.setAllDims(true);

		DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", IDUtils.toLong(modelId), "id,number,name");
		String modelname = modelObj.getString("name");
		this.setModelLabel(modelname);

		// The tab is cached and activated, and the tree panel is shown with locking hidden, before
		// the click.
		this.setCache("cache_tab", currTab);
		this.setCache("tabkey", currTab);
		getView().setVisible(true, new String[] { "lefttreepanel" });
		getView().setVisible(true, new String[] { "flexpanelap4" });
		getView().setVisible(false, new String[] { "treepanelswitchpanelrpt" });
		getView().setVisible(false, new String[] { "billlistpanel" });
		getView().setVisible(false, new String[] { "unlockicon" });

		Tab tab = (Tab) this.getControl("tabap");
		tab.activeTab(currTab);
		// The click goes to the share id, which must exist in the tab's cached tree.
		TreeNodeEvent event = new TreeNodeEvent("", "", dynamicObject.getString("id"));
		clickTreeNode(event);
	}

	/**
	 * Opens the data set tab for a target: model from the show parameter, tree unlocked, and, for
	 * a scheme, its data set clicked first.
	 */
	public void targetDataShow(){
		//目标定制差异报表查看数据
		this.getView().getFormShowParameter().setAppId("bgm");
		// The model id comes from the "KEY_MODEL_ID" show parameter.
		String modelId =  getFromPageModelId();
		String currTab = "tab_dimset";
		this.setCache("KEY_MODEL_ID", modelId);
		this.setCache("KEY_MODEL_ID", modelId);
		// "0" marks the tree unlocked, so the first leaf click collapses it.
		this.setCache("cache_lockLeftTree", "0");
		// 初始化一些默认缓存
		this.setAllDims(true);

		DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", IDUtils.toLong(modelId), "id,number,name");
		String modelName = modelObj.getString("name");
		this.setModelLabel(modelName);

		this.setCache("cache_tab", currTab);
		this.setCache("tabkey", currTab);

		Tab tab = (Tab) this.getControl("tabap");
		tab.activeTab(currTab);
		// For a scheme the only data set is clicked and cache_tar_scheme_first is set, so
		// clickTreeNode collapses the tree once. For a record the event keeps an empty node id.
		List<Long> dataSetIds = getDataSetIdsByTarget();//查找方案对应数据集
		TreeNodeEvent event = new TreeNodeEvent("", "", "");
		this.getView().setVisible(false, new String[] { "lockicon" });
		// With no data sets no click happens.
		if(CollectionUtils.isNotEmpty(dataSetIds)){
			if("scheme".equalsIgnoreCase(getTargetFlag())){
				String dataSetStr = dataSetIds.get(0).toString();
				event = new TreeNodeEvent("", "", dataSetStr);
				this.setCache("dataset", dataSetStr);
				this.setCache("cache_tar_scheme_first", "scheme");
			}
			clickTreeNode(event);
		}
	}

	/**
	 * Builds a description for a share: the report name on "tab_rptquery", otherwise the saved
	 * report's description, with a default text when that report is not found.
	 */
	public String getDescription(String finalreportName, String reportid, Map<?, ?> dataMap) {

		String description = ResManager.loadKDString("报表分享", "ReportQueryProcess_51", "epm-eb-formplugin", new Object[0]);
		String tab = this.getCache("cache_tab");
		// Other tabs look up the report by number and catalog from the node data.
		if(tab.equals("tab_rptquery")){

			description = finalreportName;
		}
		else{
			// The catalog comes from the data map's "catalog" entry.
			QFilter filter = new QFilter("number", "=",dataMap.get("number"));
			QFilter filter2 = new QFilter("reportcatalog", "=", IDUtils.toLong(dataMap.get("catalog")));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportquery", "id,description", new QFilter[]{filter , filter2});
			if(dynamicObject == null){
				return description;
			}
			description = dynamicObject.getString("description");
		}
		return description;
	}

	/**
	 * 获取数据集列表按当前分类及其子分类的过滤
	 */
	private QFilter dataDimFilter(){

		//需要本表多根分类树处理
		String selectFields = "id,parent";
		// Filters data sets by the current catalog and its children; in target mode the target's
		// data sets are added as a condition.
		QFilter fmodelid = new QFilter("model","=", getModelId());  //模型id

		DynamicObjectCollection docs = QueryServiceHelper.query("eb_datasetcatalog",
				selectFields, new QFilter[]{ fmodelid });
		// The current node is the catalog; "0" when nothing is selected.
		String currId = getCurrentNodeId();
		List<String> dataDimChildIds = new ArrayList<>();
		ReportQueryHelper.getDataDimChilds(currId, docs, dataDimChildIds);

		// Example: catalog 3 with children 4 and 5 gives catalog = 3 OR catalog in (4, 5).
		QFilter dataDimFilter =  new QFilter("catalog","=", Long.parseLong(currId));
		if (dataDimChildIds.size() > 0){
			dataDimFilter = dataDimFilter.or(new QFilter("catalog","in", ReportQueryHelper.getLongList(dataDimChildIds)));
		}
		//目标定制时数据集过滤
		if(isFromTargetCusReport()){
			// The target's data set ids are combined with the filter through and.
			List<Long> dataSetIds = getDataSetIdsByTarget();//查找方案对应数据集
			dataDimFilter.and(new QFilter("id" , "in" , dataSetIds));
		}
		return dataDimFilter;
	}

	/**
	 * 锁定/解锁左侧栏
	 */
	private void lockunlockLeftTree(String key){
		// lockicon unlockicon
		Boolean isLock = ("unlockicon").equalsIgnoreCase(key);
		// "unlockicon" means lock: lockicon is shown, unlockicon hidden and "1" cached; "lockicon"
		// does the opposite and caches "0".
		getView().setVisible(isLock, new String[]{ "lockicon" });
		getView().setVisible(!isLock, new String[]{ "unlockicon" });
		this.setCache("cache_lockLeftTree", isLock ? "1" : "0");
	}

	/**
	 * 隐藏显示左侧栏
	 */
	private void switchShowLeftPanel(boolean showLeftTree){
		// Hides or shows the left part of the split panel; the button that brings the tree back is
		// visible only while the tree is hidden.
		SplitContainer splitContainer = (SplitContainer) getControl("flexpanelap11");
		splitContainer.hidePanel(SplitDirection.left, !showLeftTree);
		getView().setVisible(!showLeftTree,new String[]{"treepanelswitchpanelrpt"});
		// Records the state as "1" or "0".
		setCache("cache_LeftTree_visiable",showLeftTree ? "1" : "0");
	}

	/**
	 * Locked only when the cache holds "1"; a missing value counts as unlocked.
	 */
	private boolean isLeftTreeLocked(){
		return "1".equals(getCache("cache_lockLeftTree"));
	}

	public TabManager getTabManager(String tabKey) {
		// Returns the instance already loaded; the tab key is used only to find the cache on the
		// first call.
		if(tabManager != null) {
			return tabManager;
		}
		String curTabManagerName =  getCurTabManagerCacheName(tabKey);
		String str = this.getCache(curTabManagerName);
		if(StringUtils.isNotEmpty(str)) {
			tabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
		}else {
			tabManager =  new TabManager();
		}
		return  tabManager;
	}

	/**
	 * Serialises the loaded manager under the tab's key; nothing is written if it was never
	 * loaded.
	 */
	protected void cacheTabManager(String tabKey) {
		if(tabManager != null) {
			String curTabManagerName =  getCurTabManagerCacheName(tabKey);
			this.setCache(curTabManagerName, ObjectSerialUtil.toByteSerialized(tabManager));
		}
	}

	/**
	 * Redraws the report tab strip from the manager's tabs, in order, and makes every tab page
	 * closable.
	 */
	private void refreReportTab( TabManager tabManager) {
		TabAp tabap = new TabAp();
		tabap.setKey("reporttab");
		tabap.setName(new LocaleString("reporttab"));
		tabap.setGrow(0);
		List<String> keys = new ArrayList<>(16);
		Iterator<TabInfo> it =  tabManager.iterator();
		while (it.hasNext()) {
			TabInfo tab = it.next();
			TabPageAp page = new TabPageAp();
			page.setKey(tab.getTabKey());
			page.setName(new LocaleString(tab.getTabName()));
			keys.add(page.getKey());
			tabap.getItems().add(page);
		}
		// createControl turns the metadata into client features, with a busy tip added for
		// loading.
		Map<String, Object> features = tabap.createControl();
		Map<String , Object> busyTips = new HashMap<>(1);
		busyTips.put("zh_CN",ResManager.loadKDString("数据加载中，请稍后...", "ReportQueryProcess_52", "epm-eb-formplugin", new Object[0]));
		features.put("busyTip",  busyTips);
		getView().updateControlMetadata("reporttab", features);

		// Each page gets "closable" true, so closing it raises the client "closeTab" event that
		// customEvent handles.
		Map<String , Object>  closeMap = new HashMap<>(16);
		closeMap.put("closable", true);
		keys.forEach(key -> {
			getView().updateControlMetadata(key, closeMap);
		});
	}

	/**
	 * Loads the tab's manager, which is never null, and redraws the strip.
	 */
	private void refreReportTab(String tabKey) {
		TabManager tabManager = getTabManager(tabKey);
		if(tabManager != null) {
			refreReportTab(tabManager);
		}
	}

	@Override
	public String getBizEntityNumber(){
		return getModel().getDataEntityType().getName();
	}

	@Override
	public String getBizAppId() {
		return getView().getFormShowParameter().getAppId();
	}

	/**
	 * Writes an operation log entry through OperationLogUtil.
	 */
	@Override
	public void writeLog(String opName, String opDescriotion) {
		OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),opName, opDescriotion);
	}

	/**
	 * Returns the cached model JSON, or null after showing a tip that a report must be built
	 * first.
	 */
	public String getCacheTemplatemodel(){

		String templatemodelCache = this.getCache("TemplateModel");
		if(!StringUtils.isEmpty(templatemodelCache)){
			return templatemodelCache;
		}
		else{
			getView().showTipNotification(ResManager.loadKDString("请先构建报表模板", "ReportQueryProcess_53", "epm-eb-formplugin", new Object[0]));
			return null;
		}

	}

	/**
	 *  展开查看共享列表
	 */
	public void showShareRepordList(){
		// Lists the model's shares in a new main tab, without the default filter.
		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.setBillFormId("eb_reportshare");
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("noNeedDefaultQFilter", "true");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(formShowParameter);
	}

	/**
	 * 展开设置指标小数位数设置页面
	 */
	public void showFormMetricDisplay(){
		// Opens the decimal dialog with the current map from metric number to decimal places; the
		// result comes back as "metricdisplay".
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("modelid", getModelId());
		formShowParameter.setCustomParam("metricdisplay", SerializationUtils.toJsonString(getMetricDisplays()));//小数位映射 metricnumber -> decimal
		formShowParameter.setFormId("eb_metricdisplay");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "metricdisplay"));
		getView().showForm(formShowParameter);
	}

	/**
	 * Collects decimals per metric: from the node's cached display first, else from the template's
	 * cell styles, then the default decimals of stock, non-stock and rate metrics for any metric
	 * still missing.
	 */
	private Map<String, Integer> getMetricDisplays(){
		Map<String, Integer> metricDisplays = new HashMap<>(16);
		// The cached map is turned back into cell styles, so both sources are read the same way.
		List<MetricCellStyleInfo> metricCellStyleInfos = getMetricCellStyleInfo();//缓存的单元格指标格式解析成格式
		if(metricCellStyleInfos == null || metricCellStyleInfos.isEmpty()){//没有缓存的，取模板设置的指标格式
			String templateStr = getCacheTemplatemodel();
			if(StringUtils.isNotEmpty(templateStr)) {
				ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateStr);
				metricCellStyleInfos = templateModel.getMetricCellStyleInfo();
			}
		}
		// Formats that give no decimal count are skipped.
		if(metricCellStyleInfos != null) {
			metricCellStyleInfos.forEach(e -> {
				Integer decimal = MetricUtils.formatStr2Decimal(e.getFm());
				if(decimal != null) {
					metricDisplays.put(e.getMetricNumber(), decimal);
				}
			});
		}

		//存量、增量、百分比类型的指标未设置时取其默认小数位
		DynamicObjectCollection dynamicObjects = MetricUtils.getMetricsByDataType(getModelId(), Sets.newHashSet(MetricDatatypeEnum.CURRENT.getIndex(), MetricDatatypeEnum.NOT_CURRENT.getIndex(), MetricDatatypeEnum.RATE.getIndex()));
		// putIfAbsent keeps chosen values. Example: cached {"M1": 2} with defaults M1 = 4 and M2 =
		// 0 gives {"M1": 2, "M2": 0}.
		for (DynamicObject dynamicObject : dynamicObjects) {
			// The default comes from the metric's "decimalnum" field.
			metricDisplays.putIfAbsent(dynamicObject.getString("number"), dynamicObject.getInt("decimalnum"));
		}

		return metricDisplays;
	}

	/**
	 * Reads the node's cached metric display (number to decimals) and turns each entry into a cell
	 * style with the matching format string; an empty cache gives an empty list.
	 */
	private List<MetricCellStyleInfo> getMetricCellStyleInfo(){//获取硬缓存的指标展示格式
		List<MetricCellStyleInfo> metricCellStyleInfos = new LinkedList<>();
		String metricdisplayStr = getOrCacheMetricDisplay(null);
		if(StringUtils.isNotEmpty(metricdisplayStr)){//存在缓存时
			Map<String, Integer> metricDisplays = (Map<String, Integer>)SerializationUtils.fromJsonString(metricdisplayStr, Map.class);
			if(metricDisplays != null && metricDisplays.size() > 0) {
				// Entry order follows the deserialised map.
				metricDisplays.forEach((k, v) -> metricCellStyleInfos.add(new MetricCellStyleInfo(k, MetricUtils.decimal2FormatStr(v))));
			}
		}
		return metricCellStyleInfos;
	}

	/**
	 * Returns the node text up to the first "(". Example: "Budget(3)" gives "Budget". An unknown
	 * id fails on the null node.
	 */
	public String getReportName(String curTreeNodId) {
		String reportName = "";
		TreeNode root = getCacheTreeNode();
		if(root == null){
			return reportName;
		}
		reportName = root.getTreeNode(curTreeNodId, 10).getText();
		// "(" must be escaped because split takes a regular expression.
		String[] names = reportName.split("\\(");
		if(names.length > 1){
			reportName = names[0];
		}
		return reportName;
	}

	/**
	 * 根据隐藏维度的控件名称
	 * 修改隐藏控件的成员值
	 */
	private void setHiddenDimControl(PropertyChangedArgs  e) {
		// For a row, column or page dimension field, updates the cached model, binds the data set
		// rules again and copies the value to the field named by the key prefix.
		String ctrlKey = e.getProperty().getName();
		String suffix =  ReportQueryHelper.getCtrlKeySuffix(ctrlKey);

		// Other suffixes do nothing.
		if(suffix.equals("row")|| suffix.equals("col") || suffix.equals("page")){
			String hiddenCtrl =  ReportQueryHelper.getCtrlKeyPrefix(ctrlKey);
			IDataModel model = this.getModel();
			// 修改隐藏维度字段
			if(model.getDataEntity().getDataEntityType().getProperties().containsKey(hiddenCtrl)) {
				//修改数据库更新页面cache
				ITemplateModel template =  changeTemplateModeDimValue(e);
				//重新绑定数据集的业务规则
				if(template!=null)
					setDataSetBizRuid(template);
				// The hidden field gets the same new value, and only when the entity has a
				// property with that name.
				model.setValue(hiddenCtrl, e.getChangeSet()[0].getNewValue());
			}

			// 有选择的页面维度, 添加页面维度的切换缓存
			if (suffix.equals("page") && e.getChangeSet()[0].getNewValue(
					) != null){
				// A page member choice is also cached by control key as the member id.
				DynamicObject newValue = (DynamicObject)(e.getChangeSet()[0].getNewValue());
				this.setCache(ctrlKey , newValue.getString("id"));
			}
		}
	}

	private void setDataSetBizRuid(ITemplateModel templateModel){
		// Binds business rules to the data set for the model's first page members; only on the
		// data set tab.
		String curTab = this.getCache("cache_tab");
		//添加 biz规则业务
		if("tab_dimset".equals(curTab)){//当前页签为数据集
			Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
			Map<String, Set<String>> bizRuleDimMember = getPageDimMemberByTemplate(templateModel);
			TemplateTaskDto templateTaskDto = new TemplateTaskDto(0L, null, bizRuleDimMember);
			// The rule service fills the rule ids in the dto.
			RuleRelationService.getInstance().bindRuleToOneTemplate(templateTaskDto, datasetId, false);
			// Found rules are cached as JSON; with none, the processor's rules and the cache are
			// cleared.
			if (CollectionUtils.isNotEmpty(templateTaskDto.getRuleIds())) {
				setReportBizRules(dynamicReportProcess);
				this.setCache("cache_bizRule_query", SerializationUtils.toJsonString(templateTaskDto.getRuleIds()));
			} else {
				dynamicReportProcess.setBizRules(null);
				this.clearCache("cache_bizRule_query");
			}
		}
	}

    /**
     * Maps each page dimension number to a set holding its first member number; entries without a
     * dimension or members are skipped.
     */
    private Map<String, Set<String>> getPageDimMemberByTemplate(ITemplateModel templateModel) {
        Map<String, Set<String>> bizRuleDimMember = new HashMap<>(16);
        if (templateModel == null || templateModel.getPagemembentry() == null) {
            return bizRuleDimMember;
        }
        // A dimension listed twice keeps its last entry.
        for (IPageDimensionEntry p : templateModel.getPagemembentry()) {
            if (p.getDimension() == null) continue;
            if (p.getMembers() == null || p.getMembers().isEmpty()) continue;
            Set<String> memNums = new HashSet<>(16);
            memNums.add(p.getMembers().get(0).getNumber());
            bizRuleDimMember.put(p.getDimension().getNumber(), memNums);

        }
        return bizRuleDimMember;
    }

    /**
     * Applies a changed member to the cached dynamic model and returns the model, or null when
     * nothing applies.
     */
    private ITemplateModel changeTemplateModeDimValue(PropertyChangedArgs e){
        String ctrlKey = e.getProperty().getName();
        ITemplateModel templateModel = null;
        String suffix = ReportQueryHelper.getCtrlKeySuffix(ctrlKey);
        if(suffix.equals("row") || suffix.equals("col")
                || suffix.equals("page")){
            // "allPoint" maps control keys to dimension data, including "number"; unknown keys
            // return null.
            Map<String,Map<String,String>> allMap = (Map<String,Map<String,String>>)SerializationUtils.fromJsonString(getCache("allPoint"),Map.class);
            if(!allMap.containsKey(ctrlKey))return templateModel;
            String dimNum = allMap.get(ctrlKey).get("number");
            String templatemodleCache = getCache("TemplateModel");
            String templateType = getCache("templatetype");
            // Fixed templates and pages without a cached model are skipped.
            if (BgTemplateTypeEnum.EBFIX.getNumber().equalsIgnoreCase(templateType) || StringUtils.isEmpty(templatemodleCache)) {
                return templateModel;
            }
            // A cleared field keeps the model as it was.
            if(e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() == ""){
                return templateModel;
            }
            DynamicObject newDy = (DynamicObject)e.getChangeSet()[0].getNewValue();
            DynamicObject oldDy = (DynamicObject)e.getChangeSet()[0].getOldValue();
            templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodleCache);
            setTemplateModeMumberValue(templateModel,dimNum,newDy,oldDy,suffix);
            // The changed model is cached before the caller binds rules to it.
            setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        }
        return templateModel;
    }

    /**
     * Writes the new member into every row or column partition, or into the first matching page
     * entry together with its view id.
     */
    private void setTemplateModeMumberValue(ITemplateModel templateModel,String dimNum,DynamicObject newDy,DynamicObject oldDy,String suffix){
        if(templateModel == null)return ;
        // Row changes reach every row partition, and each one changes its first entry for the
        // dimension.
        if("row".equalsIgnoreCase(suffix)) {
            for (int index = 0; index < templateModel.getPartitionSetting().getRowPartition().size(); index++) {
                RowColPartition rowPart = templateModel.getPartitionSetting().getRowPartition().get(index);
                setRowColMember(rowPart,dimNum,newDy,oldDy);
            }
        }
        else if("col".equalsIgnoreCase(suffix)){
            for (int index = 0; index < templateModel.getPartitionSetting().getColPartition().size(); index++) {
                RowColPartition colPart = templateModel.getPartitionSetting().getColPartition().get(index);
                setRowColMember(colPart,dimNum,newDy,oldDy);
            }
        }
        else if("page".equalsIgnoreCase(suffix)){
            // The page path stops at the first matching entry.
            for (int index = 0; index < templateModel.getPagemembentry().size(); index++) {
                IPageDimensionEntry pageDim = templateModel.getPagemembentry().get(index);
                if(pageDim.getDimension().getNumber().equalsIgnoreCase(dimNum)){
                    String viewId ;
                    // A cached view id for this control is also written into the model's dimension
                    // view map.
                    if ((viewId = getViewId(dimNum, suffix)) != null) {
                        templateModel.getDimemsionViews().put(dimNum,Long.valueOf(viewId));
                    }
                    setMemberValue(dimNum,pageDim.getMembers(),newDy,oldDy);
                    return ;
                }
            }
        }
    }

    /**
     * Looks for the view id under the control key plus "viewId", then under the dimension number
     * plus "viewId".
     */
    private String getViewId(String dimNum, String suffix) {
        String viewId = getPageCache().get(getControlKeyByDimNum(dimNum, suffix) + "viewId");
        if (viewId == null) {
            viewId = getPageCache().get(dimNum + "viewId");
        }
        return viewId;
    }

    /**
     * Changes the first entry of the partition that matches the dimension, case-insensitive.
     */
    private void setRowColMember(RowColPartition rowcolPart,String dimNum,DynamicObject newDy,DynamicObject oldDy){
        for(int row = 0;row < rowcolPart.getRowColDimensionEntries().size();row++){
            if( rowcolPart.getRowColDimensionEntries().get(row).getDimension().getNumber().equalsIgnoreCase(dimNum) ){
                IRowColDimensionEntry rowDim = rowcolPart.getRowColDimensionEntries().get(row);
                setMemberValue(dimNum,rowDim.getMembers(),newDy,oldDy);
                break;
            }
        }
    }

    private void setMemberValue(String dimNum,List<IDimensionMember> members,DynamicObject newDy,DynamicObject oldDy){
        // Replaces the member list in place with just the new member, using scope ONLY; the old
        // value is not read.
        int scrop = RangeEnum.ONLY.getIndex();
        // The list is changed in place, so the caller's model changes without being assigned
        // again.
        members.clear();
        members.add(new DefaultDimMember(newDy.getLong("id"),newDy.getString("name"),newDy.getString("number"),scrop));
    }

    /**
     * Filters by the ids of the cached tree root's direct children.
     */
    public QFilter myReportFilter() {
        TreeModel treemodel = TreeModel.toTreeModel(getPageCache());
        Set<TemplateCataLogTree> cataLogTrees = treemodel.getRoot().getChildren();
        List<String> allNodeList=new ArrayList<>(cataLogTrees.size());
        for (TemplateCataLogTree cataLogTree : cataLogTrees) {
            String id = cataLogTree.getId().toString();
            allNodeList.add(id);
        }
        QFilter filter1= new QFilter("id","in",ReportQueryHelper.getLongList(allNodeList));
        return filter1;
    }

    public void setCustomDimFilterCache( ITemplateModel templateModel  ){
        // Expands each page member by its scope, using the data set's dimension views, into sets
        // of member numbers, then intersects them with any existing custom filter before caching.
        Map<String, Set<String>> persons = new HashMap<>(16);
        getModelId();
        // Views come per dimension number from the current data set.
        Map<String, Long> dimensionViews = ReportQueryHelper.getDimensionViews(getDataSetId());

        for( IPageDimensionEntry  pageDimensionEntry: templateModel.getPagemembentry()){
            String dimnumber = pageDimensionEntry.getDimension().getNumber();

            Set<String> membersets = persons.get(dimnumber);
            if( membersets == null  ){
                membersets =new LinkedHashSet<>();
            }

            List<IDimensionMember> dimensionMembers = pageDimensionEntry.getMembers();
            for( IDimensionMember dimensionMember : dimensionMembers  ){
                // getMemberSort returns the members covered by the number and scope; an empty or
                // null result adds nothing.
                List<Member> members =getModelCacheHelper().getMemberSort(dimnumber, dimensionViews.get(dimnumber) , dimensionMember.getNumber() , dimensionMember.getScope());
                if( members!=null && members.size()>0 ){
                    for( Member member : members  ){
                        membersets.add(member.getNumber());
                    }
                }
            }
            persons.put( dimnumber , membersets);
        }
        //如果有自定义维度成员过滤则取交集

        if( !StringUtils.isEmpty(getCache("customdimfielter")) ){
            // The existing filter lists member numbers per dimension; dimensions it does not list
            // keep their full set.
            Map<String, List<String>> customMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(getCache("customdimfielter"),Map.class);
            for( Map.Entry<String, Set<String>> dimMap : persons.entrySet()  ) {
                String key = dimMap.getKey();
                //取过滤后值
                if(customMap!=null && customMap.containsKey(key))
                    dimMap.getValue().retainAll(customMap.get(key));
            }
        }

        // Example: expansion {A, B, C} and existing filter [B, C, D] cache {B, C}, whose first
        // entry getCustomDimMember then uses.
        setCache("customdimfielter", SerializationUtils.toJsonString(persons));
    }

    /**
     * Shows the model name in both the tree and report labels.
     */
    private void setModelLabel(String modelname) {
        ((Label) getControl("modellabel")).setText(modelname);
        ((Label) getControl("modellabelrpt")).setText(modelname);
    }

    /**
     * Shows the bill list and only the list panel of the given tab.
     */
    private void isShowPanel(String currTab) {
        isShowBillList(true);
        getView().setVisible(currTab.equals("tab_rptquery"), new String[]{"templatelistpanelap"});//我的报表
        getView().setVisible(currTab.equals("tab_dimset"), new String[]{"accountpanel"});//数据确认
        getView().setVisible(currTab.equals("tab_myinterest"), new String[]{"myinterestpanel"});//我的关注
    }

    /**
     * Maps each tab to its bill list key; on the saved reports tab a share node uses billlistap2
     * and others billlistap1.
     */
    private Map getTabValue() {
        Map<String, String> tabMap = new HashMap<>(16);
        String curTreeNodId=getCurrentNodeId();//从页面获取当前选中树节点Id
        TreeNode root = getCacheTreeNode();//获取树
        if (root == null) {
            return tabMap;
        }
        TreeNode curNode = root.getTreeNode(curTreeNodId, 10); //通过id获取节点
        // The current node must exist in the cached tree.
        Boolean isShare = checkShareNode(curNode.getId());
        tabMap.put("tab_rptquery", "billlistap");//我的报表界面
        tabMap.put("tab_dimset", "billlistap4");//数据确认界面
        tabMap.put("tab_myinterest", isShare ? "billlistap2" : "billlistap1");//我的关注界面
        return tabMap;
    }

    /**
     * True when the node's TreeModel entry has the number "share"; ids must be numeric.
     */
    private Boolean checkShareNode(String nodeId) {
        Boolean isShare = false;
        TreeModel<?> treemodel = TreeModel.toTreeModel(getPageCache());
        // Long.parseLong throws on non-numeric ids, such as a placeholder root with an empty id.
        long curNodeId = Long.parseLong(nodeId);
        TemplateCataLogTree curReportCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(curNodeId);
        if (curReportCataLogTree != null && curReportCataLogTree.getNumber().equalsIgnoreCase("share")) {
            isShare = true;
        }
        return isShare;
    }

    /**
     * 配置页面的组件
     */
    private void tabVisible(String currParams) {
        // Message-center opens hide model switching and the scheme controls.
        getView().setVisible(false, new String[]{"modelswitch", "btn_schemesaveas", "selectscheme"});
        // Only the first part, the model id, is cached here.
        String[] pkId = currParams.split("/");
        String modelId = pkId[0];//模型ID
        setCache("KEY_MODEL_ID", modelId);
    }

    /**
     * Returns 0 when no data set is cached.
     */
    private Long getDataSetId() {
        String dataset = getCache("dataset");
        if (StringUtils.isEmpty(dataset)) {
            return 0L;
        }
        return Long.parseLong(dataset);
    }

    //消息中心跳转传过来的pkId
    private String getPkIdFromMessCenter() {
        return (String) getView().getFormShowParameter().getCustomParam("pkId");
    }

    //目标客户报表跳转传过来的pkId
    private String getPkIdFromTargetData() {
        return (String) getView().getFormShowParameter().getCustomParam("targetPkId");
    }

    //跳转传过来的modelId
    private String getFromPageModelId() {
        return (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }

    //跳转传过来的flag
    private String getTargetFlag() {
        return (String) getView().getFormShowParameter().getCustomParam("targetFlag");
    }

    private void setModelFilter() {
        // Limits the model field to the allowed models, with the current model always allowed.
        QFilter filter1 = new QFilter("id","=",getModelId());

        BasedataEdit basedataEdit = (BasedataEdit) getView().getControl("model");
        getView().getFormShowParameter().setAppId("bgm");
        List<QFilter> modelFilters = ModelUtil.getModelFilter(this.getView());

        List<QFilter> filters = new ArrayList<>(modelFilters.size());
        for (QFilter filter : modelFilters) {
            // Each model filter is combined with an OR on the current model id.
            filter.or(filter1);
            filters.add(filter);
        }
        basedataEdit.setQFilters(filters);
    }

    /**
     * 设置单据列表的过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds the filter of the current tab and node to the list whose filter is being built.
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            String currTab = getCache("cache_tab");
            String currNodeId = getCurrentNodeId();
            // The report list matches the catalog subtree and dynamic templates only.
            if ("tab_rptquery".equals(currTab) && "billlistap".equals(billList.getKey())) {
                QFilter qFilter1 = getqFilter(currNodeId);
                QFilter qFilter2 = new QFilter("templatetype", "=", BgTemplateTypeEnum.DYNAMIC.getNumber());
                if (qFilter1 == null) {
                    e.getQFilters().add(qFilter2);
                } else {
                    e.getQFilters().add(qFilter1.and(qFilter2));
                }
            } else if ("tab_dimset".equals(currTab) && "billlistap4".equals(billList.getKey())) {
                // The data set list reuses dataDimFilter.
                e.getQFilters().add(dataDimFilter());//数据确认界面过滤数据
            } else if ("tab_myinterest".equals(currTab)) {
                // The share list matches shares received with status "A" in this model; the own
                // list matches the catalog subtree.
                if ("billlistap2".equals(billList.getKey())) {
                    QFilter qFilter5 = new QFilter("receiver", "=", ReportQueryHelper.getUserId()); //设置关注的过滤条件
                    QFilter qFilter6 = new QFilter("sharestatus", "=", "A");
                    QFilter qFilter7 = new QFilter("modelid", "=", getModelId());
                    e.getQFilters().add(qFilter5.and(qFilter6).and(qFilter7));
                } else {
                    e.getQFilters().add(getInterestFilter(currNodeId));//根据节点过滤关注数据
                }
            }
        }
    }

    /**
     * The four bill lists send hyperlink clicks and filter requests to this plugin.
     */
    private void addListPanelListener() {
        BillList billlistap = (BillList) getControl("billlistap");
        BillList billlistap1 = (BillList) getControl("billlistap1");
        BillList billlistap2 = (BillList) getControl("billlistap2");
        BillList billlistap4 = (BillList) getControl("billlistap4");

        billlistap.addHyperClickListener(this);
        billlistap1.addHyperClickListener(this);
        billlistap2.addHyperClickListener(this);
        billlistap4.addHyperClickListener(this);

        billlistap.addSetFilterListener(this);
        billlistap1.addSetFilterListener(this);
        billlistap2.addSetFilterListener(this);
        billlistap4.addSetFilterListener(this);

    }

    /**
     * Created for the model id at first use; not reset when the model changes.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    private void showInContainerDesigner(ITemplateModel templateModel , boolean isShareNode) {
        // Opens the designer inside the "designer" container; shares and target mode hide its
        // float and list buttons.
        getView().setVisible(!isShareNode && !isFromTargetCusReport(),"designer_switchlist", "designer_float");
        this.setCache("isMyShareNode", SerializationUtils.toJsonString(isShareNode));

        FormShowParameter showParameter = new FormShowParameter();
        // The page pool cache is reset to an empty map right before getPageIdAndCache reads it for
        // the designer page id.
        this.setCache("pagePool",SerializationUtils.toJsonString( new HashMap<String,String>() ));
        String pageId = getPageIdAndCache(getPageCache(), "eb_rptquerydesigner");

        // Any floating designer is closed first, so one designer shows at a time.
        beforeShowDesigner(pageId,false);
        showParameter.setPageId(pageId);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("dataset", getDataSetId());
        showParameter.setCustomParam("targetPkId", getPkIdFromTargetData());
        showParameter.setCustomParam("targetFlag", getTargetFlag());

        showParameter.setCustomParam("cache_tab", getCache("cache_tab"));
        showParameter.setCustomParam("cur_node_id", getCurrentNodeId());
        showParameter.setCustomParam("cache_tree_node", SerializationUtils.toJsonString(getCacheTreeNode()));
        showParameter.setCustomParam(getCurNodeCacheName(), getCache(getCurNodeCacheName()));
        if( templateModel != null )showParameter.setCustomParam("TemplateModel",TemplateModelJSONUtil.toJSONString(templateModel));

        if ("tab_myinterest".equalsIgnoreCase(getCache("cache_tab"))) {
            showParameter.setCustomParam("reportqueryid",getCache("reportqueryid"));
        }

        if( isFromTargetCusReport() ){
            showParameter.setCustomParam("needLockDim",getCache("needLockDim"+getCurrentNodeId()));
        }

        // The query setting is keyed by the cached report id; only reports opened on the saved
        // reports tab have one.
        String querySettingCacheKey = "querysetting" + getCache("reportqueryid");
        boolean showQuerySetting = getCache(querySettingCacheKey) != null;
        getView().setVisible(showQuerySetting, "btn_querysetting");
        if (showQuerySetting) { //有缓存，设置缓存到后续界面
            String querySetting = getCache(querySettingCacheKey);
            showParameter.setCustomParam("querysetting", querySetting);

            // The report's saved settings are copied into the per-node caches; a null field in the
            // dto turns that call into a read, so the setting stays as it was.
            ShareSettingDto shareSettingDto = SerializationUtils.fromJsonString(querySetting, ShareSettingDto.class);
            getOrCacheUnit(shareSettingDto.getDataUnit());
            getOrCacheHideEmptyRow(shareSettingDto.getHideEmptyDataRow());
            getOrCacheHideEmptyCol(shareSettingDto.getHideEmptyDatCol());
            getOrCacheMemberShowType(shareSettingDto.getMemberShowType());

            if (shareSettingDto.getMetricDisplay() != null) {
                getOrCacheMetricDisplay(SerializationUtils.toJsonString(shareSettingDto.getMetricDisplay()));
            }
        }

        showParameter.setCustomParam("isMyShareNode", isShareNode);
        showParameter.setFormId("eb_rptquerydesigner");
        // InContainer puts the designer into the "designer" target control.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("designer");
        showParameter.setCaption(ResManager.loadKDString("设计器", "ReportQueryProcess_74", "epm-eb-formplugin", new Object[0]));
        getView().showForm(showParameter);
    }

    private void beforeShowDesigner(String pageId, boolean isFloatForm){
        // A floating designer page, recorded in "floatDesignerPageId", is closed and its close is
        // sent to the client.
        IFormView view = getView().getView(getCache("floatDesignerPageId"));
        if (view != null) {
            // The flag tells the eb_rptquerydesigner case of closedCallBack not to re-render while
            // this close runs.
            setCache("isNoExecuteShowInDesigner", "1");
            view.close();
            getView().sendFormAction(view);
            clearCache("isNoExecuteShowInDesigner");
        }

        // Only floating designers record their page id.
        if( isFloatForm ){
            setCache("floatDesignerPageId", pageId);
        }
    }

    //是否来源于目标客户管理列表开的数据确认界面
    private boolean isFromTargetCusReport(){
        // True only when a target id was passed and the data set tab is active.
        return StringUtils.isNotEmpty(getPkIdFromTargetData()) && "tab_dimset".equals(getCache("cache_tab"));
    }

    private void toOpenFloatDesigner() {
        // The cached share flag decides which operation key the designer is asked to send back.
        boolean isMyShareNode = Boolean.parseBoolean(this.getCache("isMyShareNode"));
        String operation = isMyShareNode ? "openFloatDesignerShare" : "openFloatDesigner";
        CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", operation,
                new Object[0]);
        sendMsg(getView(), commandParam);
    }

    /**
     * 打开设计器
     *
     * @param templateModel
     */
    private void openFloatDesigner(ITemplateModel templateModel,boolean isShareNode) {
        // A null model shows a tip and stops.
        if (templateModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        setCache("pagePool", SerializationUtils.toJsonString(new HashMap()));
        String pageId = getPageIdAndCache(getPageCache(), "eb_rptquerydesigner");
        // The embedded designer's page id is reused, and any floating designer closes first.
        beforeShowDesigner(pageId, true);
        showParameter.setPageId(pageId);
        showParameter.setFormId("eb_rptquerydesigner");
        showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("dataset", getDataSetId());
        showParameter.setCustomParam("targetPkId", getPkIdFromTargetData());
        showParameter.setCustomParam("targetFlag", getTargetFlag());
        showParameter.setCustomParam("cache_tab",getCache("cache_tab"));
        showParameter.setCustomParam("cur_node_id",getCurrentNodeId());
        showParameter.setCustomParam(this.getCurNodeCacheName(), this.getCache(this.getCurNodeCacheName()));
        //增加打开&另存为的时候,赋值目前的设置
        String querySettingCacheKey = "querysetting"+ getCache("reportqueryid");
        if(StringUtils.isNotEmpty(getCache(querySettingCacheKey))) {
            String querySetting= getCache(querySettingCacheKey);
            showParameter.setCustomParam("querysetting",querySetting);
        }
        showParameter.setCustomParam("isMyShareNode",isShareNode);
        // Closing the floating designer calls closedCallBack with "eb_rptquerydesigner".
        showParameter.setCloseCallBack(new CloseCallBack(this, "eb_rptquerydesigner"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("设计器", "ReportQueryProcess_74", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
        // The dimension panel is hidden while the floating designer is open.
        setShowDimPanel(Boolean.FALSE);
    }

    /**
     * 打开设计器列表
     *
     * @param templateModel
     */
    private void openDesignerListPage(ITemplateModel templateModel) {
        // Opens the list designer as a modal; its model comes back through closedCallBack under
        // this form id.
        String formId = "eb_rptquerydesigner_list";
        if (templateModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("dataset", getDataSetId());
        // The form id doubles as the callback id.
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 设计器发来的交互信息处理
     *
     * @param commandParam
     */

    public void dealMsg(CommandParam commandParam) {
        // Handles designer commands: "dimdesigner" carries an operation and a model, and
        // "close_designer" and "show_designer" hide or show the dimension panel.
        String operation = commandParam.getOperation();
        if ("dimdesigner".equals(operation)) {
            showSettingRpt(commandParam);
            return;
        } else if ("close_designer".equals(operation)) {
            setShowDimPanel(Boolean.FALSE);
        } else if ("show_designer".equals(operation)) {
            setShowDimPanel(Boolean.TRUE);
        }
    }

    private void showSettingRpt(CommandParam com) {
        // Parameters are [node id, operation key, model JSON, ...], with the lock setting at index
        // 4 in target mode; fewer than three entries are an error.
        List<Object> param = com.getParam();
        if (param == null || param.size() < 3) {
            throw new KDBizException(ResManager.loadKDString("设计器返回数据异常。", "ReportQueryProcess_73", "epm-eb-formplugin", new Object[0]));
        }
        // A command from a designer opened for another node is refused with a tip.
        Object nodeId = param.get(0);
        //判断设计器传过来的报表节点和当前节点是否一致
        if (!getCurrentNodeId().equals(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前浮动设计区与主页面报表不匹配，请关闭当前设计区重新打开。", "ReportQueryProcess_72", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The node is recorded for the close callback of the floating designer.
        setCache("cache_designer_node_id", nodeId.toString());
        String operationKey = (String) param.get(1);
        String templateModelParam = (String) param.get(2);
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateModelParam);
        if (templateModel == null) {
            return;
        }
        // In target mode the designer's locked dimensions are cached per node for the next
        // designer open.
        if(this.isFromTargetCusReport()){
            setCache("needLockDim"+nodeId, (String) param.get(4));
        }
        dealOperation(templateModel, operationKey);
    }

    /**
     * 处理操作
     *
     * @param templateModel
     * @param operationKey
     */
    private void dealOperation(ITemplateModel templateModel, String operationKey) {
        // Each key is an action that was waiting for the designer's current model; unknown keys do
        // nothing.
        switch (operationKey) {
            case "refreshReport":
                afterGetTemplateModel(templateModel);
                break;
            case "openFloatDesigner":
                openFloatDesigner(templateModel,false);
                break;
            case "openFloatDesignerShare":
                openFloatDesigner(templateModel,true);
                break;
            // An existing matching scheme shows a tip; otherwise the save-as dialog opens.
            case "checkExistRptTarScheme":{
                boolean exist =checkExistRptTarScheme(templateModel);
                if(exist){
                    this.getView().showTipNotification(ResManager.loadKDString("该方案已存在，无需另存", "ReportQueryProcess_69", "epm-eb-formplugin", new Object[0]));
                }else{
                    openReportQuerySchemeEditPage(templateModel);
                }
            }break;
            // Both save paths render the model first, so the cache holds it when openRptQueryInfo
            // saves it.
            case "checkBeforeInterst":
                afterGetTemplateModel(templateModel);
                openRptQueryInfo("interest_close","add");
                break;
            case "checkBeforeSaveInterest":{
                afterGetTemplateModel(templateModel);
                openRptQueryInfo("interest_close","saveas");
            }break;
            case "checkBeforeShare":
                openQuerySettingPage(templateModel,false);
                break;
            case "openDesignerListPage":
                openDesignerListPage(templateModel);
                break;
            // Load keys come after the designer opens a saved report or a fixed template.
            case "loadReport":
                loadReportByTemplateModel(templateModel);
                break;
            case "loadFixReport":
                loadFixReportByTemplateModel(templateModel);
                break;
        }
    }

    private void openQuerySettingPage(ITemplateModel templateModel,boolean isMyShareNode) {

        // Opens the share setting (false) or query setting (true) page with the model and tree
        // context; the result comes back as "eb_querysetting".
        String formId="eb_querysetting";
        if (templateModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("dataset", getDataSetId());
        showParameter.setCustomParam("templatetype",getCache("templatetype"));
        String treeNodeName = this.getTreeNodeCacheName(this.getCache("cache_tab"));
        String treeNodeStr = this.getCache(treeNodeName);
        showParameter.setCustomParam("cache_tab",getCache("cache_tab"));
        showParameter.setCustomParam("cacheTreeNode",treeNodeStr);
        showParameter.setCustomParam("currentNodeId",getCurrentNodeId());
        showParameter.setCustomParam("reportId",getCurrentNodeId());
        showParameter.setCustomParam("isMyShareNode",isMyShareNode);
        // Query settings reuse the report's cached setting; share settings start from the current
        // per-node display values.
        if(isMyShareNode){
            String querySettingCacheKey =  "querysetting" + getCache("reportqueryid");
            String cache_querySetting = getCache(querySettingCacheKey);
            if( cache_querySetting!=null){
                showParameter.setCustomParam("querysetting",cache_querySetting);
            }
        }else{
            ShareSettingDto shareSettingDto=new ShareSettingDto();
            setShareQuerySettingValue(shareSettingDto);
            showParameter.setCustomParam("querysetting", SerializationUtils.toJsonString(shareSettingDto));
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("分享设置", "", "epm-eb-formplugin", new Object[0]));
        if(isMyShareNode) {
            StyleCss css = new StyleCss();
            css.setHeight("450px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.setCaption(ResManager.loadKDString("查询设置", "", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 通过resulttemplate获取到templatemodel加载报表
     *
     * @param templateModel
     */
    private void afterGetTemplateModel(ITemplateModel templateModel) {
        // Renders a designer model as a dynamic report: caches the type and model, sets default
        // members and rules, draws the report, then applies the node's display settings again.
        this.getCache("cache_tab");
        String templateType = BgTemplateTypeEnum.DYNAMIC.getNumber();
        String isReport ="1";
        this.setCache("templatetype", templateType);
        this.setCache("isreport", isReport);
        // The node's decimal choices go into the model before it is cached.
        templateModel.setMetricCellStyleInfo(this.getMetricCellStyleInfo());
        //构建reporttempaltemodel，并放到缓存
        this.setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        //取页面维的第一个成员作为默认成员
        Map<String, Long> defaultDimMember = new HashMap<>(16);
        Map<String, Set<String>> bizRuleDimMember=new HashMap<>(16);
        // Each page entry needs at least one member; the first one becomes both the default member
        // and the rule member.
        for (IPageDimensionEntry pageDimEntry:templateModel.getPagemembentry()) {
            defaultDimMember.put(pageDimEntry.getDimension().getNumber(), pageDimEntry.getMembers().get(0).getId());
            Set<String> memNums=new HashSet<>(16);
            memNums.add(pageDimEntry.getMembers().get(0).getNumber());
            bizRuleDimMember.put(pageDimEntry.getDimension().getNumber(),memNums);
        }
        if (this.dynamicReportProcess == null) {
            this.initReportPlugin(templateType,isReport);
        }
        dynamicReportProcess.setTemplateModel(templateModel);
        dynamicReportProcess.setDefaultDimMember(defaultDimMember);
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        TemplateTaskDto templateTaskDto=new TemplateTaskDto(0L, null,bizRuleDimMember);
        // Rules bound for this data set and members go to the processor and the cache; with none,
        // both are cleared.
        RuleRelationService.getInstance().bindRuleToOneTemplate(templateTaskDto, datasetId, false);
        if (CollectionUtils.isNotEmpty( templateTaskDto.getRuleIds())) {
            dynamicReportProcess.setBizRules(templateTaskDto.getRuleIds());
            //把查询设计器绑定的校验方案信息存下
            setCache("cache_bizRule_query",SerializationUtils.toJsonString(templateTaskDto.getRuleIds()));
        } else {
            dynamicReportProcess.setBizRules(null);
            //把查询设计器绑定的校验方案清空
            this.clearCache("cache_bizRule_query");
        }
        // The report is drawn after model, defaults and rules are set, and the sheet is then
        // locked in virtual mode.
        dynamicReportProcess.afterCreateNewData(null);
        this.getSpreadContainer().setVirtualMode("virtualModelCallBack", true);
        this.getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        this.getSpreadContainer().closeToolbar();
        this.getPageCache().put("isVirtualMode", "1");
        ISpreadContainer spreadContainer = this.getSpreadContainer();
        spreadContainer.setDisplayContent("", "", "");
        // The node's unit, e.g. "btn_unit4", is applied; "btn_unit0" is the default.
        this.dataUnitChange(this.getOrCacheUnit(null));
        dynamicReportProcess.itemClick(new ItemClickEvent(this,getOrCacheMemberShowType(null),"donothing"));
        // Cached "0" shows empty rows and columns; any other value hides them.
        this.hideShowEmptyRows("0".equals( this.getOrCacheHideEmptyRow(null)) ? true:false);
        this.hideShowEmptyCols("0".equals( this.getOrCacheHideEmptyCol(null)) ? true:false);
        // Saves the model as the user's scheme for the data set, then keeps the target's default
        // scheme up to date.
        this.saveUserQueryFilter(templateModel);
        this.setDefaultSchemeOfTargetData();
    }

    /**
     * 判断默认如果是从指标进入的报表界面，则需要加载默认方案，如果没有默认方案，则创建
     */
    private void setDefaultSchemeOfTargetData() {
        // Runs once per node click in target mode; clickTreeNode clears the flag.
        if(this.isFromTargetCusReport()&& this.getCache("cache_is_init_load_scheme")==null){
            String currentNodeId = getCurrentNodeId();
            // For the record flag, only a leaf node counts.
            boolean tarRecordClickFlag="record".equals(this.getTargetFlag())&& !this.isCatalog(currentNodeId);
            if("scheme".equals(this.getTargetFlag())||tarRecordClickFlag){
                //取默认方案
                DynamicObject defaultScheme=queryOneTarRptScheme("default");
                // Creates the default scheme when it is missing, otherwise overwrites its data,
                // name, modifier and time.
                if(defaultScheme==null){//不存在话，重新创建新的默认方案
                    this.saveDefaultRptTarScheme();
                }else{//保存到最新的
                    defaultScheme.set("data",getCache("TemplateModel"));
                    defaultScheme.set("name",ResManager.loadKDString("默认方案", "ReportQueryProcess_64", "epm-eb-formplugin", new Object[0]));
                    defaultScheme.set("modifier",UserUtils.getUserId());
                    defaultScheme.set("modifytime",TimeServiceHelper.now());
                    SaveServiceHelper.update(defaultScheme);
                }
                // Selects the default scheme in the combo.
                this.setSelectSchemeCombo("default");
            }
            // The flag is set even when neither flag matched.
            this.setCache("cache_is_init_load_scheme","1");
        }
    }

    /**
     * 保存用户的过滤方案
     * @param templateModel
     */
    private void saveUserQueryFilter(ITemplateModel templateModel) {
        // Saves the model as the user's scheme for the current data set node, but only on the data
        // set tab outside target mode.
        String tab = this.getCache("cache_tab");
        // In target mode, schemes are saved through eb_reportscheme instead.
        if (tab.equalsIgnoreCase("tab_dimset")&& !this.isFromTargetCusReport()) {
            String curTreeNodIdStr = getCurrentNodeId();
            if(!StringUtils.isEmpty(curTreeNodIdStr)) {
                ReportQueryHelper.SaveUserQueryScheme(ReportQueryHelper.getUserId(), getModelId(), Long.parseLong(curTreeNodIdStr),templateModel);
            }
        }
    }

    //region 刷新地一次页面的时候，需要缓存一些值到cache，key都是cache_data_unit+id的格式。

    private String getOrCacheUnit(String unit) {
        // null reads the node's unit, defaulting to "btn_unit0"; any other value is stored and
        // null returned. Example on node 42: storing "btn_unit4" writes "cache_data_unit42".
        if (unit == null) {
            String cache = this.getCache("cache_data_unit" + this.getCurrentNodeId());
            if (StringUtils.isEmpty(cache)) {
                return "btn_unit0";
            }
            return cache;
        }
        // The key changes with the current node, so each report keeps its own unit.
        this.setCache("cache_data_unit" + this.getCurrentNodeId(), unit);
        return null;

    }

    /**
     * Same read/write pattern; the default show type is "show_dimname".
     */
    private String getOrCacheMemberShowType(String memberShowType) {
        if (memberShowType == null) {
            String cache = this.getCache("cache_member_showtype" + this.getCurrentNodeId());
            if (StringUtils.isEmpty(cache)) {
                return "show_dimname";
            }
            return cache;
        }
        this.setCache("cache_member_showtype" + this.getCurrentNodeId(), memberShowType);
        return null;

    }

    /**
     * "1" hides empty rows, and "0" is the default, which shows them.
     */
    private String getOrCacheHideEmptyRow(String hideEmptyRow) {
        if (hideEmptyRow == null) {
            String cache = this.getCache("cache_hide_empty_row" + this.getCurrentNodeId());
            if (StringUtils.isEmpty(cache)) {
                return "0";
            }
            return cache;
        }
        this.setCache("cache_hide_empty_row" + this.getCurrentNodeId(), hideEmptyRow);
        return null;

    }

    /**
     * Same pattern for columns.
     */
    private String getOrCacheHideEmptyCol(String hideEmptyCol) {
        if (hideEmptyCol == null) {
            String cache = this.getCache("cache_hide_empty_col" + this.getCurrentNodeId());
            if (StringUtils.isEmpty(cache)) {
                return "0";
            }
            return cache;
        }
        this.setCache("cache_hide_empty_col" + this.getCurrentNodeId(), hideEmptyCol);
        return null;
    }

    /**
     * Holds the node's metric decimal map as JSON; "" when none.
     */
    private String getOrCacheMetricDisplay(String metricdisplay) {
        if (metricdisplay == null) {
            String cache = this.getCache("cache_metricdisplay" + this.getCurrentNodeId());
            if (StringUtils.isEmpty(cache)) {
                return "";
            }
            return cache;
        }
        this.setCache("cache_metricdisplay" + this.getCurrentNodeId(), metricdisplay);
        return null;
    }

    private void setShareQuerySettingValue(ShareSettingDto shareSettingDto){
        // Copies the node's current display settings into the dto; metric decimals are set only
        // when cached.
        shareSettingDto.setDataUnit(this.getOrCacheUnit(null));
        shareSettingDto.setHideEmptyDataRow(this.getOrCacheHideEmptyRow(null));
        shareSettingDto.setHideEmptyDatCol(this.getOrCacheHideEmptyCol(null));
        shareSettingDto.setMemberShowType(this.getOrCacheMemberShowType(null));
        String metricDisplayStr= this.getOrCacheMetricDisplay(null);
        if(StringUtils.isNotEmpty(metricDisplayStr)){
            shareSettingDto.setMetricDisplay(SerializationUtils.fromJsonString(metricDisplayStr, Map.class));
        }
    }

    //endregion 刷新地一次页面的时候，需要缓存一些值到cache，key都是cache_data_unit+id的格式。

    private ISpreadContainer spreadContainer = null;

    /**
     * 获取spreadContainer
     *
     * @return
     */
    public ISpreadContainer getSpreadContainer() {
        // Created at first use for the "report" spreadsheet control of this view.
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(this.getView(), "report");
        }
        return this.spreadContainer;
    }

    /**
     * Spreadsheet action service used when no report type is known; client method calls are
     * forwarded by reflection.
     */
    private class ReportQuerySpreadAction extends SpreadActionAdapter implements ISpreadAction {

        public ReportQuerySpreadAction(AbstractFormPlugin plugin) {
            super(plugin);
        }

        /**
         * The method name comes from the "invokemethod" entry of the invoke parameters, and the
         * whole parameter object is passed to it.
         */
        public void invokePluginMethod(SpreadEvent event) {
            String methodname = (String) ((Map<String, Object>) event.getPostData().getInvokeParams()).get("invokemethod");
            Object params = event.getPostData().getInvokeParams();
            // Names outside SpreadJsAction.CLIENT_METHODS are refused with a business error.
            if (!SpreadJsAction.CLIENT_METHODS.contains(methodname)) {
                throw new KDBizException("method not invokable:" + methodname);
            }
            // The dynamic processor is used first, then the fixed one; with neither, nothing
            // happens, and reflection errors are not rethrown.
            try {
                if (dynamicReportProcess != null) {
                    MethodUtils.invokeMethod(dynamicReportProcess, methodname, params);
                } else if (fixReportProcess != null) {
                    MethodUtils.invokeMethod(fixReportProcess, methodname, params);
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {

            }
        }

        /**
         * These callbacks are left empty, so the events do nothing on this page.
         */
        @Override
        public void showFormulaPanel(SpreadEvent event) {

        }

        @Override
        public void f7Click(SpreadEvent event) {

        }

        @Override
        public void cellIsLocked(SpreadEvent event) {

        }

        @Override
        public void getLookupData(SpreadEvent event) {

        }

        @Override
        public void setItemByIdFromClient(SpreadEvent event) {

        }


        @Override
        public void askExecute(SpreadEvent event) {

        }


    }

    @Override
    public void destory() {
        super.destory();
        // Destroys the dynamic processor when it exists, otherwise the fixed one.
        if (dynamicReportProcess != null) {
            dynamicReportProcess.destory();
        } else if (fixReportProcess != null) {
            fixReportProcess.destory();
        }
    }

    // 权限控制
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Admin mode is checked before toolbar actions; the two exit items are passed as a
        // separate set.
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(), Sets.newHashSet("btn_exit", "btn_exit1"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Same admin-mode check for buttons, with "modelswitch" and "treepanelswitchrpt" passed as
        // a separate set.
        super.beforeClick(evt);
        AdminModelUtil.checkAdminModeBeforeClick(evt, this.getModelId(), this.getView(), Sets.newHashSet("modelswitch", "treepanelswitchrpt"));
    }
}
