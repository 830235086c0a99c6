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
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 即席查询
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
    /**
     * Same value as CACHE_MODEL, so both names address one cache entry.
     */
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    private static final String KEY_EBF7_ = "ebf7_";
    private static final String KEY_USERDEFINED_F7_PREFIX = "customize";
    private static final String KEY_METRIC = "metric";
    private static final String KEY_METRIC_POSITION = "ebf7_metric_position";
    private static final String KEY_METRIGROUPFIELD = "metrigroupfield";
    //用于缓存即席查询从消息中心打开单据弹出的下拉选择共享人
    public static final String SELECT_SHARE_USER = "selectshareuser";

    private static final String CALLBACK_MODELCLICK = "modelclick";
    private static final String CALLBACK_CATALOG_CLOSE = "catalog_close";
    private static final String CALLBACK_INTEREST_CLOSE = "interest_close";
    private static final String CALLBACK_BASEINFO_CLOSE = "baseinfo_close";
    private static final String CALLBACK_DELETE_REPORTCATALOG_COMFIRM = "delete_reportcatalog_comfirm";
    private static final String CALLBACK_UNINTEREST_COMFIRM = "uninterest_comfirm";
    private static final String CALLBACK_SELECTSHARE_COMFIRM = "selectShares_confirm";
    private DynamicReportProcess dynamicReportProcess = null;
    private DynamicTemplateProcess dynamicTemplateProcess = null;
    private FixReportProcess fixReportProcess = null;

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
    /**
     * Unlike the other *PANEL keys, this one ends in "1", the same shape as the *_PARENT keys.
     */
    private static final String METRICPANEL = "metricdimpanel1";

    //全部
    private static final String ALL = "allPoint";

    private List<IDimension> allDims = new ArrayList<>(16);

    private EntityMetadata entityMeta = null;

    private final static int MAXLEVEL = 20;

    private static final String CACHE_MYREPORT_FIRSTLOAD = "myReportFirstLoad";

    private static final String SCHEME = "scheme";
    private static final String RECORD = "record";
    private static final String DEFAULT = "default";

    private boolean checkErrorDisplayed = true;
    private IModelCacheHelper modelCacheHelper;

    @Override
    public void initialize() {
        super.initialize();
        String curRepType = this.getCache(CACHE_TEMPLATETYPE);
        String isReport = this.getCache(CACHE_ISREPORT);
        // The report plugins are set up from the cached template type and report flag on every
        // initialize, before any of the early returns below.
        this.initReportPlugin(curRepType, isReport);
        //处理消息中心打开
        String listShowParameter = getPkIdFromMessCenter();
        // A message-center open takes precedence over a target-scheme open. It returns without
        // caching the model id or the plugin name.
        if (StringUtils.isNotEmpty(listShowParameter)) {
            tabVisible(listShowParameter);
            return;
        }

        //处理目标方案打开即席查询
        String tarPkId = this.getPkIdFromTargetData();
        if (StringUtils.isNotEmpty(tarPkId)) {
            // When opened from target-scheme data, the model switch is hidden and the model id
            // comes from the page, so the model cannot be changed for this page.
            this.getView().setVisible(false, new String[]{"modelswitch"});
            String modelId = this.getFromPageModelId();
            this.setCache(CACHE_MODEL, modelId);
            return;
        }

        Long modelIdStr = alertWarn(false);
        // If no model id is resolved, nothing is cached, including "thisPluginNameKey".
        if (IDUtils.isNull(modelIdStr)) {
            return;
        }

        this.setCache(CACHE_MODEL, String.valueOf(modelIdStr));
        // The concrete class name is cached, so a subclass records its own name.
        this.setCache("thisPluginNameKey", this.getClass().getName());

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The list is copied into an ArrayList so more keys can be appended before registration.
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
        // Every key listed above must also have a case in click, or its clicks are silently
        // ignored.
        this.addClickListeners(clickCtrKeys.toArray(new String[clickCtrKeys.size()]));
        // Toolbar and float-menu items are routed to itemClick.
        this.addItemClickListeners("tbmain", "floatmenuap");
        this.addTabListeners();
        this.addTreeNodeListeners();
        this.addTreeSearchListeners();
        this.addListPanelListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // alertWarn(true) runs before any branch, so the model check happens on every open path.
        // The model filter and panel status are also set on every path.
        Long modelId = alertWarn(true);
        this.setModelFilter();
        this.initShowPanelStatus();
        //处理消息中心打开
        String listShowParameter = getPkIdFromMessCenter();
        // The message-center path only shows the shared item. It skips initData and the long
        // name/number display filter set at the end of this method.
        if (StringUtils.isNotEmpty(listShowParameter)) {
            this.shareShow(listShowParameter);
            return;
        }

        //处理目标方案打开即席查询
        String tarPkId = this.getPkIdFromTargetData();
        if (StringUtils.isNotEmpty(tarPkId)) {
            // The target-scheme path hides the save-as and scheme selector but leaves
            // templatelistpanelap visible. The default path below hides all three.
            this.getView().setVisible(false, new String[]{"btn_schemesaveas", "selectscheme"});
            this.targetDataShow();
            return;
        }

        this.getView().setVisible(false, new String[]{"templatelistpanelap", "btn_schemesaveas", "selectscheme"});

        String tabKey = (String) this.getView().getFormShowParameter().getCustomParam("tabkey");
        // Order matters: lock the left tree and show the tree panel before initData loads the tab.
        this.lockunlockLeftTree("lockicon");
        this.switchShowLeftPanel(true);
        this.initData(modelId, tabKey);

        //设置 显示名称/显示长编码 显示类型的过滤条件
        ReportHelper.setLongNameNumDisVisible(modelId, this.getView());
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Any property whose name starts with "ebf7_" is treated as a dimension F7 field. The
        // metric position key shares this prefix.
        if (key.startsWith(KEY_EBF7_)) {
            this.setHiddenDimControl(e);
        }
        // A missing scheme row and a scheme with empty data each stop with a tip. The template
        // model cache is then left as it was.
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
            // The JSON is cached before rendering, so later reads such as the query setting page
            // parse the same model.
            this.setCache(CACHE_TEMPLATE_MODEL, data);

            this.showInContainerDesigner(TemplateModelJSONUtil.parseITemplateModel(data),false);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        // Same key as CACHE_TAB. The tree-node cache name used by the search buttons depends on
        // the current tab.
        String tabKey = this.getCache("cache_tab");
        String treeNodeName = getTreeNodeCacheName(tabKey);
        // Keys with no case here are ignored.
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
            // Up and down share one handler, and the key tells it the direction.
            case "btn_down":
                this.downAndUpMember(key);
                break;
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
            // treepanelswitchrpt shows the left tree (true), while treepanelswitch below shows the
            // list (false).
            case "treepanelswitchrpt":
                //切到左侧树
                this.switchShowLeftPanel(true);
                break;
            case "lockicon":
            case "unlockicon":
                this.lockunlockLeftTree(key);
                break;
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
            case "designer_ok": //确认按钮
                checkBeforeOperation("designer_ok");
                break;
        }
    }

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
            // The unit is applied to the sheet first, then the chosen button key is cached.
            case "btn_unit0":
            case "btn_unit2":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                this.dataUnitChange(itemKey);
                this.getOrCacheUnit(itemKey);
                break;
            // The flags are inverse: hiding empty rows passes false and caches "1", while showing
            // them passes true and caches "0". The empty-column buttons follow the same pairing.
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
            case "btn_share":
                // Sharing needs a saved query. Otherwise a confirm is shown whose callback id is
                // "btn_share".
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
            case "exportdata":
                // Export only works when a dynamic report plugin is active. Otherwise the click
                // does nothing.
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
            case "btn_close": {
                this.closeTab(this.getCurrentNodeId());
                break;
            }
            case "btn_exit1": {
                // The confirm callback id is "btn_exit1", so the close-all handling keys off that
                // id.
                showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出即席查询？", "ReportQueryProcess_71", "epm-eb-formplugin", new Object[]{}), itemKey);
                break;
            }
            case "btn_expendrow":
                // Expand and collapse start from the top-left cell of the current selection. With
                // no selection nothing happens.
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
            case "metricdisplay":
                this.showFormMetricDisplay();
                break;
            // Unhandled items go to the base plugin.
            default:
                super.itemClick(evt);
        }
    }

    public boolean isHaveShareRecord(TreeNode treeNode) {
        // The node data must be a LinkedHashMap carrying "number". Any other data type fails the
        // cast.
        LinkedHashMap map = (LinkedHashMap) treeNode.getData();
        String number = (String) map.get("number");
        List<QFilter> qFilters = new ArrayList<>(16);
        // A record matches when it is in the current model, lists the current user as a sharer,
        // has the same number, and its template type is neither M nor E. Only existence is
        // checked, not a count.
        qFilters.add(new QFilter("modelid", "=", this.getModelId()));
        qFilters.add(new QFilter("sharers", "=", UserUtils.getUserId()));
        qFilters.add(new QFilter("number", "=", number));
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
     * The callback id returns to this plugin's confirm handler and tells the caller which action
     * the OK/Cancel answer belongs to.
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
        String cache_templateModel = this.getCache(CACHE_TEMPLATE_MODEL);
        // The template model must already be in the page cache, for example put there when a
        // scheme is selected. Otherwise this throws a KDBizException.
        if (cache_templateModel==null){
            throw new KDBizException(ResManager.loadKDString("获取templateModel失败！", "", "", new Object[0]));
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(cache_templateModel);
        this.openQuerySettingPage(templateModel, true);
    }

    // 维度设置或我的关注页签下向设计器发命令，其他页签刷新模板模型
    private void checkBeforeOperation(String key) {
        String tab = this.getCache(CACHE_TAB);
        // The tab names are compared case-insensitively.
        if (tab.equalsIgnoreCase("tab_dimset") || tab.equalsIgnoreCase("tab_myinterest")) {
            //发命令
            CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", key);
            sendMsg(this.getView(), commandParam);
        } else {
            // On any other tab, the template model is refreshed here instead of asking the
            // designer.
            refreshTemplateModel();
        }
    }

    //打开报表方案编辑页面
    private void openReportQuerySchemeEditPage(ITemplateModel templateModel) {

        //构造参数
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", this.getModelId());
        params.put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        params.put("dataset", this.getDataSetId());
        // tarPkId is empty unless the page was opened from target-scheme data.
        params.put("tarPkId", this.getPkIdFromTargetData());
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_reportscheme");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("报表方案", "ReportQueryProcess_67", "epm-eb-formplugin", new Object[0]));
        // The scheme page opens modally as a new record. Its close callback id matches the save-as
        // button key, so the close handling is grouped with that button.
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "btn_schemesaveas");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }
}
