/*
 * Base form-plugin behaviour for budget reports shown in a spreadsheet control. refreshSpread runs
 * a fixed chain of hooks: missing dataset dimensions are filled, the page-dimension panel and
 * sheet are built, locks and styles are resolved, and the compressed workbook plus layout commands
 * go to the client. Subclasses supply the controllers, hidden menu items and every cell-to-member
 * mapping, which this base leaves null or empty. A change to a page-dimension F7 stores the chosen
 * members in the page cache and reruns the chain. Cell edits collect in the page cache per member
 * combination and become modification notes after a successful save.
 */
package kd.epm.eb.spread.baseplugin;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.MutexRequest.AppCacheMutexRequestService;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.IQuickAnalyzeSupport;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.IReportFilterSupport;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 基于Spread的报表抽象类
 */
public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements ISpreadRightClickSupport, IQuickAnalyzeSupport, IReportFilterSupport {

    /**
     * Shared logger for the dimension-mapping, missing None member, plugin lookup and saveAdjust
     * messages written below.
     */
    private static Log log = LogFactory.getLog(AbstractReportPlugin.class);

    /**
     * Target of the close callback of the forecast form opened by predictData; it is set only
     * through setParentPlugin.
     */
    protected IFormPlugin parentPlugin;

    //业务规则面板控件
    private final static String showbizrulepanel = "showbizrulepanel";
    /**
     * Split container whose lower panel holds the rule display; changeSplRuleStatus hides it and
     * collapses the inner split_rule panel.
     */
    private final static String SPLIT_RPT_RULE = "split_rpt_rule";
    private final static String SPLIT_RULE = "split_rule";
    private final static String WEAVEDESCRIPTION = "weavedescription";
    /**
     * Made visible by predictData before the selection is checked, so the forecast panel is shown
     * even when that action then refuses the selection.
     */
    private final static String FORECAST_PANEL = "forecastpanel";
    /**
     * Suffix of the page-cache key, prefixed with the process id, that holds the collapsed outline
     * nodes; getOutlineColumnNodeCallBack writes it and invokeSpreadJson reads it back.
     */
    private final static String CACHEKEY_INDENT = "CacheKey_indent";

    //当前选择的报表id
    private static final String CURRENT_REPORT_ID = "current_report_id";

    protected static final String DEFAULT_ENTITY_ID = "defaultEntityId";

    private Set<Long> bizRules;

    private Map<String, String> relationGraphPointMemberMap;

    /**
     * Created lazily by getSpreadStyleControlContext and then reused across refreshes;
     * setCellStyles copies its autofit, width and height lists into the fields below.
     */
    private SpreadStyleControlContext spreadStyleControlContext = null;

    /**
     * When true, afterCreateNewData returns before refreshSpread, so that event does not rebuild
     * the sheet.
     */
    private boolean isMockCreateNewData = false;

    /**
     * Report-process id; it also prefixes several page-cache keys (indent state, member display
     * type, filter cache), which keeps those entries separate per process.
     */
    private Long processId;
    /**
     * Task-process id handed to the spread manager by setCacheVar; when it is null the page-cache
     * value current_processid is used, or 0 when that is absent as well.
     */
    private Long taskProcessId;
    private String processType;

    //规则执行标识
    private boolean isRuleExecution = false;

    /**
     * Member filter conditions per dimension; refreshWhenPageDimChanged replaces the whole list
     * with one map restored from the page cache after each page-dimension change.
     */
    private List<Map<String, List<MemberCondition>>> filterMemberMap;

    /**
     * Member tree entity names of the Entity, Account, BudgetPeriod and AuditTrail dimensions plus
     * the user-defined tree. The list comes from Arrays.asList, so it is fixed-size and callers
     * cannot add to it.
     */
    protected static final List<String> ALLOW_ADJUST_DIMEN_FOR_NOT_LEAF = Arrays.asList(SysDimensionEnum.Entity.getMemberTreemodel(),
            SysDimensionEnum.Account.getMemberTreemodel(),
            SysDimensionEnum.BudgetPeriod.getMemberTreemodel(),
            SysDimensionEnum.AuditTrail.getMemberTreemodel(),
            "epm_userdefinedmembertree");

    //缓存维度数据
    protected Map<String, Map<String, String>> cacheDimenData = new HashMap();
    protected String indexName = "";
    protected Set<String> leafDimenNames = new HashSet<>();
    protected Map<String, String> trailCache = new HashMap<>();
    //维度对应实体标识名称
    protected Map<String, String> dimenEntityName = new HashMap<>();
    protected Map<String, String> dimenCnName = new HashMap<>();

    /**
     * Lock keys appended by addLockKey in call order; duplicates are kept.
     */
    protected List<String> dLockList = new ArrayList();

    /**
     * Form id of the adjustment entry page opened by visitNewPage, which also passes it as the
     * isFormBegin and formid custom parameters.
     */
    protected static final String ADJUST_FORM_ID = "eb_adjust_trial";
    protected static final String DATA_DETAILS_ID = "eb_datadetails";
    /**
     * Member number that checkCellDimMember looks for in the ChangeType dimension; the comparison
     * ignores case.
     */
    protected static final String DATA_INTEGRATION_KEY = "DataIntegration";
    /**
     * Context-menu item key that hideOrShowDataDetails hides or shows.
     */
    protected static final String DATA_DETAILS_ITEM_KEY = "dataDetailsItem";

    /**
     * Control whose visibility hideOrShowDataDetails switches together with the data-details menu
     * item.
     */
    protected static final String DATA_UPDATE_KEY = "data_update";
    protected static final String DATA_UPDATE_FORM_ID = "bgm_collectionexecutedata";

    public boolean getIsDivideCell() {
        return isDivideCell;
    }

    public void setIsDivideCell(boolean isDivideCell) {
        this.isDivideCell = isDivideCell;
    }

    //是否有拆分单元格
    private boolean isDivideCell = false;

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Set<Long> getBizRules() {
        return bizRules;
    }

    public void setBizRules(Set<Long> bizRules) {
        this.bizRules = bizRules;
    }

    public Map<String, String> getRelationGraphPointMemberMap() {
        return relationGraphPointMemberMap;
    }

    public void setRelationGraphPointMemberMap(Map<String, String> relationGraphPointMemberMap) {
        this.relationGraphPointMemberMap = relationGraphPointMemberMap;
    }

    /**
     * The page-cache flag is a one-shot value: when present, it is removed and parsed with the
     * field as default. A second call in the same request therefore returns the field. The field
     * itself is never updated from the cache.
     */
    public boolean isRuleExecution() {
        String isRuleExecution = getPageCache().get("isRuleExecution");
        if (StringUtils.isNotEmpty(isRuleExecution)) {
            getPageCache().remove("isRuleExecution");
            return Convert.toBool(isRuleExecution, this.isRuleExecution);
        }
        return this.isRuleExecution;
    }

    public void setRuleExecution(boolean ruleExecution) {
        isRuleExecution = ruleExecution;
    }

    private boolean isPreview = false;

    public void setIsPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    public boolean getIsPreview() {
        return this.isPreview;
    }

    /**
     * Layout lists that setCellStyles copies from the style context and invokeSpreadJson applies;
     * they stay null until the first style pass, and invokeSpreadJson then skips them.
     */
    private List<Integer> autofitrows;
    private List<Integer> autofircols;
    private List<SpreadStyleControlContext.RowColsWidth> colswidth;
    private List<SpreadStyleControlContext.RowColsWidth> rowsheigth;

    /**
     * Current entity view, number and long number are kept in the page cache rather than in
     * fields, so they last across requests on the same page; setTemplatePageEntity reads the view
     * and the number.
     */
    public String getCurrentEntityViewId() {
        return getPageCache().get("current_entity_view_id");
    }

    public void setCurrentEntityViewId(String currentEntityViewId) {
        getPageCache().put("current_entity_view_id", currentEntityViewId);
    }

    public String getCurrentEntityNumber() {
        return getPageCache().get("current_entity_number");
    }

    public void setCurrentEntityNumber(String currentEntityNumber) {
        getPageCache().put("current_entity_number", currentEntityNumber);
    }

    public String getCurrentEntityLongNumber() {
        return getPageCache().get("current_entity_longnumber");
    }

    public void setCurrentEntityLongNumber(String currentEntityLongNumber) {
        getPageCache().put("current_entity_longnumber", currentEntityLongNumber);
    }

    public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
        return filterMemberMap;
    }

    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        this.filterMemberMap = filterMemberMap;
    }

    /**
     * Returns null in this base; a subclass supplies the combined filter list.
     */
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        if (isMockCreateNewData()) {
            return;
        }
        // refreshWhenPageDimChanged also ends up here, calling this method with a null event after
        // it stores the new page members.
        refreshSpread();
    }

    @Override
    public void initialize() {
        super.initialize();
        iniControl();
    }

    /**
     * rulenumbertap and btn_closeruleshow exist only on some forms, so a click listener is
     * attached only when getControl returns the control. The shortcut keys are registered on every
     * form.
     */
    protected void iniControl() {
        //调整业务规则面板显示隐藏
        Label control = this.getControl("rulenumbertap");
        if (control != null) {
            control.addClickListener(this);
        }
        Button button = this.getControl("btn_closeruleshow");
        if (button != null) {
            button.addClickListener(this);
        }

        //添加快捷键
        regShortcutKey();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * The order matters. Missing dimensions are filled before the manager is built. The lock and
     * style passes run before invokeSpreadJson, because they fill the autofit and size lists it
     * sends. The manager is cached only after the first data load and the after-style hook have
     * run. Subclasses change behaviour through these hooks rather than by reordering them.
     */
    public void refreshSpread() {
        beforeSetSpreadJson();
        initSpreadManager();
        rebuildPageView();
        rebuildSpreadReportView();
        refreshBtnUnitStyle();
        beforeResolveStyles();
        invokeSpreadJson();
        invokeWorkOperations();
        firstRefreshData();
        afterResolveStyles();
        cacheSpreadManager();
        setPanelVisible();
    }

    /**
     * After each refresh the rule panel is collapsed and the weave description is hidden.
     */
    protected void setPanelVisible() {
        changeSplRuleStatus(true);
        getView().setVisible(false, WEAVEDESCRIPTION);
    }

    @Override
    public IEbSpreadManager getSpreadManager() {
        return super.getSpreadManager();
    }

    /**
     * Each row-header name goes into the first dimension row, one column per header from the
     * dimension start column, and spans down as many rows as there are column headers; with two
     * column headers each title covers two rows. Dimension headers get dimnumber, number and name
     * user objects. Property headers get property user objects only when a referenced dimension is
     * set.
     */
    protected void setTitleDimName(ITemplateModel templateModel, Map<String, List<PropertyObj>> propertyMap) {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0); //第一个sheet
        int startcol = getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();//数据取值区起始列
        int dimStartcol = ebSpreadManager.getEbook().getSheet(0).getDimColStart();
        int dimStartrow = ebSpreadManager.getEbook().getSheet(0).getDimRowStart();
        int valStartrow = ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart();
        // Any negative start means the template layout has not been built yet.
        if (startcol < 0 || dimStartcol < 0 || dimStartrow < 0 || valStartrow < 0) { //当前没有创建模板
            return;
        }

        // Creates the model cache context ahead of later lookups; the returned helper is not kept.
        ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
        String dimNum = "";
        String dimName = "";
        List<IHeaderInfo> rowHeaders = templateModel.getAreaRangeEntry().getRowHeaders();
        int spanRows = templateModel.getAreaRangeEntry().getColHeaders().size();
        // Null header entries leave their column untouched, so column offsets still follow the
        // index in the header list.
        for (int i = 0; i < rowHeaders.size(); i++) {
            IHeaderInfo headerInfo = rowHeaders.get(i);
            if (null != headerInfo) {
                StyleCell styleCell = (StyleCell) sheet.getECell(dimStartrow, dimStartcol + i);
                styleCell.setValue(headerInfo.getName());
                styleCell.setChangeVal(true);
                styleCell.setSpanInfo(new ESpanInfo(spanRows, 1));

                if ("Dimension".equals(headerInfo.getType())) {
                    styleCell.setUserObject("dimnumber", headerInfo.getNumber());
                    styleCell.setUserObject("number", headerInfo.getNumber());
                    styleCell.setUserObject("name", headerInfo.getName());
                } else if ("Property".equals(headerInfo.getType())) {
                    String refDimension = headerInfo.getRefDimension();
                    if (null != refDimension) {
                        DimPropertyHelper.setPropertyCellUserObject(styleCell, refDimension, "",
                                headerInfo.getNumber(), headerInfo.getName(), "");
                    }
                }
            }
        }
    }

    /**
     * Uses a delay of 100 when none is given.
     */
    protected void setVirtualMode(boolean isopen) {
        setVirtualMode(isopen, 100);
    }

    protected void setVirtualMode(boolean isopen, Integer delay) {
        //设置虚拟化模式，并在页面缓存中记录
        getspreadContainer().setVirtualMode("virtualModelCallBack", isopen, delay);
        // The marker is written on every call, whether virtual mode is being switched on or off.
        getPageCache().put("isVirtualMode", "1");
    }

    /**
     * Empty hook that refreshSpread calls after the workbook and toolbar commands have been sent;
     * a subclass can load its first cell values here.
     */
    protected void firstRefreshData() {
    }

    protected void invokeWorkOperations() {
        hideToolbarAndContextMenuItems();
        setWorkbookOptions();
    }

    /**
     * setCacheVar sets the spread type and the process ids on the manager. The page-dimension
     * panel is then drawn without page locking or hidden dimensions, using the default members,
     * extra filters and drill-through key from the overridable getters below.
     */
    protected void rebuildPageView() {
        ITemplateModel templateModel = getTemplateModel();
        this.setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(), templateModel, this.getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
        pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
        pageViewPanelDraw.build();
    }

    public String getDrillthrough_key() {
        return null;
    }

    /**
     * Each call returns a fresh empty map, so the panel gets no defaults or extra filters unless a
     * subclass overrides these getters.
     */
    public Map<String, Long> getDefaultDimMember() {
        return new HashMap<>(16);
    }

    public Map<String, QFilter> getExtraQfilter() {
        return new HashMap<>(16);
    }

    /**
     * The workbook is sent only when the value-area start row is positive. It is serialized with
     * real rows and columns, gzip-compressed, Base64-encoded and sent as the text base64 followed
     * by the encoded bytes. A start row of 0 or -1 skips the transfer, but the outline,
     * frozen-area and layout commands below still run.
     */
    protected void invokeSpreadJson() {
        ISpreadContainer spreadContainer = getspreadContainer();
        IEBook ieBook = getSpreadManager().getEbook();
        //只有有值域范围时才传输整表
        if (ieBook.getSheet(0).getValueAreaRowStart() > 0) {
            String spreadjson = null;
            byte[] bb;
            try {
                spreadjson = ieBook.toJsonWithRealRowCol();
                bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
                // Clearing the locals drops the references to the large JSON string and byte array
                // once they are no longer needed.
                spreadjson = null;
            } catch (IOException e) {
                // A compression failure stops the refresh as a business exception that carries the
                // I/O message.
                throw new KDBizException(e.getMessage());
            }
            spreadContainer.rebuildSpread("base64" + new String(bb));
            bb = null;
        }
        // An outline column exists only after dealCellsIndent has found indented cells.
        if (cellIndetCol >= 0) {
            String strIndentParents = null;
            Map<Integer, Boolean> indentParents = null;
            // Collapsed-node state saved for this process by getOutlineColumnNodeCallBack takes
            // priority over the manager's default indent parents, so a refresh keeps the rows the
            // user collapsed. The cache is read only when the process id is set.
            if (IDUtils.isNotNull(processId) && (strIndentParents = getPageCache().get(processId + CACHEKEY_INDENT)) != null) {//都不能为空
                indentParents = (Map<Integer, Boolean>) SerializationUtils.fromJsonString(strIndentParents, Map.class);
            } else {
                indentParents = getSpreadManager().getIndentParents();
            }
            getspreadContainer().setOutlineColumn(cellIndetCol, false, 20, indentParents);
        }
        //设置固定行，固定列,从数据开始处
        int startcol = getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
        int startrow = getSpreadManager().getEbook().getSheet(0).getValueAreaRowStart();
        // Freezing uses the value-area start row and column, the same boundary that the header
        // styling and locking use.
        getspreadContainer().frozenSheet(new SheetFrozenInfo(startrow, null, startcol, null));
        if (cellIndetCol >= 0) {
            // When an outline column exists, the selection is placed on the first value cell.
            getspreadContainer().setSelections((new CellArea(startrow, startcol, 1, 1)));
        }

        //单元格的自适应
        if (autofircols != null && autofircols.size() > 0) {
            getspreadContainer().setColsAutoFit(autofircols);
        }
        if (autofitrows != null && autofitrows.size() > 0) {
            getspreadContainer().setRowsAutoFit(autofitrows);
        }
        //单元格的宽度、高度精确设置
        if (colswidth != null && colswidth.size() > 0) {
            // Each entry pairs a list of indexes with one size; for rows, RowColsWidth carries the
            // height in its width field.
            colswidth.forEach(e -> getspreadContainer().setColumnsWidth(e.getRowcols(), e.getWidth()));
        }
        if (rowsheigth != null && rowsheigth.size() > 0) {
            rowsheigth.forEach(e -> getspreadContainer().setRowsHeight(e.getRowcols(), e.getWidth()));
        }

        //隐藏列/行，根据指标是在行还是列
        handleMetricDimRowVisiable();
    }

    /**
     * When the metric is in rows, the subclass's metric column indexes are shown or hidden
     * according to the template's hide flag. When it is in columns, the metric rows are treated
     * the same way. A null metricInRow matches neither branch. When the metric is shown and a size
     * entry for exactly that index list is 0, the rows or columns are auto-fitted first, because a
     * visible item of size 0 would still not be seen.
     */
    private void handleMetricDimRowVisiable() {
        List<Integer> metricColIndex = getHideMetricColIndex();
        List<Integer> metricRowIndex = getHideMetricRowIndex();
        boolean isHideMetric = getTemplateModel().getIsHideMetric();
        Boolean metricInRow = getTemplateModel().getAreaRangeEntry().isMetricInRow();
        if (CollectionUtils.isNotEmpty(metricColIndex) && Boolean.TRUE.equals(metricInRow)) {
            if (!isHideMetric) {  // 显示指标时，宽度为0的指标列改为自适应
                if(colswidth != null){
                    Optional<SpreadStyleControlContext.RowColsWidth> first = colswidth.stream().filter(x -> x.getRowcols().equals(metricColIndex)).findFirst();
                    SpreadStyleControlContext.RowColsWidth rowColsWidth = first.isPresent() ? first.get() : null;
                    if (rowColsWidth != null && rowColsWidth.getWidth() == 0) {
                        getspreadContainer().setColsAutoFit(metricColIndex);
                    }
                }
            }
            getspreadContainer().setColumnsVisible(metricColIndex, !isHideMetric);
        }
        if (CollectionUtils.isNotEmpty(metricRowIndex) && Boolean.FALSE.equals(metricInRow)) {
            if (!isHideMetric && rowsheigth != null) {
                Optional<SpreadStyleControlContext.RowColsWidth> first = rowsheigth.stream().filter(x -> x.getRowcols().equals(metricRowIndex)).findFirst();
                SpreadStyleControlContext.RowColsWidth rowColsWidth = first.isPresent() ? first.get() : null;
                if (rowColsWidth != null && rowColsWidth.getWidth() == 0) {
                    getspreadContainer().setRowsAutoFit(metricRowIndex);
                }
            }
            getspreadContainer().setRowsVisible(metricRowIndex, !isHideMetric);
        }
    }

    /**
     * Locks, header colors and cell styles are applied only once the value area exists, meaning
     * both start indexes are 0 or more.
     */
    protected void beforeResolveStyles() {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0); //第一个sheet
        if (sheet.getValueAreaRowStart() >= 0 && sheet.getValueAreaColStart() >= 0) {
            resolveSpreadLock();
            rowColDimensionSpecialColor();
            setCellStyles();
        }
    }

    protected void afterResolveStyles() {
    }

    /**
     * Sets a white gray-area background and clipboard option 1 for the workbook.
     */
    protected void setWorkbookOptions() {
        WorkbookOptions workbookOptions = new WorkbookOptions();
        workbookOptions.setGrayAreaBackColor("#ffffff");
        workbookOptions.setClipBoardOptions(1);
        getspreadContainer().setWorkbookOptions(workbookOptions);
    }

    /**
     * The list returned by getHideToolBarItems must accept add, because every form except
     * eb_reportquery_new also locks the export-file item by appending it. A null or empty list
     * sends no command.
     */
    private void hideToolbarAndContextMenuItems() {
        List<ToolBarItemsEnum> lockToolBarItems = getHideToolBarItems();
        List<ContextMenuItemsEnum> hideContextItems = getHideContextMenuItems();
        if (lockToolBarItems != null && lockToolBarItems.size() > 0) {
            // 报表查询以外的页面同时锁定导出文件
            String formId = getView().getFormShowParameter().getFormId();
            if (!StringUtils.equals(formId, "eb_reportquery_new")) {
                lockToolBarItems.add(ToolBarItemsEnum.EXPORTFILE);
            }
            getspreadContainer().lockToolbarItems(lockToolBarItems, new ArrayList<>());
        }

        if (hideContextItems != null && hideContextItems.size() > 0) {
            getspreadContainer().hideContextMenuItems(hideContextItems, new ArrayList<>());
        }
    }

    protected abstract List<ContextMenuItemsEnum> getHideContextMenuItems();

    protected abstract List<ToolBarItemsEnum> getHideToolBarItems();

    protected abstract List<Integer> getHideMetricColIndex();

    protected abstract List<Integer> getHideMetricRowIndex();

    protected abstract void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean isRefresh);

    /**
     * Empty hook that receives the full dimension-to-members map before cell data is refreshed.
     */
    protected void beforeRefreshCellData(boolean isSave, Map<String, Set<String>> alldimensionWithMembers) {
    }

    protected abstract void initSpreadManager();

    protected abstract void rebuildSpreadReportView();

    /**
     * Collects the lock controllers from the subclass and runs them through lockCells.
     */
    protected void resolveSpreadLock() {
        List<ISpreadLockControl> spreadStyleControls = new ArrayList<>();
        resolveSpreadLockController(spreadStyleControls);
        lockCells(spreadStyleControls);
    }

    protected abstract void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls);

    /**
     * The process id comes from curProcessId, or from current_report_id when that is empty. When
     * its status check fails and an Entity page member is shown, the id is looked up again from
     * the model, the template, that entity, the BudgetPeriod, Version and DataType members stored
     * on the original process, and the entity view. A result of 0 falls back to
     * checkVimReportProcessStatus with the same arguments. Otherwise the cached id is returned
     * unchanged.
     */
    protected String getReportProcessId4ApproveLock() {
        String reportProcessId = getPageCache().get("curProcessId");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(reportProcessId)) {
            reportProcessId = getPageCache().get("current_report_id");
        }
        if (!ReportProcessUtil.checkReportProcessStatus(IDUtils.toLong(reportProcessId))) {
            if (getSpreadManager() == null || getSpreadManager().getPageViewDims() == null || getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber()) == null) {
                return reportProcessId;
            }
            Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
            if (pageViewDims == null || pageViewDims.get(SysDimensionEnum.Entity.getNumber()) == null) {
                return reportProcessId;
            }
            PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
            if (pageViewDimMember != null) {
                Map<String, Long> map = ReportProcessUtil.getDimensionIdByReportProcess(IDUtils.toLong(reportProcessId));
                reportProcessId = String.valueOf(ReportProcessUtil.getReportProcessId(this.getTemplateModel().getModelId(),
                        this.getTemplateModel().getTemplateBaseInfo().getId(),
                        pageViewDimMember.getNumber(),
                        map.get(SysDimensionEnum.BudgetPeriod.getNumber()),
                        map.get(SysDimensionEnum.Version.getNumber()),
                        map.get(SysDimensionEnum.DataType.getNumber()),
                        getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
                if (kd.bos.dataentity.utils.StringUtils.equals(reportProcessId, "0")) {
                    reportProcessId = String.valueOf(ReportProcessUtil.checkVimReportProcessStatus(this.getTemplateModel().getModelId(),
                            this.getTemplateModel().getTemplateBaseInfo().getId(),
                            pageViewDimMember.getNumber(),
                            map.get(SysDimensionEnum.BudgetPeriod.getNumber()),
                            map.get(SysDimensionEnum.Version.getNumber()),
                            map.get(SysDimensionEnum.DataType.getNumber()),
                            getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
                }
            }
        }
        return reportProcessId;
    }

    protected abstract SpreadLockContext getSpreadContext();

    /**
     * All style controllers write into the one shared style context in list order. Its autofit,
     * width and height lists are then copied to fields for invokeSpreadJson.
     */
    public void setCellStyles() {
        List<ISpreadStyleControl> spreadStyleControls = new ArrayList<>();
        resolveSpreadStyleController(spreadStyleControls);
        spreadStyleControlContext = getSpreadStyleControlContext();
        spreadStyleControls.forEach(stylecontrol -> stylecontrol.control(spreadStyleControlContext));
        autofitrows = spreadStyleControlContext.getAutofitrows();
        autofircols = spreadStyleControlContext.getAutofitcols();
        colswidth = spreadStyleControlContext.getColsWidths();
        rowsheigth = spreadStyleControlContext.getRowsheigths();
    }

    /**
     * The context is created once. Later calls only rebind it to the current manager and template
     * model, so any other state kept in it carries across refreshes.
     */
    protected SpreadStyleControlContext getSpreadStyleControlContext() {
        if (spreadStyleControlContext == null) {
            spreadStyleControlContext = new SpreadStyleControlContext(getSpreadManager());
            spreadStyleControlContext.setTemplateModel(getTemplateModel());
        } else {
            spreadStyleControlContext.setEbSpreadManager(getSpreadManager());
            spreadStyleControlContext.setTemplateModel(getTemplateModel());
        }
        return spreadStyleControlContext;
    }

    protected abstract void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls);

    /**
     * Controllers run in list order on the subclass's lock context until one sets the stop flag,
     * and the rest are skipped. Whether a stop happened is stored as the string true or false
     * under spreadLockContextIsStop. An empty list, a missing context or a context without a
     * manager returns without writing that key.
     */
    protected void lockCells(List<ISpreadLockControl> systemLockControllers) {
        if (systemLockControllers == null || systemLockControllers.size() == 0) {
            return;
        }
        SpreadLockContext controlContext = getSpreadContext();
        if (controlContext == null || controlContext.getEbSpreadManager() == null) {
            return;
        }
        boolean spreadLockContextIsStop = false;
        for (ISpreadLockControl style : systemLockControllers) {
            style.control(controlContext);
            if (controlContext.isStopcommand()) {
                spreadLockContextIsStop = true;
                break;
            }
        }
        getPageCache().put("spreadLockContextIsStop", String.valueOf(spreadLockContextIsStop));
    }

    public boolean isMockCreateNewData() {
        return isMockCreateNewData;
    }

    public void setMockCreateNewData(boolean mockCreateNewData) {
        isMockCreateNewData = mockCreateNewData;
    }

    /**
     * 初始化表格之前的操作
     */
    protected void beforeSetSpreadJson() {
        // checkDimensionisAll adds default viewpoint members for dataset dimensions the template
        // lacks; only when it added some is the changed template cached, through the subclass
        // hook.
        boolean isall = checkDimensionisAll(getTemplateModel());
        if (!isall) {
            cacheTemplateModel();
        }
    }

    /**
     * Opens the rule display form in the rule panel for the first selected cell, then collapses
     * the rule split as refreshSpread does. Nothing opens when no cell is selected or its members
     * are incomplete; in the second case getFormShowParameter has already shown the tip.
     */
    @Override
    public void viewComputeProcess(Object args) {
        String pointStr = this.getSpreadSelector().getStartPosition();
        if (pointStr == null) {
            return;
        }
        FormShowParameter formShowParameter = getFormShowParameter(pointStr);
        if (formShowParameter == null)
            return;
        formShowParameter.setFormId("eb_bizruleshowforreport");
        this.getView().showForm(formShowParameter);
        changeSplRuleStatus(true);
    }

    /**
     * true hides the lower panel of split_rpt_rule and collapses split_rule; false shows and
     * expands them. Forms without that container are left alone.
     */
    public void changeSplRuleStatus(boolean hidden) {
        SplitContainer splRptRule = this.getControl(SPLIT_RPT_RULE);
        if (null != splRptRule) {
            splRptRule.hidePanel(SplitDirection.down, hidden);
            splRptRule.setCollapse(SPLIT_RULE, hidden);
        }
    }

    /**
     * Makes the same checks as viewComputeProcess but opens the check display form and leaves the
     * panel state unchanged.
     */
    @Override
    public void examineLinkCheck(Object args) {
        String pointStr = this.getSpreadSelector().getStartPosition();
        if (pointStr == null) {
            return;
        }
        FormShowParameter formShowParameter = getFormShowParameter(pointStr);
        if (formShowParameter == null)
            return;
        formShowParameter.setFormId("eb_examineshowforreport");
        this.getView().showForm(formShowParameter);
    }

    /**
     * Every dimension of the cell must have a member number; otherwise a tip is shown and nothing
     * opens. New-app views or new models open the _nbg variant of the form with newEbForm set, in
     * a new main tab.
     */
    @Override
    public void relQueryExecuteRecord(Object args) {
        String pointStr = this.getSpreadSelector().getStartPosition();
        if (pointStr == null) {
            return;
        }
        Point point = ExcelUtils.pos2Point(pointStr);
        Map<String, String> allDimNum = getAllDimMembNumByCell(point);
        if (allDimNum == null || allDimNum.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
            return;
        }
        for (String dimMembNum : allDimNum.values()) {
            if (dimMembNum == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
                return;
            }
        }
        Long modelId = getTemplateModel().getModelId();
        ReportShowParameter parameter = new ReportShowParameter();
        String formId = "eb_relexecuterecord";
        //新版应用或新版模型打开新版规则执行记录
        if (NewEbAppUtil.isNewEbApp(this.getView()) || NewEbAppUtil.isNewEbModel(modelId)) {
            parameter.setCustomParam("newEbForm", "true");
            formId += "_nbg";
        }
        parameter.setFormId(formId);
        parameter.setCustomParam("isFromReport", "true");
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("dataset", getTemplateModel().getTemplateBaseInfo().getDatasetID());

        //打开到新页签
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Member numbers become single-element id lists per dimension. A number that is not in the
        // model cache drops that dimension from the map rather than failing.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<Long>> dimMemberIds = new HashMap<>(16);
        for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
            String dim = entry.getKey();
            String mem = entry.getValue();
            Member member = orCreate.getMember(dim, mem);
            if(member != null){
                dimMemberIds.put(dim, Collections.singletonList(member.getId()));
            }
        }
        parameter.setCustomParam("dimKeyValueMap", SerializationUtils.serializeToBase64(dimMemberIds));

        //添加特殊参数
        addSpecialParam(parameter);
        this.getView().showForm(parameter);
    }

    /**
     * At most 10000 selected cells are accepted. Cells with incomplete members are left out
     * without a tip, and when none remain nothing opens.
     */
    @Override
    public void predictData(Object args){
        this.getView().setVisible(true,FORECAST_PANEL);
        List<String> rangePosition = this.getSpreadSelector().getRangePosition();
        int maxSize = 10000;
        if(rangePosition.size() > maxSize){
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("选择的单元格不要超过%s个。","AbstractReportPlugin_32","epm-eb-spread",new Object[0]),maxSize));
            return;
        }
        List<Map<String, String>> rangeDimNumList = getAllDimMemNumByRange(rangePosition);
        if(CollectionUtils.isEmpty(rangeDimNumList)) {
            return;
        }
        Map<String,String> rowMember = getRowMemberMapByCell();
        //记录打开的预测页面
        String pageId = this.getView().getPageId() + processId + "eb_forecast" + System.currentTimeMillis();
        String cache = this.getPageCache().get("pagePool");
        Map<String,String> map = new HashMap<>();
        if(cache != null){
            map = SerializationUtils.fromJsonString(cache,Map.class);
        }
        map.put(pageId,"eb_forecast");
        getPageCache().put("pagePool",SerializationUtils.toJsonString(map));

        // A null member map is allowed here. The per-cell lists then go into allDimNum as JSON,
        // replacing the null, and only the keys of the row-member map are sent.
        FormShowParameter showParameter = this.getFormShowParameterWithDim(null);
        showParameter.setCustomParam("allDimNum",JSON.toJSONString(rangeDimNumList));
        showParameter.setCustomParam("rowDim",JSON.toJSONString(rowMember.keySet()));
        showParameter.setPageId(pageId);
        showParameter.setFormId("eb_predict");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(parentPlugin, "predictDataCloseCallback"));
        showParameter.setShowTitle(false);
        showParameter.setShowClose(false);
        this.getView().showForm(showParameter);
    }

    /**
     * Maps each selected position string to its member map. Positions whose map is null, empty or
     * holds any null member are dropped, and the rest keep selection order.
     */
    private List<Map<String, String>> getAllDimMemNumByRange(List<String> pointStrList) {
        return pointStrList.stream().map(pointStr ->{
            Point point = ExcelUtils.pos2Point(pointStr);
            Map<String, String> allDimNum = getAllDimMembNumByCell(point);
            if (allDimNum == null || allDimNum.isEmpty()) {
                return  null;
            }
            for (String dimMemNum : allDimNum.values()) {
                if (dimMemNum == null) {
                    return null;
                }
            }
            return allDimNum;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Returns null after showing a tip when the cell has no complete member set; callers treat
     * null as a cancel.
     */
    protected FormShowParameter getFormShowParameter(String pointStr) {
        Point point = ExcelUtils.pos2Point(pointStr);
        Map<String, String> allDimNum = getAllDimMembNumByCell(point);
        if (allDimNum == null || allDimNum.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
            return null;
        }
        for (String dimMembNum : allDimNum.values()) {
            if (dimMembNum == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
                return null;
            }
        }


        return getFormShowParameterWithDim(allDimNum);
    }

    /**
     * 构建带维度成员等参数的表单显示参数
     * @param allDimNum 维度成员编码
     * @return 表单显示参数
     */
    protected FormShowParameter getFormShowParameterWithDim(Map<String, String> allDimNum) {
        // Metric styles are sent only when present. Global variable values, the template's
        // dimension views and the report or task object from the page cache are added, and the
        // form opens inside the rule panel container.
        FormShowParameter formShowParameter = new FormShowParameter();
        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
        List<MetricCellStyleInfo> metricCellStyleInfo = getTemplateModel().getMetricCellStyleInfo();
        formShowParameter.setCustomParam("dataunit", dataunit);
        if (!(metricCellStyleInfo == null || metricCellStyleInfo.isEmpty())) {
            formShowParameter.setCustomParam("metricCellStyleInfo", JsonUtils.getJsonString(metricCellStyleInfo));
        }
        formShowParameter.setCustomParam("allDimNum", allDimNum);
        formShowParameter.setCustomParam("modelId", getTemplateModel().getModelId());
        formShowParameter.setCustomParam("templateId", getTemplateModel().getTemplateBaseInfo().getId());
        formShowParameter.setCustomParam("dataSetId", getTemplateModel().getTemplateBaseInfo().getDatasetID());
        // setVarValues,规则执行记录需要传递全局变量
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(getProcessType(), getTemplateModel().getModelId(), getTaskProcessId(), "1");
        formShowParameter.setCustomParam("varValues", varValues);
        //传递维度视图
        formShowParameter.setCustomParam("dimViewMap", SerializationUtils.toJsonString(getTemplateModel().getDimemsionViews()));
        ReportOrTaskPojo reportOrTaskPojo = CacheUtils.get(getPageCache(), ReportOrTaskPojo.class);
        KdUtils.setCustomParam(formShowParameter, reportOrTaskPojo);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(showbizrulepanel);
        return formShowParameter;
    }

    /**
     * 校验是否有维度权限，若有有返回true
     *
     * @param dimNumber  维度编码
     * @param memNumebr  成员编码
     * @return  true：有权限，false:无权限
     */
    private boolean checkPerm(String dimNumber,String memNumebr) {
        // A null permission set from the helper means the dimension is not restricted, so every
        // member passes; otherwise only numbers in the set pass.
        IModelCacheHelper modelCache1 = getModelCacheHelper();
        Long bizModelId = getTemplateModel().getTemplateBaseInfo().getBizModel();
        Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber,
                modelCache1.getModelobj().getId(), bizModelId, DimMembPermType.READ, true);
        if(permMemberNumbers == null){
            return true;
        }
        return permMemberNumbers.contains(memNumebr);
    }

    /**
     * Clearing takes two steps: the client first reports its locked cells to getLockedCells, which
     * then calls doClear. The arguments false and 0 are passed as given.
     */
    @Override
    public void clearSelectArea(Object param) {
        //先获取锁定单元格，在回调getLockedCells中清空
        spreadContainer.getLockedCells(false, "0", "getLockedCells");
    }

    /**
     * 清空选中范围内未锁定的数据区单元格
     * @param set 锁定单元格的行列集合,如行1，列2，则此时的集合为： 1&2
     */
    private void doClear(Set<String> set){
        //选择的范围
        SpreadSelector selector = this.getSpreadSelector();
        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
        List<LinkedHashMap<String, Object>> linkedHashMaps = new ArrayList<>();
        // 同步更新系统表格单元格的值
        List<ECell> eCells = new ArrayList<>(16);

        //遍历单元，跳过锁定单元格，清空数据区单元格
        int startRow = selector.getStartRow();
        int endRow = selector.getEndRow();
        int startCol = selector.getStartCol();
        int endCol = selector.getEndCol();
        // Every cell of the selection rectangle, bounds included, is cleared unless it is in the
        // locked set or lies outside the value area. For rows 2 to 3 and columns 4 to 5 with 3&4
        // locked, three cells are cleared.
        for (int i=startRow;i<=endRow;i++){
            for (int j=startCol;j<=endCol;j++){
                boolean bol = cellLockAndMemberValidate(i,j,set);
                if(!bol){
                    boolean dataAreaCell = isDataAreaCell(i, j);
                    if(dataAreaCell) {
                        ECell tempECell = new ECell(i, j, null);
                        eCells.add(tempECell);
                        //组装前端数据格式
                        LinkedHashMap<String, Object> clearCellMap = new LinkedHashMap<>();
                        clearCellMap.put("r", i);
                        clearCellMap.put("c", j);
                        clearCellMap.put("v", null);
                        linkedHashMaps.add(clearCellMap);
                    }
                }
            }
        }
        // The nulls go both to the server-side container copy and to the report spread control,
        // which keeps the model and the display in step.
        spreadContainer.updateCellValue2(eCells);
        linkedHashMap.put("values", linkedHashMaps);
        Spread spread = this.getView().getControl("report");
        spread.updateValue(linkedHashMap);
    }

    /**
     * 是否为数据取值区单元格
     * @param i 行
     * @param j 列
     * @return true:是，false:否
     */
    private boolean isDataAreaCell(int i, int j) {
        // Fixed-layout reports can have several areas. A cell counts when it lies inside any
        // area's rectangle, running from the data start row and column to the area's Y end row and
        // X end column, bounds included.
        if(getSpreadManager() instanceof FixSpreadManager){
            List<MultiAreaManager> areaManagerList = getSpreadManager().getMultiAreaManager();
            for (MultiAreaManager multiAreaManager : areaManagerList) {
                int rowStart = multiAreaManager.getValueAreaStart().getData_row_start();
                int colStart = multiAreaManager.getValueAreaStart().getData_col_start();
                int colEnd = multiAreaManager.getAreaRange().getX_end();
                int rowEnd = multiAreaManager.getAreaRange().getY_end();
                if(i < rowStart || i > rowEnd || j < colStart || j > colEnd){
                    continue;
                }
                return true;
            }
            return false;
        }else {
            // For other layouts only sheet 0 is checked, and its bounds are inclusive, so the cell
            // at realMaxRows and realMaxCols still counts.
            ISheet sheet = getSpreadManager().getEbook().getSheet(0); //第一个sheet
            int valueAreaRowStart = sheet.getValueAreaRowStart();
            int valueAreaColStart = sheet.getValueAreaColStart();
            int realMaxRows = sheet.getRealMaxRows();
            int realMaxCols = sheet.getRealMaxCols();

            //数据取值区外的数据不进行处理
            if (i < valueAreaRowStart || i > realMaxRows || j < valueAreaColStart || j > realMaxCols) {
                return false;
            }
            return true;
        }
    }

    /**
     * 单元格是否锁定
     * @param i 判断的行
     * @param j 判断的列
     * @param set 锁定单元格的行列集合,如行1，列2，则此时的集合为： 1&2
     *
     * @return true:单元格已锁定，不进行清空操作
     */
    private boolean cellLockAndMemberValidate(int i, int j, Set<String> set){
        // Keys use the same row&col form that getLockedCells builds, so row 5, column 7 gives 5&7.
        // A null set means nothing is locked.
        if (set != null) {
            String rowAndCol = String.join("&", String.valueOf(i), String.valueOf(j));
            return set.contains(rowAndCol);
        }
        return false;
    }

    /**
     * Callback named in clearSelectArea. Only entries that are maps holding both r and c produce a
     * key; anything else in the payload is ignored. doClear runs even when the set stays empty.
     */
    public void getLockedCells(Object params) {
        //data的格式为[{"c":1,"r":1,"readonly":true}，{ "c":2,"r":2,"readonly":true}]
        //r、c即为锁定的行列索引
        Set<String> rowAndColSet = new HashSet<>(16);
        if(params instanceof LinkedHashMap){
            LinkedHashMap map = (LinkedHashMap) params;
            Object data = map.get("data");
            if(data instanceof ArrayList){
                ArrayList list = (ArrayList) data;
                for (Object m : list) {
                    if(m instanceof LinkedHashMap){
                        LinkedHashMap m1 = (LinkedHashMap) m;
                        Object r = m1.get("r");
                        Object c = m1.get("c");
                        if(r != null && c != null){
                            String join = String.join("&", r.toString(), c.toString());
                            rowAndColSet.add(join);
                        }
                    }
                }
            }
        }
        doClear(rowAndColSet);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);
    }

    /**
     * 双击锁定单元格
     * @param row 行
     * @param col 列
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {
        // This base returns an empty map for every cell, so only subclasses that map cells reach
        // the data-lock check; when it applies, the tip stays for 5000 ms.
        Map<String, String> memberMapByCell = getMemberMapByCell(row, col);
        if (MapUtils.isEmpty(memberMapByCell)) {
            return;
        }

        ITemplateModel templateModel = getTemplateModel();
        Long bizModel = templateModel.getTemplateBaseInfo().getBizModel();
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(templateModel.getModelId(), bizModel);
        if (dataLockCache.isDataLock(memberMapByCell)) {
            this.getView().showTipNotification(BgmdDataLockUtils.getTips(templateModel.getModelId(), memberMapByCell), 5000);
        }
    }

    /**
     * 根据单元格获取成员编码
     *
     * @param point
     * @return
     */
    public Map<String, String> getAllDimMembNumByCell(Point point) {
        // Null here. Subclasses map a cell point to dimension member numbers, and callers treat
        // null, an empty map or any null value as an incomplete cell.
        return null;
    }

    /**
     * @return 默认按照视图排序
     */
    public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
        return null;
    }

    @Override
    public ITemplateModel getTemplateModel() {
        // Null in this base. Most methods here dereference the template model, so a concrete
        // subclass must return one.
        return null;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
    }

    /**
     * Only the task, preparation, scheme and query forms listed here, or preview mode, have their
     * Entity page members replaced.
     */
    protected boolean needSetTemplatePageEntity() {
        String formId = getView().getFormShowParameter().getFormId();
        return "eb_executetask".equals(formId) || "bgm_rptpreparation".equals(formId)
                || "eb_rptpreparation_nbg".equals(formId) || "eb_reportbyscheme".equals(formId)
                || "eb_reportquery_new".equals(formId) || getIsPreview();
    }

    /**
     * 更新模板页面维中组织维度的成员
     *
     * @param templateModel
     */
    public void setTemplatePageEntity(ITemplateModel templateModel) {
        if(!needSetTemplatePageEntity()) {
            return;
        }
        if (templateModel == null || CollectionUtils.isEmpty(templateModel.getPagemembentry())) {
            return;
        }
        Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream()
            .filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())).findFirst();
        if (optional.isPresent()) {
            // When no view id is cached, view 0 is used.
            Long viewId = StringUtils.isNotEmpty(getCurrentEntityViewId()) ? Long.parseLong(getCurrentEntityViewId())
                    : 0L;
            // All members in range ALL under the current entity number are loaded from the model
            // cache.
            List<Member> entityList = getModelCacheHelper()
                    .getMember(SysDimensionEnum.Entity.getNumber(), viewId, getCurrentEntityNumber(), RangeEnum.ALL.getIndex());

            Set<Long> permEntityIds = new HashSet<>(16);
            Long modelId = templateModel.getTemplateBaseInfo().getModelID();
            Long bizModelId = templateModel.getTemplateBaseInfo().getBizModel();
            if (modelId != null && bizModelId != null) {
                Set<Long> permIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, DataPermTypeEnum.READ, true);
                if (CollectionUtils.isNotEmpty(permIds)) {
                    permEntityIds.addAll(permIds);
                }
            }

            // An empty permission set, which also happens when the model or business model id is
            // missing, keeps every member; otherwise only permitted ids remain. The result
            // replaces the whole member list of the first Entity page entry.
            List<IDimensionMember> dmList = entityList.stream()
                    .filter(member -> CollectionUtils.isEmpty(permEntityIds) || permEntityIds.contains(member.getId()))
                    .map(member -> {
                        IDimensionMember dimensionMember = new DefaultDimMember();
                        dimensionMember.setId(member.getId());
                        dimensionMember.setNumber(member.getNumber());
                        return dimensionMember;
                    }).collect(Collectors.toList());

            optional.get().setMembers(dmList);
        }
    }

    /**
     * 模板维度被补充后缓存模板对象，由子类实现
     */
    protected void cacheTemplateModel() {
    }

    /**
     * Locks and colors two rectangles. The first covers the header rows from the dimension start
     * row to just before the value start row, across the columns up to but not including
     * realMaxCols. The second covers the header columns to just before the value start column,
     * across the rows up to but not including realMaxRows. Their shared corner is styled twice
     * with the same values.
     */
    protected void rowColDimensionSpecialColor() {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0); //第一个sheet
        CellStyleInfo cellStyleInfo = getRowColDimensionAreaColor();
        //锁定行列维度区域并设置背景色和前景色
        int maxcol = getSpreadManager().getEbook().getSheet(0).getRealMaxCols();
        int maxrow = getSpreadManager().getEbook().getSheet(0).getRealMaxRows();
        int startcol = getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();//数据取值区起始列
        int startrow = getSpreadManager().getEbook().getSheet(0).getValueAreaRowStart();//数据取值区起始行
        int dimStartcol = ebSpreadManager.getEbook().getSheet(0).getDimColStart();
        int dimStartrow = ebSpreadManager.getEbook().getSheet(0).getDimRowStart();
        //数据取值区上方的维度区域
        for (int row = dimStartrow; row < startrow; row++) {
            for (int col = dimStartcol; col < maxcol; col++) {
                StyleCell styleCell = (StyleCell) sheet.getECell(row, col);
                styleCell.setLocked(true);
                styleCell.setForeColor("#000000");
                styleCell.setBackColor(cellStyleInfo.getBkc());
            }
        }
        //数据取值区左侧的维度区域
        for (int row = dimStartrow; row < maxrow; row++) {
            for (int col = dimStartcol; col < startcol; col++) {
                StyleCell styleCell = (StyleCell) sheet.getECell(row, col);
                styleCell.setLocked(true);
                styleCell.setForeColor("#000000");
                styleCell.setBackColor(cellStyleInfo.getBkc());
            }
        }
    }

    /**
     * Fill color and font for the header area; rowColDimensionSpecialColor applies only the
     * background.
     */
    protected CellStyleInfo getRowColDimensionAreaColor() {
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBkc("#F3F3F5");
        cellStyleInfo.setF("10pt Microsoft YaHei");
        return cellStyleInfo;
    }

    protected void refreshBtnUnitStyle() {
        // The data unit must be an integer string, because Integer.parseInt throws
        // NumberFormatException otherwise.
        ReportHelper.refreshBtnUnitStyle(Integer.parseInt(getDataUnit()), getView(), "btn_dataunit");
    }

    protected abstract String getDataUnit();

    /**
     * Column that carries the indent outline; -1 means there is none, and invokeSpreadJson then
     * skips the outline and selection setup.
     */
    protected int cellIndetCol = -1;

    /**
     * The map keys are indent levels, and every cell in a list gets that level as its text indent.
     * The column of the first cell seen becomes the outline column. The cells must be StyleCell
     * instances. An empty map leaves the previous column unchanged.
     */
    protected void dealCellsIndent(IEbSpreadManager ebSpreadManager) {
        Map<Integer, List<ECell>> indentcells = ebSpreadManager.getIndentcells();
        if (indentcells != null && indentcells.size() > 0) {
            final Integer[] col = new Integer[1];
            indentcells.entrySet().forEach(entry -> {
                List<ECell> cells = entry.getValue();
                int ti = entry.getKey();
                if (cells != null && cells.size() > 0) {
                    if ((col[0]) == null) {
                        col[0] = cells.get(0).getCol();
                    }
                    cells.forEach(cell -> {
                        if (cell != null) {
                            ((StyleCell) cell).setTextIndent(ti);
                        }
                    });
                }
            });
            cellIndetCol = col[0];
        }
    }

    protected void buildSpreadRowColDimension(boolean isshowdimnumber) {
        buildSpreadRowColDimension(isshowdimnumber, null);
    }

    /**
     * true shows member numbers and false shows names.
     */
    protected void buildSpreadRowColDimension(boolean isshowdimnumber, Map<String, List<PropertyObj>> propertyMap) {
        //兼容布尔参数的调用
        buildSpreadRowColDimension(isshowdimnumber ? MemberDisplayTypeEnum.NUMBER.getIndex() : MemberDisplayTypeEnum.NAME.getIndex(), propertyMap);
    }

    /**
     * 设置维度成员的展示样式  名称 or 编码 or 名称+编码
     *
     * @param memberDisplayType  展示方式
     * @param propertyMap        属性
     */
    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {
        //按长编码展示的维度
        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(memberDisplayType, getModelCacheHelper());
        // The display type is stored on the manager first. Every header cell above the value area
        // and every cell to its left is then relabelled through setCellValueByDisplayType. A
        // property cell takes its member name from memname; any other non-blank cell takes it from
        // its name user object or, failing that, from its current text. All changed cells are sent
        // in one update.
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        ebSpreadManager.setDimMemDefaultDisplayType(memberDisplayType);
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0); //第一个sheet
        int maxcol = ebSpreadManager.getEbook().getSheet(0).getRealMaxCols();
        int maxrow = ebSpreadManager.getEbook().getSheet(0).getRealMaxRows();
        int startcol = ebSpreadManager.getEbook().getSheet(0).getValueAreaColStart();//数据取值区起始列
        int startrow = ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart();//数据取值区起始行
        //数据取值区上方的单元格
        List<ECell> cells = new LinkedList<>();

        for (int row = 0; row < startrow; row++) {
            for (int col = 0; col < maxcol; col++) {

                ECell cell = sheet.getECellNotAdd(row, col);
                if (DimPropertyHelper.checkPropertyCell(cell) && cell.getValue() != null && cell.getUserObject("memname") != null) { //如果是属性
                    String memName = cell.getUserObject("memname").toString();
                    setCellValueByDisplayType(memberDisplayType, cell, memName,longDisplayDimNums);
                    cells.add(cell);
                } else if (cell != null && cell.getValue() != null && StringUtils.isNotEmpty(String.valueOf(cell.getValue()))) {
                    String memName = Objects.isNull(cell.getUserObject("name")) ? String.valueOf(cell.getValue()) : String.valueOf(cell.getUserObject("name"));
                    setCellValueByDisplayType(memberDisplayType, cell, memName,longDisplayDimNums);
                    cells.add(cell);
                }
            }
        }
        //数据取值区左侧的单元格
        for (int row = 0; row < maxrow; row++) {
            for (int col = 0; col < startcol; col++) {
                ECell cell = sheet.getECellNotAdd(row, col);
                if (DimPropertyHelper.checkPropertyCell(cell) && cell.getValue() != null && cell.getUserObject("memname") != null) { //如果是属性
                    String memName = cell.getUserObject("memname").toString();
                    setCellValueByDisplayType(memberDisplayType, cell, memName,longDisplayDimNums);
                    cells.add(cell);
                } else if (cell != null && cell.getValue() != null && StringUtils.isNotEmpty(String.valueOf(cell.getValue()))) {
                    String memName = Objects.isNull(cell.getUserObject("name")) ? String.valueOf(cell.getValue()) : String.valueOf(cell.getUserObject("name"));
                    setCellValueByDisplayType(memberDisplayType, cell, memName,longDisplayDimNums);
                    cells.add(cell);
                }
            }
        }
        getspreadContainer().updateCellValue2(cells);
        // Stored under MemberDisplayType plus the process id, and the manager is cached again so
        // the new labels persist.
        getPageCache().put("MemberDisplayType"+getProcessId(), String.valueOf(memberDisplayType));
        cacheSpreadManager();
    }

    /**
     * 检查模板是否包含数据集的全部维度，缺失的维度以默认成员补充到视点维度
     *
     * @param templateModel
     * @return true：维度齐全
     */
    public static boolean checkDimensionisAll(ITemplateModel templateModel) {
        // A null template, missing base info or template id 0 counts as complete, and the template
        // is left untouched.
        if (templateModel == null || templateModel.getTemplateBaseInfo() == null || templateModel.getTemplateBaseInfo().getId() == 0L) {
            return true;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        Set<String> datasetDims = BgDimensionServiceHelper.getDataSetDims(templateModel.getTemplateBaseInfo().getDatasetID());
        // Collects the dimensions the template already uses: hidden, viewpoint, page, row and
        // column entries, plus the extra row and column list.
        Set<String> templatemodelNumbers = new HashSet<>(16);
        //隐藏维度
        for (IViewPointDimensionEntry iViewPointDimensionEntry : templateModel.getHidedimentry()) {
            templatemodelNumbers.add(iViewPointDimensionEntry.getDimension().getNumber());
        }

        //视点维度
        for (IViewPointDimensionEntry iViewPointDimensionEntry : templateModel.getViewpointmembentry()) {
            templatemodelNumbers.add(iViewPointDimensionEntry.getDimension().getNumber());
        }
        //页面维度
        for (IPageDimensionEntry iPageDimensionEntry : templateModel.getPagemembentry()) {
            templatemodelNumbers.add(iPageDimensionEntry.getDimension().getNumber());
        }

        //行列维度
        if (templateModel.getAreaRangeEntry() != null) {
            for (IDimension rowdimension : templateModel.getAreaRangeEntry().getRowdimensions()) {
                templatemodelNumbers.add(rowdimension.getNumber());
            }
            for (IDimension coldimension : templateModel.getAreaRangeEntry().getColdimensions()) {
                templatemodelNumbers.add(coldimension.getNumber());
            }
        }
        if(templateModel.getRowcolDims() != null){
            templatemodelNumbers.addAll(templateModel.getRowcolDims());
        }

        // Each dataset dimension missing from the template gets a viewpoint entry. Its member is
        // the short number plus None, or, when the template's new dimensions are marked as
        // collected, the member whose number equals the dimension number. For a dataset of Entity,
        // Account and Version where the template lacks Version, Version is added and the result is
        // false. When that member is not found, the dimension is only logged and the result is not
        // set to false.
        boolean isall = true;
        for (String dimNumber : datasetDims) {
            if (!templatemodelNumbers.contains(dimNumber)) {
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                String membernumber = dimension.getShortNumber() + "None";
                if (BgmdMainSubControlHelper.getInstance().checkTemplateNewDimIsCollect(modelCacheHelper.getModelobj().getId(),
                            templateModel.getTemplateBaseInfo().getId())) {
                    membernumber = dimension.getNumber();
                }
                Member none_member = modelCacheHelper.getMember(dimension.getNumber(), membernumber);
                if (none_member == null) {
                    log.info("Dimension: " + dimension.getNumber() + " not search which number = ：" + membernumber);
                } else {
                    IViewPointDimensionEntry viewdimension = new DefaultViewPointDimensionEntry();
                    IDimension dimension1 = new DefaultDimension();
                    dimension1.setId(dimension.getId());
                    dimension1.setName(dimension.getName());
                    dimension1.setNumber(dimension.getNumber());
                    dimension1.setDSeq(dimension.getSeq());
                    viewdimension.setDimension(dimension1);

                    IDimensionMember dimensionmember = new DefaultDimMember();
                    dimensionmember.setNumber(none_member.getNumber());
                    dimensionmember.setName(none_member.getName());
                    dimensionmember.setId(none_member.getId());
                    viewdimension.setMember(dimensionmember);
                    templateModel.addViewpointmembentry(viewdimension);
                    isall = false;
                }
            }
        }
        return isall;
    }

    /**
     * Each shortcut names the public method of this class that it triggers, on the letters P, E,
     * D, R and M with the same modifier flags.
     */
    protected void regShortcutKey() {
        //注册快捷键，触发同名方法
        getspreadContainer().setShortcutKey(new Shortcut("pageCacheQuery", "P", true, true, true, false));
        getspreadContainer().setShortcutKey(new Shortcut("enableLogCache", "E", true, true, true, false));
        getspreadContainer().setShortcutKey(new Shortcut("tempateDataSave", "D", true, true, true, false));
        getspreadContainer().setShortcutKey(new Shortcut("forceReleaseMutexCurrentUser", "R", true, true, true, false));
        getspreadContainer().setShortcutKey(new Shortcut("forceReleaseMutex", "M", true, true, true, false));

    }

    /**
     * Opens the template data save form modally with the templateid of the current form; any
     * failure is rethrown as a business exception with its message.
     */
    public void tempateDataSave(Object o) {
        try {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_templatedatasave");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("templateid", this.getView().getFormShowParameter().getCustomParam("templateid"));
            this.getView().showForm(formShowParameter);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /*强制清空报表互斥锁*/
    public void forceReleaseMutex(Object o) {
        // true clears the report mutex for every holder; forceReleaseMutexCurrentUser passes false
        // to clear only what the current user holds.
        AppCacheMutexRequestService mutexService = new AppCacheMutexRequestService(this.getView(), "eb_rpt_mutexkey");
        mutexService.forceReleaseMutex(true);
        this.getView().showSuccessNotification(ResManager.loadKDString("强制清空报表互斥锁成功。", "AbstractReportPlugin_29", "epm-eb-spread", new Object[0]));
    }

    /*强制清空当前用户所持有的报表互斥锁*/
    public void forceReleaseMutexCurrentUser(Object o) {
        AppCacheMutexRequestService mutexService = new AppCacheMutexRequestService(this.getView(), "eb_rpt_mutexkey");
        mutexService.forceReleaseMutex(false);
        this.getView().showSuccessNotification(ResManager.loadKDString("强制清空当前用户所持有的报表互斥锁成功。", "AbstractReportPlugin_30", "epm-eb-spread", new Object[0]));
    }

    /**
     * Joins every page-cache entry as key=value; and shows the text in a modal message form.
     */
    public void pageCacheQuery(Object o) {
        try {
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            if (pageCache != null) {
                Map<String, String> map = pageCache.getAll();
                StringBuilder sb = new StringBuilder();
                char char_eq = '=';
                char char_semicolon = ';';
                map.entrySet().forEach(entry -> sb.append(entry.getKey()).append(char_eq).append(entry.getValue()).append(char_semicolon));
                FormShowParameter formparam = new FormShowParameter();
                formparam.setFormId("eb_crossdiminfo");
                formparam.setParentPageId(this.getView().getPageId());
                formparam.getOpenStyle().setShowType(ShowType.Modal);
                formparam.setCaption("Message");
                formparam.setCustomParam("showMessage", sb.toString());
                this.getView().showForm(formparam);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Flips the enableLogCache flag between the strings true and false. A missing flag counts as
     * off, so the first press turns it on.
     */
    public void enableLogCache(Object o) {
        if (logCacheEnabled()) {
            getPageCache().put("enableLogCache", "false");
            this.getView().showTipNotification("Disable LogCache.");
        } else {
            getPageCache().put("enableLogCache", "true");
            this.getView().showTipNotification("Enable LogCache.");
        }
    }

    public boolean logCacheEnabled() {
        return "true".equals(getPageCache().get("enableLogCache")) ? true : false;
    }

    public void addF7IntoCustoms() {
        getView().addCustomControls(new String[]{"cellf7"});
    }

    public boolean isModified() {
        return false;
    }

    public void setModified(boolean modified) {
    }

    /**
     * Runs the check hook, then the save hook only when the check passes, then the after-save hook
     * every time with the save result. Both hooks return true in this base.
     */
    public void saveReportData() {
        //保存数据前一些自定义检查，如平衡检查
        boolean canSave = beforeSaveReport();
        boolean saveSuss = false;
        if (canSave) {
            //表格保存数据
            saveSuss = beginSaveReportData();
        }
        //保存后的操作
        afterSaveReoprt(saveSuss);
    }

    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
    }

    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
    }

    public void beforeF7Select(BeforeF7SelectEvent b) {
    }

    /**
     * Only controls whose key starts with ebf7_ are handled; other property changes return at
     * once.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (key == null || !key.startsWith("ebf7_")) {
            return;
        }

        String curFormId = getView().getFormShowParameter().getFormId();
        Boolean isReportQueryPro = "eb_reportqueryprocess".equals(curFormId);
        //非报表处理页面，新值为空时恢复旧值
        if(!isReportQueryPro){
            // Outside the report process page, clearing an F7 puts back the old member id, so the
            // old value must be a DynamicObject there.
            DynamicObject oldValueObj = (DynamicObject)e.getChangeSet()[0].getOldValue();
            if (e.getChangeSet()[0].getNewValue() == null) {
                getModel().setValue(key, oldValueObj.getLong("id"));
                return;
            }
        }

        //新旧值相同不处理
        if(e.getChangeSet()[0].getNewValue() == e.getChangeSet()[0].getOldValue()){
            // Reached only when new and old are the same reference; equal but distinct objects go
            // on to refresh.
            return;
        }

        // On the report process page, keys ending in _page, _row or _col never refresh the report.
        Boolean isFire = isFireChanged(key);
        //只有报表处理页面，要过滤页面维度改变
        if (isReportQueryPro && !isFire) {
            return;
        }
        // The key of the changed F7 is kept under clickdimkey for the refresh that follows.
        getView().getPageCache().put("clickdimkey", key);
        refreshWhenPageDimChanged(e);
    }

    private Boolean isFireChanged(String controlKey){
        Boolean result = true;
        //控件标识后缀为page、row、col时不触发
        String suffix = getCtrlKeySuffix(controlKey);
        if ("page".equals(suffix) || "row".equals(suffix) || "col".equals(suffix)) {
            result =  false;
        }
        return result;
    }

    /**
     * Returns the text after the last underscore: ebf7_entity_page gives page, and a key without
     * an underscore comes back whole.
     */
    public String getCtrlKeySuffix(String ctrlKey){
        //取最后一个下划线后的后缀
        int pos = ctrlKey.lastIndexOf("_");
        String suffix = ctrlKey.substring(pos + 1);
        return suffix;
    }

    /**
     * The F7-key-to-dimension map comes from cache_f7key_dim_map on the report process page and
     * from f7_mapping_cache elsewhere, falling back to the f7_mapping_key form parameter. When
     * nothing is found, an empty map is returned.
     */
    public Map<String, String> getDimMapping() {
        String f7serial = "";
        if("eb_reportqueryprocess".equals(getView().getFormShowParameter().getFormId())){
            log.info("report_getDimMapping :cache_f7key_dim_map");
            f7serial = getPageCache().get("cache_f7key_dim_map");
        }else{
            f7serial = getPageCache().get("f7_mapping_cache");
            log.info("report_getDimMapping :f7_mapping_key");
        }
        if (f7serial == null) {
            f7serial = ((String) getView().getFormShowParameter().getCustomParam("f7_mapping_key"));
        }
        Map<String, String> dim_f7Key = new HashMap();
        if (kd.bos.util.StringUtils.isNotEmpty(f7serial)) {
            dim_f7Key = ((Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial));
        }
        return dim_f7Key;
    }

    /**
     * A new value that is not a DynamicObject, including null, ends the refresh early.
     */
    protected void refreshWhenPageDimChanged(PropertyChangedArgs e) {
        //切换页面维度后刷新报表
        String key = e.getProperty().getName();//唯一控件标识
        Boolean isDyType = e.getChangeSet()[0].getNewValue() instanceof DynamicObject;
        if (!isDyType) {
            return;
        }
        DynamicObject newValueObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (newValueObj == null) {
            return;
        }
        Map<String, String> mapping = getDimMapping();
        if(mapping == null){
            throw new KDBizException(ResManager.loadKDString("页面维维度映射为空，请打开页面重试。", "AbstractReportPlugin_10", "epm-eb-spread", new Object[0]));
        }
        Map<String, Long> defaultDimMember = new HashMap<>(16);
        String baseKey = getF7BaseKey(key);
        DynamicObject finalNewValueObj = newValueObj;
        Map<String, String> defaultDimMemberLog = new HashMap<>(16);
        log.info("report_refreshWhenPageDimChanged_params:controlkey:"+key+"---formId:"+getView().getFormShowParameter().getFormId()+
                "---DimMapping:"+SerializationUtils.toJsonString(mapping)+"---baseKey:"+baseKey+"--- newValueID:"+finalNewValueObj.getLong("id"));
        // For every mapped F7, its dimension gets the new member id when it is the changed
        // control, and otherwise the control's current value; F7s without a value are left out.
        // When ebf7_entity_page changes to member id 101 and the Version F7 holds 7, the map
        // becomes Entity 101, Version 7.
        mapping.forEach((f7key, dimnumber) -> {
            if (f7key.equals(key)) {
                defaultDimMember.put(dimnumber, finalNewValueObj.getLong("id"));
                defaultDimMemberLog.put(dimnumber, finalNewValueObj.getLong("id") + "_" +finalNewValueObj.getString("number") );
            } else {
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue(f7key);
                if (dynamicObject != null) {
                    defaultDimMember.put(dimnumber, dynamicObject.getLong("id"));
                    defaultDimMemberLog.put(dimnumber, dynamicObject.getLong("id") + "_" +dynamicObject.getString("number") );
                }
            }
            //组织F7带过滤条件时，作为组织维度的额外过滤条件
            if (baseKey.equals("ebf7_entity")) {
                // The base key drops the row, col or page suffix, so every entity F7 variant
                // passes its filter. This runs once per mapping entry, and setExtraQfilter does
                // nothing unless a subclass overrides it.
                BasedataEdit basedataEdit = (BasedataEdit) (getView().getControl(key));
                if(basedataEdit != null && basedataEdit.getQFilter() != null){
                    Map<String, QFilter> extraQfilter = new HashMap<>();
                    extraQfilter.put(SysDimensionEnum.Entity.getNumber(), basedataEdit.getQFilter());
                    this.setExtraQfilter(extraQfilter);
                }
            }
        });
        log.info("report_refreshWhenPageDimChanged:"+SerializationUtils.toJsonString(defaultDimMemberLog));
        // Stored for the refresh that follows. afterCreateNewData with a null event reruns
        // refreshSpread unless mock mode is on.
        getPageCache().put("defaultDimMember", ObjectSerialUtil.toByteSerialized(defaultDimMember));

        //调用刷新单元格方法
        this.afterCreateNewData(null);

        //从缓存恢复成员过滤条件
        String memberCacheStr = getPageCache().get(getProcessId() + "filterMemberCache");
        // The filter list is replaced by a single map restored from the process-keyed
        // filterMemberCache entry, or by an empty map when none is cached.
        Map<String, List<MemberCondition>> memberCacheMap = new HashMap<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(memberCacheStr)) {
            memberCacheMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
        }
        this.setFilterMemberMap(Collections.singletonList(memberCacheMap));
    }

    /**
     * The cache stores visibility, so the string false means hiding is on; any other value, or
     * none, means off.
     */
    public boolean isHideEmptyRowsOn() {
        return "false".equalsIgnoreCase(getPageCache().get("isEmptyrowsVisible"));
    }

    public void resetHideEmptyRows() {
        getPageCache().remove("isEmptyrowsVisible");
    }

    public boolean isHideEmptyColsOn() {
        return "false".equalsIgnoreCase(getPageCache().get("isEmptycolsVisible"));
    }

    public void resetHideEmptyCols() {
        getPageCache().remove("isEmptycolsVisible");
    }


    /**
     * Only the report process page reapplies hidden empty rows and columns; the hide methods are
     * empty in this base.
     */
    public void setEmptyRowColVisiable(){
        if (isReportQueryProcess()){
            if (isHideEmptyRowsOn()) {
                hideShowEmptyRows(false);
            }

            if (isHideEmptyColsOn()) {
                hideShowEmptyCols(false);
            }
        }
    }

    public boolean isReportQueryProcess(){
        return "eb_reportqueryprocess".equals(getView().getFormShowParameter().getFormId()) ? true : false;
    }

    public void hideShowEmptyRows(boolean isVisible) {
    }

    public void hideShowEmptyCols(boolean isVisible) {
    }

    /**
     * ebf7_entity_row becomes ebf7_entity, while ebf7_entity has the suffix entity and stays as it
     * is.
     */
    public String getF7BaseKey(String ctrlKey) {
        String baseKey = ctrlKey;
        //去掉row、col、page后缀
        int lastPos = ctrlKey.lastIndexOf("_");
        String suffix = ctrlKey.substring(lastPos + 1);
        if (suffix.equals("row") || suffix.equals("col") || suffix.equals("page")) {
            baseKey = ctrlKey.substring(0, lastPos);
        }
        return baseKey;
    }

    /**
     * Nothing happens after a failed save. On an approval-bill page whose bill status is not C,
     * including when no bill or process is found, the cached edits become modification notes. The
     * manager is then cached again.
     */
    public void afterSaveReoprt(boolean saveSuss) {
        if (saveSuss) {
            changeSplRuleStatus(true);
            //审批单状态不为C时保存调整修改记录
            String isApproveBill = getPageCache().get("isApproveBill");
            if (StringUtils.isNotEmpty(isApproveBill) && !StringUtils.equals("C", this.checkApproveBillStatus())) {
                String membersKeyCache = getPageCache().get("membersKeyCache");
                if (StringUtils.isNotEmpty(membersKeyCache)) {
                    Map<String, Map<String, Object>> membersKeyMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(membersKeyCache, Map.class);
                    if (membersKeyMap != null && membersKeyMap.size() > 0) {
                        saveModifyNote(membersKeyMap);
                    }
                }
            }
            cacheSpreadManager();
        }
    }

    /**
     * Finds the approval bill that shares the report process's entity, version, data type, period
     * and template. Returns its bill status, or an empty string when the process id is missing or
     * 0 or no bill matches.
     */
    private String checkApproveBillStatus() {
        Long reportProcessId = this.getProcessId();
        if (reportProcessId == null || reportProcessId.longValue() == 0) {
            return "";
        }
        //流程审批单过滤条件
        QFilter reportProcessQFilter = new QFilter("id", "=", reportProcessId);
        DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "entity,version,datatype,period,template", reportProcessQFilter.toArray());
        if (reportProcess != null) {
            QFilter approveBillQFilter = new QFilter("eborgid", "=", reportProcess.getLong("entity"));
            approveBillQFilter.and("dim_version", "=", reportProcess.getLong("version"));
            approveBillQFilter.and("dim_datatype", "=", reportProcess.getLong("datatype"));
            approveBillQFilter.and("dim_period", "=", reportProcess.getLong("period"));
            approveBillQFilter.and("entryentity.tempid", "=", reportProcess.getLong("template"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", approveBillQFilter.toArray());
            if (dynamicObject != null) {
                return dynamicObject.getString("billstatus");
            }
        }
        return "";
    }

    /**
     * For report-type processes, notes are keyed by the current report id instead of the process
     * id. Nothing is saved without an id or without edits.
     */
    public void saveModifyNote(Map<String, Map<String, Object>> membersKeyMap) {
        Long processId = this.getProcessId();
        if (ProcessTypeEnum.REPORT.getNumber().equalsIgnoreCase(this.getProcessType())) {
            processId = IDUtils.toLong(this.getPageCache().get(CURRENT_REPORT_ID));
        }
        if (IDUtils.isNull(processId) || membersKeyMap == null || membersKeyMap.isEmpty()) return;

        String curNodeName = this.getPageCache().get("curAuditNodeName");

        Long modelId = this.getTemplateModel().getModelId();
        Long templateId = this.getTemplateModel().getTemplateBaseInfo().getId();
        Long userId = UserUtils.getUserId();
        Date date = TimeServiceHelper.now();

        // An existing note for a members key gets one more entry row. A key without a note gets a
        // new note with status C and enable 1 holding one entry. A null edit value is skipped.
        Map<String, DynamicObject> allNewNotes = new HashMap<>(membersKeyMap.size());
        Map<String, DynamicObject> existNotes = this.queryModifyNote(processId, membersKeyMap.keySet());
        Map<String, DynamicObject> addNotes =  new HashMap<>(existNotes.size());

        //先更新已存在的记录
        for (Map.Entry<String, DynamicObject> entry : existNotes.entrySet()) {
            DynamicObject note = entry.getValue();
            String membersKey = entry.getKey();
            Map<String, Object> value = membersKeyMap.get(membersKey);
            if (value == null) continue;

            DynamicObjectCollection entryEntity = note.getDynamicObjectCollection("entryentity");
            DynamicObject d = new DynamicObject(entryEntity.getDynamicObjectType());
            d.set("modifier", userId);
            d.set("modifydate", date);
            d.set("modifyvalue", value.get("newValue"));

            // BigDecimal old values lose trailing zeros in plain form: 12.3400 becomes 12.34 and
            // 100 stays 100.
            if(value.get("oldValue") instanceof BigDecimal) {
                BigDecimal oldValue = (BigDecimal) value.get("oldValue");
                d.set("oldvalue", oldValue.stripTrailingZeros().toPlainString());//去掉末尾的0
            }else {
                d.set("oldvalue", value.get("oldValue"));
            }

            d.set("approvelperiod", curNodeName);
            d.set("approver", userId);
            entryEntity.add(d);
            note.set("entryentity", entryEntity);
            addNotes.put(membersKey, note);
        }

        //再创建新的记录
        for (Map.Entry<String, Map<String, Object>> entry : membersKeyMap.entrySet()) {
            if (existNotes.containsKey(entry.getKey())) continue;
            Map<String, Object> value = entry.getValue();
            if (value == null) continue;

            DynamicObject newNote = BusinessDataServiceHelper.newDynamicObject("eb_approvelnote");
            newNote.set("model", modelId);
            if (ProcessTypeEnum.REPORT.getNumber().equalsIgnoreCase(this.getProcessType())) {
                newNote.set("rptentity", processId);
            } else {
                newNote.set("taskprocess", processId);
            }
            newNote.set("memberskey", entry.getKey());
            newNote.set("templateid", templateId);
            newNote.set("enable", "1");				//默认有效
            newNote.set("status", "C");
            DynamicObjectCollection entryEntity = newNote.getDynamicObjectCollection("entryentity");
            DynamicObject d = new DynamicObject(entryEntity.getDynamicObjectType());
            d.set("modifier", userId);
            d.set("modifydate", date);
            d.set("modifyvalue", value.get("newValue"));

            if(value.get("oldValue") instanceof BigDecimal) {
                BigDecimal oldValue = (BigDecimal) value.get("oldValue");
                d.set("oldvalue", oldValue.stripTrailingZeros().toPlainString());//去掉末尾的0
            }else {
                d.set("oldvalue", value.get("oldValue"));
            }

            d.set("approvelperiod", curNodeName);
            d.set("approver", userId);
            entryEntity.add(d);
            newNote.set("entryentity", entryEntity);

            allNewNotes.put(entry.getKey(), newNote);
        }

        // Updated notes are saved before new ones, and the edit cache is cleared only after both
        // succeed. Any failure is rethrown with a fixed message, and the cache is kept.
        try {
            if(addNotes.size() > 0) {
                SaveServiceHelper.save(addNotes.values().toArray(new DynamicObject[addNotes.size()]));  //更新已存在的记录
            }
            if(allNewNotes.size() > 0) {
                SaveServiceHelper.save(allNewNotes.values().toArray(new DynamicObject[allNewNotes.size()]));  //保存新记录
            }
            this.getPageCache().put("membersKeyCache", null);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("保存调整记录失败", "AbstractReportPlugin_12", "epm-eb-spread", new Object[0]));
        }
    }

    /**
     * Loads every note of the process, matched by report entity for report-type processes and by
     * task process otherwise, and keeps those whose members key is in the given set. When a key
     * has several notes, the last one loaded is kept.
     */
    private Map<String, DynamicObject> queryModifyNote(Long processId, Set<String> membersKeySet) {
        Map<String, DynamicObject> map = new HashMap<>(16);
        String selectFields = "id,model,taskprocess,rptentity,templateid,memberskey," +
                "enable,status,entryentity.modifier,entryentity.modifydate,entryentity.modifyvalue,entryentity.oldvalue,entryentity.approvelperiod,entryentity.approver";

        QFilter qFilter1 = null;
        if (ProcessTypeEnum.REPORT.getNumber().equals(this.getProcessType())) {
            qFilter1 = new QFilter("rptentity.id", "=", processId);

        } else {
            qFilter1 = new QFilter("taskprocess.id", "=", processId);
        }

        DynamicObject[] notes = BusinessDataServiceHelper.load("eb_approvelnote", selectFields, new QFilter[]{qFilter1});
        if (notes != null && notes.length > 0) {
            for (DynamicObject note : notes) {
                String mKey = note.getString("memberskey");
                if (membersKeySet.contains(mKey)) {
                    map.put(mKey, note);
                }
            }
        }
        return map;
    }

    //保存汇报前，一些处理
    public boolean beforeSaveReport() {
        return true;
    }

    //保存开始
    public boolean beginSaveReportData() {
        return true;
    }

    public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
        return true;
    }

    /**
     * 枚举类型指标F7取数后的处理，由子类实现
     * @param metricMember
     */
    public void afterEnumSpreadF7LookUpData(Member metricMember){
    }

    //是否已提示了校验错误,避免重复提示
    boolean checkErrorDisplayed = false;

    /**
     * Null input is accepted. A value passes if it matches the decimal pattern as typed or with .0
     * appended, so 5 passes as 5.0 while 1e5 and 007 fail. It must then lie within BgConstant's
     * minimum and maximum. On failure the cell is marked to be set to null and false is returned.
     * Only the first error tip is shown, since checkErrorDisplayed is never reset in this class.
     */
    public boolean checkDataIsDouble(CellValueEvent cellValueEvent) {
        Object value = cellValueEvent.getNewValue();
        if(value == null){
            return true;
        }
        // BigDecimal values are checked in plain form, so 1E+3 is tested as 1000.
        if(value instanceof BigDecimal){
            value = ((BigDecimal) value).toPlainString();
        }
        boolean isDouble = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$").matcher(String.valueOf(value)).find();
        if (!isDouble) {
            isDouble = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$").matcher(String.valueOf(value) + ".0").find();
            if (!isDouble) {
                cellValueEvent.setSetValueNull(true);
                if (!checkErrorDisplayed) {
                    getView().showTipNotification(ResManager.loadKDString("当前单元格只能填入数字，请重新填入。", "AbstractReportPlugin_13", "epm-eb-spread", new Object[0]));
                    checkErrorDisplayed = true;
                }
                return false;
            }
        }

        //数值超出设定之外
        BigDecimal tmpValue = null;
        try {
            tmpValue = new BigDecimal(String.valueOf(value));

            if (tmpValue.compareTo(BgConstant.MAX_VALUE) > 0 || tmpValue.compareTo(BgConstant.MIN_VALUE) < 0) {
                cellValueEvent.setSetValueNull(true);
                String valueStr = tmpValue.stripTrailingZeros().toPlainString();
                if (!checkErrorDisplayed) {
                    getView().showTipNotification(ResManager.loadResFormat("当前单元格填入的数值(%1)超出范围，请重新填入。", "AbstractReportPlugin_14", "epm-eb-spread", new Object[]{valueStr}));
                    checkErrorDisplayed = true;
                }
                return false;
            }
        } catch (Exception ex) {
            cellValueEvent.setSetValueNull(true);
            if (!checkErrorDisplayed) {
                getView().showTipNotification(ResManager.loadKDString("当前单元格只能填入数字，请重新填入。", "AbstractReportPlugin_13", "epm-eb-spread", new Object[0]));
                checkErrorDisplayed = true;
            }
            return false;
        }
        return true;
    }


    /**
     * Null values and values starting with /OADate are accepted. Anything else must parse with the
     * non-lenient yyyy/MM/dd format, so 2019/02/30 is rejected. On failure the cell is marked to
     * be set to null.
     */
    public boolean checkDataIsDate(CellValueEvent cellValueEvent) {
        boolean convertSuccess = true;
        if (cellValueEvent.getNewValue() == null) {
            return true;
        }

        String values = String.valueOf(cellValueEvent.getNewValue());
        //excel的日期有可能变成这种 /OADate(43728)/
        if (values.startsWith("/OADate")) {
            return true;
        }

        //按yyyy/MM/dd严格校验
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        try {
            format.setLenient(false);
            format.parse(String.valueOf(cellValueEvent.getNewValue()));
        } catch (ParseException e) {
            convertSuccess = false;
            cellValueEvent.setSetValueNull(true);
            if (!checkErrorDisplayed) {
                getView().showTipNotification(ResManager.loadKDString("当前单元格只能日期类型，如2019/09/10，请重新填入。", "AbstractReportPlugin_15", "epm-eb-spread", new Object[0]));
                checkErrorDisplayed = true;
            }
        }
        return convertSuccess;
    }


    @Override
    public void viewAttchement(Object args) {
        showAttchement(args);
    }
    /**
     * 查看单元格附件
     */
    @Override
    public void showAttchement(Object args) {
        // Uses the first selected cell with the cell attachment type, and
        // callback_upload_cell_attchement as the close callback.
        String pointStr = this.getSpreadSelector().getStartPosition();
        if (pointStr == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择有效单元格", "AbstractReportPlugin_16", "epm-eb-spread", new Object[0]));
            return;
        }
        this.showAttchement(pointStr, "callback_upload_cell_attchement", AttachementTypeEnum.CELL.getValue());
    }

    /**
     * 以单个单元格的形式进行附件查看
     *
     * @param membersKey
     * @param callbackId
     * @param type
     */
    public void showAttchement(String membersKey, String callbackId, String type) {
        // The form is read-only when the page is the new report query or was opened from a
        // relation graph.
        showAttchement(membersKey, callbackId, type, isReportQuery() || isFromRelationGraph());
    }

    private boolean isFromRelationGraph(){
        String idstr = (String)getView().getFormShowParameter().getCustomParam("relationGraph");
        return StringUtils.isNotEmpty(idstr);
    }

    /**
     * For cell attachments the members key is rebuilt from the selected cell, sorted and
     * serialized to JSON; other types use the given key as it is.
     */
    public void showAttchement(String membersKey, String callbackId, String type, Boolean readOnly) {
        String memberskey = "";
        if (AttachementTypeEnum.CELL.getValue().equals(type)) {
            Map<String, String> memMap = this.getMemberMapByCell("");
            if (memMap == null || memMap.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("选中单元格没有完整的维度组合，请检查！", "AbstractReportPlugin_17", "epm-eb-spread", new Object[0]));
                return;
            }
            memMap = AttachmentHelper.sortDimNumByKey(memMap);
            memberskey = SerializationUtils.toJsonString(memMap);
        } else {
            memberskey = membersKey;
        }

        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("eb_reportattachment");
        Long modelId = 0L;
        Long templateId = 0L;
        Long dataSetId = 0L;

        // Read-only requests send model, template and dataset ids as 0, although the primary-key
        // lookup below still uses the real model id.
        if( !readOnly ) {
            modelId = this.getTemplateModel().getModelId();
            templateId = this.getTemplateModel().getTemplateBaseInfo().getId();
            dataSetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
        }

        Long reportProcessId = IDUtils.toLong(this.getPageCache().get(CURRENT_REPORT_ID));
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());

        Object pk = this.getAttachementPk(this.getTemplateModel().getModelId(), reportProcessId, memberskey, type);
        //没有附件且不可编辑时提示
        int canStatus = canEditAttachement(reportProcessId, approveBillId);
        if (pk != null) {
            param.setPkId(pk);
        } else if (canStatus != 1 && canStatus != -3) {
            this.getView().showTipNotification(ResManager.loadKDString("没有附件信息", "AbstractReportPlugin_18", "epm-eb-spread", new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>(8);
        param.setCustomParams(params);
        params.put("modelId", modelId);
        params.put("templateId", templateId);
        params.put("dataSetId", dataSetId);
        params.put("reportprocess", reportProcessId);
        params.put("processtype", this.getProcessType());
        params.put("memberskey", memberskey);
        params.put("type", type);
        params.put("readonly", readOnly);
        params.put("taskApproveBill", approveBillId);

        // The close callback targets the plugin named under thisPluginNameKey, or the view's first
        // plugin when no name is cached. The members key is cached for that callback.
        String plugin = this.getPageCache().get("thisPluginNameKey");
        IFormPlugin formPlugin = this.getFormPlugin(plugin);
        log.info("showAttchement: formPlugin{} ,callbackId：{}", formPlugin, callbackId);
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, callbackId);
        param.setCloseCallBack(closeCallBack);
        param.setCaption(ResManager.loadKDString("附注及附件",
                "AbstractReportPlugin_19", "epm-eb-spread", new Object[0]));
        getPageCache().put("memberskey", memberskey);
        this.getView().showForm(param);
    }

    /**
     * 获取附件的主键
     *
     * @param modelid
     * @param reportProcessId
     * @param memberskey
     * @param type
     * @return
     */
    public Object getAttachementPk(long modelid, long reportProcessId, String memberskey, String type) {
        // Cell attachments are looked up by model and other types by report process. The newest
        // record by modifytime whose stored key contains the given key as a substring wins, and
        // null means none was found.
        Object pk = null;
        List<QFilter> filters = new ArrayList(16);
        filters.add(new QFilter("type", "=", type));
        if (AttachementTypeEnum.CELL.getValue().equals(type)) {
            filters.add(new QFilter("modelid", "=", modelid));
        } else {
            filters.add(new QFilter("reportprocess", "=", reportProcessId));
        }
        DynamicObjectCollection doc = QueryServiceHelper.query("eb_reportattachment",
                "id,memberskey", filters.toArray(new QFilter[filters.size()]), "modifytime desc");
        if (doc != null && doc.size() > 0) {
            Optional<DynamicObject> first = doc.stream().filter(e -> e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey)).findFirst();
            if (first.isPresent()) {
                DynamicObject dynamicObject = first.get();
                pk = dynamicObject.getLong("id");
            }
        }
        return pk;
    }

    @Override
    public void modifyNote(Object args) {
        // Only a single selected cell is allowed.
        int startRow = this.getSpreadSelector().getStartRow();
        int endRow = this.getSpreadSelector().getEndRow();
        int startCol = this.getSpreadSelector().getStartCol();
        int endCol = this.getSpreadSelector().getEndCol();

        if (startRow != endRow || startCol != endCol) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单个单元格进行查看", "AbstractReportPlugin_20", "epm-eb-spread", new Object[0]));
            return;
        }

        Map<String, String> memMap = this.getMemberMapByCell("");
        if (memMap==null||memMap.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("选中单元格没有完整的维度组合，请检查！", "AbstractReportPlugin_17", "epm-eb-spread", new Object[0]));
            return;
        }
        memMap = AttachmentHelper.sortDimNumByKey(memMap);
        String memberskey = SerializationUtils.toJsonString(memMap);

        //用于查询的id
        Long processId = this.getProcessId();
        // Report-type processes look up notes by the current report id. The id goes under
        // reportproid for report type and taskproid otherwise, matching how saveModifyNote stores
        // it.
        if (ProcessTypeEnum.REPORT.getNumber().equalsIgnoreCase(this.getProcessType())) {
            processId = IDUtils.toLong(this.getPageCache().get(CURRENT_REPORT_ID));
        }

        Long modelId = this.getTemplateModel().getModelId();
        Long templateId = this.getTemplateModel().getTemplateBaseInfo().getId();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_modifynotelist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(8);
        if (modelId == null) {
            params.put("modelId", null);
        } else {
            params.put("modelId", modelId.toString());
        }

        params.put("templateId", templateId);
        if (ProcessTypeEnum.REPORT.getNumber().equals(this.getProcessType())) {
            params.put("reportproid", processId);
        } else {
            params.put("taskproid", processId);
        }
        params.put("processtype", this.getProcessType());

        params.put("memberskey", memberskey);

        showParameter.setCustomParams(params);
        showParameter.setCaption(ResManager.loadKDString("调整修改记录",
                "AbstractReportPlugin_21", "epm-eb-spread", new Object[0]));
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }


    /**
     * 删除单元格的附件
     *
     * @param args
     */
    @Override
    public void deleteAttchement(Object args) {
        getProcessId();
        // The report id comes from current_report_id whatever the process type.
        Long reportProcessId = IDUtils.toLong(this.getPageCache().get(CURRENT_REPORT_ID));
        //支持批量删除
        int startRow = this.getSpreadSelector().getStartRow();
        int startCol = this.getSpreadSelector().getStartCol();
        int endRow = this.getSpreadSelector().getEndRow();
        int endCol = this.getSpreadSelector().getEndCol();
        //收集选区内符合条件的单元格及memberskey
        List<String> membersKeyMapList = new ArrayList(16);
        List<Map<String, String>> rangeList = new ArrayList(16);
        // Each selected cell with a member map adds its sorted JSON key, plus a one-entry map from
        // its row to its column with both as strings; cells without members are skipped.
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                Map<String, String> memberMapByCell = this.getMemberMapByCell(row, col);
                if (memberMapByCell==null||memberMapByCell.size() == 0) {
                    continue;
                }
                Map<String, String> stringStringMap = AttachmentHelper.sortDimNumByKey(memberMapByCell);
                membersKeyMapList.add(SerializationUtils.toJsonString(stringStringMap));

                HashMap<String, String> rangeMap = new HashMap<>(1);
                rangeMap.put(String.valueOf(row), String.valueOf(col));
                rangeList.add(rangeMap);
            }
        }

        if (CollectionUtils.isEmpty(membersKeyMapList)) {
            this.getView().showTipNotification(ResManager.loadKDString("选中单元格没有完整的维度组合，请检查！", "AbstractReportPlugin_17", "epm-eb-spread", new Object[0]));
            return;
        }


        // On refusal, canDelAttachement shows its own message and this method then shows a second
        // tip.
        Boolean canDel = canDelAttachement(reportProcessId);
        if (!canDel) {
            this.getView().showTipNotification(ResManager.loadKDString("该报表实例已提交，不允许删除附件", "AbstractReportPlugin_22", "epm-eb-spread", new Object[0]));
            return;
        }


        String pointStr = this.getSpreadSelector().getStartPosition();
        if (StringUtils.isEmpty(pointStr)) {
            return;
        }

        String plugin = this.getPageCache().get("thisPluginNameKey");
        IFormPlugin formPlugin = this.getFormPlugin(plugin);
        // Nothing happens when no plugin can receive the confirm callback. The key and range lists
        // are cached for callback_delete_cell_attachement to read.
        if (formPlugin != null) {
            String confirmStr = ResManager.loadKDString("是否要删除单元的附件和描述，删除后数据将无法恢复，请确认", "AbstractReportPlugin_23", "epm-eb-spread", new Object[0]);
            this.getView().getPageCache().put("ContextMenuItems_Del_CellAttachement", SerializationUtils.toJsonString(membersKeyMapList));
            //rangemap
            this.getView().getPageCache().put("ContextMenuItems_Del_CellAttachement_Range", SerializationUtils.toJsonString(rangeList));
            this.getView().showConfirm(confirmStr, MessageBoxOptions.YesNo, new ConfirmCallBackListener(
                    "callback_delete_cell_attachement", formPlugin));
        }
    }

    /**
     * A given name is looked up through the plugin proxy. Without a name the first registered
     * plugin is used, and null is returned when there is none.
     */
    private IFormPlugin getFormPlugin(String pluginName) {
        IFormPlugin plugin = null;
        FormViewPluginProxy pluginProxy = this.getView().getService(FormViewPluginProxy.class);
        if (StringUtils.isNotEmpty(pluginName)) {
            plugin = pluginProxy.getPlugin(pluginName);
        } else if (pluginProxy != null && pluginProxy.getPlugIns().size() > 0) {
            plugin = pluginProxy.getPlugIns().get(0);
        }
        log.info("abstractreport_getFormPlugin:" + pluginName);
        return plugin;
    }

    /**
     * 删除单元格附件的实际动作
     *
     * @param memberskey
     * @param type
     * @return 删除数量
     */
    public int doDeleteAttchement(String memberskey, String type) {
        // Deletes every attachment of the type whose stored key contains the given key as a
        // substring, scoped by model for the cell type and by process id otherwise. Returns the
        // delete count, or 0.
        List<QFilter> filters = new ArrayList(8);
        if (AttachementTypeEnum.CELL.getValue().equals(type)) {
            filters.add(new QFilter("modelid", "=", this.getTemplateModel().getModelId()));
        } else {
            filters.add(new QFilter("reportprocess", "=", this.getProcessId()));
        }

        filters.add(new QFilter("type", "=", type));
        DynamicObjectCollection doc = QueryServiceHelper.query("eb_reportattachment",
                "id,memberskey", filters.toArray(new QFilter[filters.size()]));
        if (doc != null && doc.size() > 0) {
            Set<Object> pks = doc.stream().filter(e -> e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey)).map(d -> d.getLong("id")).collect(Collectors.toSet());
            if (pks != null && pks.size() > 0) {
                return DeleteServiceHelper.delete("eb_reportattachment",
                        new QFilter[]{new QFilter("id", "in", pks)});
            }
        }
        return 0;
    }

    /**
     * 批量删除附件
     *
     * @param memberskeyList 要删除的memberskey集合
     * @param type
     * @return 删除数量
     */
    public int batchDeleteAttchement(List<String> memberskeyList, String type) {
        // Unlike doDeleteAttchement, a stored key must equal one of the given keys exactly.
        List<QFilter> filters = new ArrayList(8);
        if (AttachementTypeEnum.CELL.getValue().equals(type)) {
            filters.add(new QFilter("modelid", "=", this.getTemplateModel().getModelId()));
        } else {
            filters.add(new QFilter("reportprocess", "=", this.getProcessId()));
        }

        filters.add(new QFilter("type", "=", type));
        DynamicObjectCollection doc = QueryServiceHelper.query("eb_reportattachment",
                "id,memberskey", filters.toArray(new QFilter[filters.size()]));
        if (doc != null && doc.size() > 0) {
            Set<Long> pks = doc.stream().filter(e -> e.getString("memberskey") != null && memberskeyList.contains(e.getString("memberskey"))).map(d -> d.getLong("id")).collect(Collectors.toSet());
            if (pks != null && pks.size() > 0) {
                return DeleteServiceHelper.delete("eb_reportattachment",
                        new QFilter[]{new QFilter("id", "in", pks)});
            }
        }
        return 0;
    }

    /**
     * 获取任务流程状态
     *
     * @param taskProId
     * @return
     */
    public DynamicObject getTaskProcessStatus(long taskProId) {
        // Returns the state and executor of the task process, or null when none matches.
        DynamicObject taskProDy = null;
        List<QFilter> filters = new ArrayList(1);
        filters.add(new QFilter("id", "=", taskProId));
        taskProDy = QueryServiceHelper.queryOne("eb_taskprocess", "state,executor",
                filters.toArray(new QFilter[filters.size()]));
        return taskProDy;
    }

    /**
     * 判断附件是否可编辑
     *
     * @param reportProcessId
     * @return
     */
    public int canEditAttachement(long reportProcessId) {
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());
        return canEditAttachement(reportProcessId, approveBillId);
    }

    /**
     * Returns 0 when no model is found for the process. Returns -3 when the status is underway and
     * approval adjustment is allowed. Returns -1 when the status is underway or completed, or the
     * page is the report query, without that allowance. Returns 1 in every other case. For
     * example, an underway process without adjust rights yields -1.
     */
    public int canEditAttachement(Long reportProcessId, Long approveBillId) {
        int status = 1;
        Long modelId = (Long) CommonServiceHelper.getValueFromDB("eb_reportprocess", "model", "id", new Object[]{reportProcessId});
        if (isEmpty(modelId)) {
            return 0;
        }

        String statusFlag = ApproveBillQuery.getInstance().getProcessStatusStr(reportProcessId, approveBillId);
        if (BgTaskStateEnum.UNDERWAY.getNumber().equals(statusFlag)
                || BgTaskStateEnum.COMPLETED.getNumber().equals(statusFlag)
                || isReportQuery() ) {
            //有审批调整权限时，可以编辑
            boolean approveEdit = (boolean) DispatchServiceHelper.invokeBizService(
                    "epm",
                    "eb",
                    "ApproveUtils",
                    "approveAdjust",
                    new Object[]{
                            modelId, reportProcessId, this.getView(), approveBillId
            });
            if( BgTaskStateEnum.UNDERWAY.getNumber().equals(statusFlag) && approveEdit ){
                status = -3;
            }else {
                status = -1;//已提交状态
            }
        }
        return status;
    }

    private boolean isReportQuery() {
        String entityId = getView().getEntityId();
        if ("eb_reportquery_new".equals(entityId)) {
            return true;
        }
        return false;
    }


    /**
     * The statuses -1, -2 and 0 each show a message and refuse; 1 and -3 allow deletion.
     */
    public Boolean canDelAttachement(long reportProcessId) {
        int canStatus = canEditAttachement(reportProcessId);
        if (canStatus == -1) {
            this.getView().showMessage(ResManager.loadKDString("该报表已提交，不允许删除！", "AbstractReportPlugin_24", "epm-eb-spread", new Object[0]));
            return false;
        } else if (canStatus == -2) {
            this.getView().showMessage(ResManager.loadKDString("当前用户为非分配人，不允许删除！", "AbstractReportPlugin_25", "epm-eb-spread", new Object[0]));
            return false;
        } else if (canStatus == 0) {
            this.getView().showMessage(ResManager.loadKDString("当前实例不存在！", "AbstractReportPlugin_26", "epm-eb-spread", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * 获取任务流程附件的缓存key
     *
     * @param reportProcessId
     * @return
     */
    public String getTaskProAttachementCacheKey(Long reportProcessId) {
        // Process 123 gives 123_TaskProAttachementCacheKey, and a null id gives the prefix null.
        return String.format("%s_TaskProAttachementCacheKey", reportProcessId);
    }

    /**
     * 获取页面缓存中附件的存在状态
     *
     * @param taskProId
     * @return 有附件/无附件
     */
    public String getAttachementStatus(Long taskProId) {
        // The key is never empty, so the cache is always read.
        String content = "";
        String cacheKey = getTaskProAttachementCacheKey(taskProId);
        if (!StringUtils.isEmpty(cacheKey)) {
            content = this.getPageCache().get(cacheKey);
        }
        return content;
    }

    /**
     * 设置状态栏附件的内容
     *
     * @param status
     */
    public void setStatusBarContent(String status, String cellMsg, String convertStatus) {

        // Report-type processes use the current report id.
        Long processId = ProcessTypeEnum.REPORT.getNumber().equals(this.getProcessType()) ?
                IDUtils.toLong(this.getPageCache().get(CURRENT_REPORT_ID)) : this.getProcessId();
        String attachementContent = this.getAttachementStatus(processId);
        setStatusBarContent(attachementContent, status, cellMsg, convertStatus);
    }

    public void setStatusBarContent(String attachementContent, String status, String cellMsg, String convertStatus) {
        getspreadContainer().setDisplayContent(attachementContent, status, cellMsg, convertStatus);
    }

    /**
     * 设置表格是否包含附件
     *
     * @param reportProcessId
     * @param membersKey
     */
    public void setTaskAttachementTag(long reportProcessId, String membersKey) {
        // Looks for template-type attachments of the process whose key contains membersKey. The
        // localized has-attachment or no-attachment label is cached for getAttachementStatus and
        // shown in the status bar.
        List<QFilter> filters = new ArrayList(8);
        filters.add(new QFilter("reportprocess", "=", reportProcessId));
        filters.add(new QFilter("type", "=", AttachementTypeEnum.TEMPLATE.getValue()));
        Boolean isShowAttachememt = false;
        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache("eb_reportattachment", "memberskey", filters.toArray(new QFilter[filters.size()]));
        if (doc != null && doc.size() > 0) {
            isShowAttachememt = doc.values().stream().anyMatch(e -> e.getString("memberskey") != null && e.getString("memberskey").contains(membersKey));
        }
        //存入缓存
        String attacheCacheKey = getTaskProAttachementCacheKey(reportProcessId);
        String content = "";
        if (isShowAttachememt) {
            content = ResManager.loadKDString("有附件", "AbstractReportPlugin_27", "epm-eb-spread", new Object[0]);
        } else {
            content = ResManager.loadKDString("无附件", "AbstractReportPlugin_28", "epm-eb-spread", new Object[0]);
        }
        this.getPageCache().put(attacheCacheKey, content);
        setStatusBarContent(content, "", "", "");
    }

    /**
     * Numbers the dimensions from 1 in the map's iteration order, so Entity, Account and Period
     * give 1, 2 and 3; getDimNumbers relies on this 1-based numbering.
     */
    public Map<String, Integer> getDimIndex() {
        Map<String, Set<String>> alldimensionWithMembers = getSpreadManager().getAlldimensionWithMembers();
        int[] index = new int[]{1};
        Map<String, Integer> dimindexs = new LinkedHashMap<>(16);
        alldimensionWithMembers.forEach((K, V) -> {
            dimindexs.put(K, index[0]);
            index[0] = index[0] + 1;
        });
        return dimindexs;
    }

    /**
     * 根据页面、行、列维度成员填充membersKey
     *
     * @param membersKey
     * @param dimindexs
     * @param row_dimnums
     * @param col_dimnums
     * @param row_dimMembers
     * @param col_dimMembers
     * @return 指标数据类型，成员不完整时返回null
     */
    public String getDimNumbers(MembersKey membersKey, Map<String, Integer> dimindexs, List<String> row_dimnums,
                                List<String> col_dimnums, List<CellDimMember> row_dimMembers, List<CellDimMember> col_dimMembers, MultiAreaManager multiAreaManager) {
        // Slot 0 stays empty, so three dimensions give an array of four slots.
        String[] dimensionmembers = new String[dimindexs.size() + 1];//维度序号从1开始，所以+1
        String metricdatedype = null;
        CellDimMember cellDimemmber = null;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getSpreadManager().getModelobj().getId());//默认提前创建context
        // Page members are written first, the area's own page members then overwrite them, and row
        // and column members follow. The metric data type comes from a Metric page member or a
        // metric cell member, and the last one seen wins. Every key must be present in dimindexs.
        for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : getSpreadManager().getPageViewDims().entrySet()) {
            if ("Metric".equals(pageViewDimMemberEntry.getKey())) {
                metricdatedype = modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(), pageViewDimMemberEntry.getValue().getNumber()).getDatatype();
            }
            dimensionmembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = pageViewDimMemberEntry.getValue().getNumber();
        }

        if (multiAreaManager != null && multiAreaManager.getAreaPageViewDims() != null) {
            for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : multiAreaManager.getAreaPageViewDims().entrySet()) {
                if ("Metric".equals(pageViewDimMemberEntry.getKey())) {
                    metricdatedype = modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(), pageViewDimMemberEntry.getValue().getNumber()).getDatatype();
                }
                dimensionmembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = pageViewDimMemberEntry.getValue().getNumber();
            }
        }
        Map<String, List<PropertyObj>> dimPropertys = multiAreaManager == null ? null : multiAreaManager.getDimPropertys();

        Map<String, Integer> rowDimPosMap = multiAreaManager == null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        int len = row_dimnums.size();
        for (int i = 0; i < len; i++) {
            String dimKey = row_dimnums.get(i);
            // With an area, the header position map gives a dimension's index in the member list;
            // without one, the loop index is used. A null member means the combination is
            // incomplete, and null is returned before the key is set.
            int realPos = rowDimPosMap == null ? i : rowDimPosMap.get(dimKey);
            cellDimemmber = row_dimMembers.get(realPos);
            if (cellDimemmber == null) {
                return null;
            }
            if (cellDimemmber instanceof MetricCellDimMember) {
                metricdatedype = String.valueOf(((MetricCellDimMember) cellDimemmber).getDatatype());
            }
            dimensionmembers[dimindexs.get(dimKey)] = cellDimemmber.getDimMemberNumber();
        }
        Map<String, Integer> colDimPosMap = multiAreaManager == null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());
        int len1 = col_dimnums.size();
        for (int i = 0; i < len1; i++) {
            String dimKey = col_dimnums.get(i);
            int realPos = colDimPosMap == null ? i : colDimPosMap.get(dimKey);
            cellDimemmber = col_dimMembers.get(realPos);
            if (cellDimemmber == null) {
                return null;
            }
            if (cellDimemmber instanceof MetricCellDimMember) {
                metricdatedype = String.valueOf(((MetricCellDimMember) cellDimemmber).getDatatype());
            }

            dimensionmembers[dimindexs.get(dimKey)] = cellDimemmber.getDimMemberNumber();
        }

        membersKey.setKeys(dimensionmembers);

        return metricdatedype;
    }

    /**
     * Page members sorted by dimension and serialized to JSON, the same key form that attachments
     * use.
     */
    public String getPageMembersKey() {
        String result = "";
        Map<String, String> pageDimMap = getPageMembers();
        pageDimMap = AttachmentHelper.sortDimNumByKey(pageDimMap);
        result = SerializationUtils.toJsonString(pageDimMap);
        return result;
    }

    /**
     * Keeps only the dimensions configured as page dimensions from the manager's page-view
     * members.
     */
    public Map<String, String> getPageMembers() {
        List<String> pageDims = getTemplateModel().getPagemembentry().stream().map(pageEntry -> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
        Map<String, String> pageDimMap = getSpreadManager().getPageViewDims().entrySet().stream()
                .filter(kvEntry -> pageDims.contains(kvEntry.getKey()))
                .collect(Collectors.toMap(key -> key.getKey(), value -> (value.getValue()).getNumber()));
        return pageDimMap;
    }

    /**
     * Builds the members that come before a page dimension on the panel: all viewpoint dimensions,
     * plus each page dimension whose F7 appears on eb_dimpanel before dimNumber, stopping once
     * dimNumber is reached. With panel order Entity, Period, Version and dimNumber Version, the
     * result holds the viewpoint members plus Entity and Period.
     */
    public Map<String, String> getPageMembersBeforeDim(String dimNumber) {
        List<String> viewDims = getTemplateModel().getViewpointmembentry().stream().map(pageEntry -> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
        List<String> tempPageDims = getTemplateModel().getPagemembentry().stream().map(pageEntry -> pageEntry.getDimension().getNumber()).collect(Collectors.toList());

        Map<String, String> dimMapping = getDimMapping();
        Control dimpanel = this.getView().getControl("eb_dimpanel");
        if (dimpanel instanceof Container) {
            List<Control> items = ((Container) dimpanel).getItems();
            String pageDim = null;
            for (Control item : items) {
                String key = item.getKey();
                pageDim = dimMapping.get(key);
                if (!StringUtils.isEmpty(pageDim)
                        && tempPageDims.contains(pageDim)) {
                    if (!dimNumber.equals(pageDim)) {
                        viewDims.add(pageDim);
                    } else {
                        break;
                    }
                }
            }
        }
        Map<String, String> pageDimMap = getSpreadManager().getPageViewDims().entrySet().stream()
                .filter(kvEntry -> viewDims.contains(kvEntry.getKey()))
                .collect(Collectors.toMap(key -> key.getKey(), value -> (value.getValue()).getNumber()));
        return pageDimMap;
    }

    /**
     * 根据区域获取成员编码
     *
     * @param pointStr
     * @return
     */
    public Map<String, String> getMemberMapByCell(String pointStr) {
        // Empty in this base, so the attachment and note actions show the incomplete-members tip
        // until a subclass maps the position.
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        return allDimMap;
    }

    /**
     * 根据附件主键，更新单元格备注
     *
     * @param memberskey
     * @param remark
     */
    public int refreCellTags(String memberskey, String remark, Boolean isShow) {
        int result = 0;
        return result;
    }

    /**
     * 刷新具体范围的单元格状态
     *
     * @param rangeList
     * @return
     */
    public int resetCellTags(List<Map<String, String>> rangeList) {
        int result = 0;
        return result;
    }

    /**
     * 维度是否关联
     *
     * @return
     */
    public Boolean isDimRelation() {
        Boolean result = false;
        return result;
    }


    /**
     * 获取单元格行维度成员map
     *
     * @return
     */
    public Map<String, String> getRowMemberMapByCell() {
        Map<String, String> dimMap = new LinkedHashMap<>(16);
        return dimMap;
    }

    /**
     * 获取单元格行上浮动维度成员map
     */
    public Map<String, String> getRowFloatMemberMapByCell() {
        Map<String, String> dimMap = new LinkedHashMap<>(16);
        return dimMap;
    }

    /**
     * 获取维度成员关联关系缓存
     *
     * @return
     */
    public Map<String, Map<RelationMember, Set<RelationMember>>> getDimMemRelationMap() {
        return ReportHelper.getDimMemRelationMap(this.getView(), this.getProcessId());
    }

    /**
     * 获取维度关联关系
     *
     * @return
     */
    public Map<String, List<String>> getDimRelationMap() {

        return ReportHelper.getDimRelationMap(this.getView(), this.getProcessId());
    }

    /**
     * 获取关联关系维度下的所有成员
     */
    public List<String> getDimRelationMems(String dim, Map<String, String> pageMemberMap) {
        IModelCacheHelper modelCache = this.getModelCacheHelper();
        Map<String, List<String>> relationMap = getDimRelationMap();
        return DimensionRelationUtils.getDimRelationMems(modelCache, dim, pageMemberMap, relationMap, getDimMemRelationMap());
    }

    /**
     * True when the dimension has relation settings and so needs its page choices filtered.
     */
    public Boolean checkPageDimNeedRelationFilter(String dim){
        Map<String, List<String>> relationMap = getDimRelationMap();
        return relationMap.containsKey(dim);
    }

    /**
     * 获取页面维度成员在关联关系下允许的页面维度成员
     */
    public List<String> getPageDimRelationMems(String dim){
        // Only the viewpoint members and the members chosen on the panel before this dimension
        // limit the allowed list.
        Map<String, String> pageMemberMap = this.getPageMembersBeforeDim(dim);
        return getDimRelationMems(dim, pageMemberMap);
    }

    /**
     * 按关联关系补充维度成员，关联成员唯一时才补充
     *
     * @param dimNum 当前维度
     * @param memNum 当前成员
     * @param dimMemberMap 维度成员集合
     * @return 需补充的维度成员
     */
    public Map<String, String> fillDimRelationMap(String dimNum, String memNum, Map<String, String> dimMemberMap) {
        IModelCacheHelper modelCache = this.getModelCacheHelper();
        Long datasetID = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetID);

        Map<String, String> result = new HashMap<>(16);
        // Without cached template info, nothing is filled.
        String bgTemplateInfoJson = this.getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(bgTemplateInfoJson)){
            // 没有模板信息时直接返回
            return result;
        }

        Map<String, List<String>> relationMap = getDimRelationMap();
        List<String> relationDims = relationMap.get(dimNum);
        if (CollectionUtils.isNotEmpty(relationDims)) {
            Map<String, Map<RelationMember, Set<RelationMember>>> memRelationMap = this.getDimMemRelationMap();
            Map<String, Set<String>> relationMemberSetMap = DimensionRelationUtils.getRelationMemberSetMap(this.getModelCacheHelper(),
                dimNum, memNum, relationMap.get(dimNum), memRelationMap);
            Map<String, String> filterDimMemberMap = dimMemberMap.entrySet().stream()
                .filter(kv -> relationDims.contains(kv.getKey()))
                .filter(kv -> !dimNum.equals(kv.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Each related dimension other than dimNum that is already in dimMemberMap is left
            // alone when its current member is allowed or no allowed set exists. Otherwise a
            // single allowed member is used. With several allowed members, only leaves in the
            // dataset's view are kept, and exactly one remaining leaf is used. Allowed {A, B} with
            // only B a leaf fills B; two leaves fill nothing.
            for (Map.Entry<String, String> entry:filterDimMemberMap.entrySet()) {
                String dim = entry.getKey();
                Set<String> relationMemberSet = relationMemberSetMap.get(dim);
                if(relationMemberSet == null || relationMemberSet.isEmpty() || relationMemberSet.contains(entry.getValue())){
                    continue;
                }
                List<String> memberList = new ArrayList<>(relationMemberSet);
                if(relationMemberSet.size() > 1){
                    // 有多个成员,只取叶子成员
                    memberList =  relationMemberSet.stream().filter(number -> {
                        Long viewId = viewsByDataSet.get(dim);
                        Member member = modelCache.getMember(entry.getKey(), viewId, number);
                        if(member != null && member.isLeaf()){
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
                }
                if(memberList.size() == 1){
                    result.put(dim, memberList.get(0));
                }
            }
        }
        return result;
    }

    /**
     * 根据 维度 及 (当前)成员 集合 获取所有子成员
     *
     * @param dimension 维度
     * @param members 成员集合
     * @return 所有子成员
     */
    public List<String> getAllChildMemeber(String dimension, List<String> members) {
        // Null or empty input is returned as given.
        if (members == null || members.size() == 0) {
            return members;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getTemplateModel().getModelId());

        // 去重
        Set<String> resultSet = new HashSet<>(members.size());
        // The HashSet removes duplicates between overlapping subtrees but does not keep their
        // order.
        for (String relationMem : members) {
            Member curMem = modelCacheHelper.getMember(dimension, relationMem);
            List<Member> childMems = modelCacheHelper.getAllChildrenSort(curMem, true);
            List<String> curSet = childMems.stream().map(temMem -> temMem.getNumber()).collect(Collectors.toList());
            resultSet.addAll(curSet);
        }
        return resultSet.stream().collect(Collectors.toList());
    }

    /**
     * 获取模型缓存对象
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * The helper is cached for the plugin's lifetime after first use; getModelCacheHelper(false)
     * returns null until then instead of creating it.
     */
    public IModelCacheHelper getModelCacheHelper(){
        return this.getModelCacheHelper(true);
    }

    public IModelCacheHelper getModelCacheHelper(boolean isCreate){
        if(modelCacheHelper != null){
            return modelCacheHelper;
        }
        if(isCreate){
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getTemplateModel().getModelId());
        }

        return modelCacheHelper;
    }

    /**
     * 根据单元格行列获取维度成员map
     *
     * @param row
     * @param col
     * @return
     */
    public Map<String, String> getMemberMapByCell(int row, int col) {
        // Empty in this base, so cacheUpdateMembersKey, deleteAttchement and the lock tip do
        // nothing until a subclass maps a row and column to members.
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        return allDimMap;
    }

    /**
     * 缓存更新单元格的维度成员组合及新旧值
     *
     * @param row
     * @param col
     * @param oldValue
     * @param newValue
     */
    public void cacheUpdateMembersKey(int row, int col, Object oldValue, Object newValue) {
        // Each cell's sorted member JSON maps to the old and new value of its latest edit, kept in
        // the membersKeyCache page entry. A later edit of the same cell replaces the pair, so 10
        // to 20 followed by 20 to 30 stores old 20 and new 30. Cells without a member map are not
        // recorded.
        Map<String, String> memMap = this.getMemberMapByCell(row, col);
        if (memMap==null||memMap.size() == 0) {
            return;
        }
        memMap = AttachmentHelper.sortDimNumByKey(memMap);
        String memberskey = SerializationUtils.toJsonString(memMap);
        String cacheMembersKey = this.getPageCache().get("membersKeyCache");
        Map<String, Map<String, Object>> membersKeyMap = null;
        Map<String, Object> valueMap = new HashMap<>(2);
        valueMap.put("oldValue", oldValue);
        valueMap.put("newValue", newValue);
        if (StringUtils.isNotEmpty(cacheMembersKey)) {
            membersKeyMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cacheMembersKey, Map.class);
            membersKeyMap.put(memberskey, valueMap);
        } else {
            membersKeyMap = new HashMap(16);
            membersKeyMap.put(memberskey, valueMap);
        }
        this.getPageCache().put("membersKeyCache", SerializationUtils.toJsonString(membersKeyMap));
    }

    protected String getSheetName() {
        return "Sheet1";
    }


    /**
     * Nothing is set without base info, and without a manager only the spread type is set. The
     * task process id falls back to current_processid from the cache, then to 0.
     */
    protected void setCacheVar(ITemplateModel templateModel, String spreadType) {
        if (templateModel.getTemplateBaseInfo() == null) {
            return;
        }
        templateModel.getTemplateBaseInfo().setSpreadType(spreadType);
        if (this.getSpreadManager() != null) {
            Long taskProcessId = this.getTaskProcessId();
            if (taskProcessId == null) {
                String idStr = this.getPageCache().get("current_processid");
                taskProcessId = idStr == null ? 0l : Long.parseLong(idStr);
            }
            this.getSpreadManager().setProcessId(taskProcessId);
            this.getSpreadManager().setReportProcessId(this.getProcessId());
            this.getSpreadManager().setProcessType(this.getProcessType());
            //设置全局变量缓存
            this.getSpreadManager().setVarFlagStr(getPageCache().get("varbaseforeb"));
            //设置预览标识
            this.getSpreadManager().setIsPreview(getIsPreview());
        }

        log.info("setCacheVar taskid: " + this.getPageCache().get("current_processid"));
    }

    /**
     * A payload such as collapsed with node flags is stored per process. Without a collapsed entry
     * the saved state is removed, so the next invokeSpreadJson uses the manager's defaults.
     */
    public void getOutlineColumnNodeCallBack(Object dataInfo) {
        //缓存折叠的节点，格式如 {"collapsed":{"36":true,"47":true}}
        if (dataInfo instanceof Map) {
            Object collapsed = ((Map) dataInfo).get("collapsed");
            if (collapsed != null) {
                this.getPageCache().put((processId + CACHEKEY_INDENT), SerializationUtils.toJsonString(collapsed));
            } else {
                this.getPageCache().remove((processId + CACHEKEY_INDENT));
            }
        }

    }

    /**
     * A null value always passes. Otherwise its text form must be one of the metric's enum names,
     * and a metric with no enum entries fails.
     */
    protected boolean checkEnumValueIsValid(String metricMember, Object enumValue) {
        if (enumValue == null) {
            return true;
        }
        Map<String, Set<String>> map = getValidEnumValuesMap();
        Set<String> valueSet = map.get(metricMember);
        return valueSet != null && valueSet.contains(String.valueOf(enumValue));
    }

    private Map<String, Set<String>> validEnumValuesMap = null;

    /**
     * 获取指标对应的枚举值
     *
     * @return
     */
    protected Map<String, Set<String>> getValidEnumValuesMap() {
        // Loaded once per plugin instance from all enum-type metrics of the model, one row per
        // enum entry, grouped by metric number; later model changes are not picked up.
        if (validEnumValuesMap == null) {
            validEnumValuesMap = new HashMap<>(16);

            QFilter q1 = new QFilter("model", "=", getSpreadManager().getModelobj().getId());
            QFilter q2 = new QFilter("datatype", "=", MetricDataTypeEnum.ENUM.getIndex());
            DynamicObjectCollection docs = QueryServiceHelper.query("epm_metricmembertree", "number,enumentryentity.enumname", new QFilter[]{q1, q2});
            if (docs != null) {
                String memNumber = null;
                String enumName = null;
                for (DynamicObject dynamicObject : docs) {
                    memNumber = dynamicObject.getString("number");
                    enumName = dynamicObject.getString("enumentryentity.enumname");
                    Set<String> enumNames = validEnumValuesMap.get(memNumber);
                    if (enumNames == null) {
                        enumNames = new HashSet<>(16);
                        validEnumValuesMap.put(memNumber, enumNames);
                    }
                    enumNames.add(enumName);
                }
            }
        }
        return validEnumValuesMap;
    }

    private Boolean isApproveBill = null;

    /**
     * Read from the page cache on the first call and then kept for this instance.
     */
    protected boolean isApproveBill() {
        if (isApproveBill == null) {
            this.isApproveBill = kd.bos.dataentity.utils.StringUtils.isNotEmpty(this.getPageCache().get("isApproveBill"));
        }
        return isApproveBill;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    protected Map<String, String> getDimenDataLocalCache(Long id, int rowCnt, int colCnt) {
        return null;
    }

    protected void addLockKey(String lockKey) {
        this.dLockList.add(lockKey);
    }

    /**
     * 设置弹窗提示框
     * @param msg
     */
    public void tip(String msg){
        this.getView().showTipNotification(msg);
    }

    /**
     * 打开调整录入界面
     * @param parameter 表单
     * @param isRecord 是否查看调整记录
     */
    protected void visitNewPage(FormShowParameter parameter, boolean isRecord, IFormPlugin formPlugin) {
        // Record mode opens the page view-only, otherwise it opens as new. The page id is the form
        // id, an underscore and this page's id, so there is one adjust page per report page.
        // Closing it calls refreshCell on the given plugin.
        IFormView formView = getView();
        parameter.setCustomParam("isRecord", isRecord);
        if (isRecord) {
            parameter.setStatus(OperationStatus.VIEW);
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        parameter.setCustomParam("isFormBegin", AbstractReportPlugin.ADJUST_FORM_ID);
        parameter.setCustomParam("formid", AbstractReportPlugin.ADJUST_FORM_ID);
        parameter.setFormId(AbstractReportPlugin.ADJUST_FORM_ID);
        parameter.setPageId(kd.bos.dataentity.utils.StringUtils.join(new String[]{parameter.getFormId(), "_", formView.getPageId()}));
        parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setParentPageId(getView().getPageId());
        //关闭后以refreshCell回调
        parameter.setCloseCallBack(new CloseCallBack(formPlugin, "refreshCell"));
        formView.showForm(parameter);
    }


    /**
     * Opens the data details form floating, with the same page-id scheme; the model id is stored
     * in the page cache first.
     */
    protected void visitDataDetailsPage(FormShowParameter parameter) {
        IFormView formView = getView();
        parameter.setCustomParam("isFormBegin", AbstractReportPlugin.DATA_DETAILS_ID);
        parameter.setCustomParam("formid", AbstractReportPlugin.DATA_DETAILS_ID);
        parameter.setFormId(AbstractReportPlugin.DATA_DETAILS_ID);
        parameter.setPageId(kd.bos.dataentity.utils.StringUtils.join(new String[]{parameter.getFormId(), "_", formView.getPageId()}));
        parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setParentPageId(getView().getPageId());
        getPageCache().put("model", this.getTemplateModel().getModelId().toString());
        formView.showForm(parameter);
    }

    protected void addDims(List<String> rowAndColDims, List<String> dims) {
        if (rowAndColDims == null || dims == null || dims.size() == 0) {
            return;
        }
        rowAndColDims.addAll(dims);
    }

    /**
     * Looks for ChangeType among the column dimensions, else among the row dimensions, and returns
     * false when a member list holds DataIntegration at that position. Null inputs, or no
     * ChangeType, return true.
     */
    protected boolean checkRowAndCol(List<String> colpartitionDims, List<List<CellDimMember>> colpartitionDimMems,
                                     List<String> rowpartitionDims, List<List<CellDimMember>> rowpartitionDimMems) {
        if (colpartitionDims == null || rowpartitionDims == null || colpartitionDimMems == null || rowpartitionDimMems == null) {
            return true;
        }
        int indexOf = colpartitionDims.indexOf(SysDimensionEnum.ChangeType.getNumber());
        Boolean isHide;
        if (indexOf > -1) {
            isHide = checkCellDimMember(indexOf, colpartitionDimMems);
        } else {
            indexOf = rowpartitionDims.indexOf(SysDimensionEnum.ChangeType.getNumber());
            isHide = checkCellDimMember(indexOf, rowpartitionDimMems);
        }
        return isHide;
    }

    /**
     * The scan stops and returns true at the first list that is null or too short, so later lists
     * are not checked. The lists [[X, DataIntegration]] with index 1 give false.
     */
    private Boolean checkCellDimMember(int indexOf, List<List<CellDimMember>> partitionDimMems) {
        if (indexOf <= -1) {
            return true;
        }
        for (List<CellDimMember> rowpartitionDimMem : partitionDimMems) {
            if (rowpartitionDimMem != null && indexOf < rowpartitionDimMem.size()) {
                CellDimMember cellDimMember = rowpartitionDimMem.get(indexOf);
                if (cellDimMember != null && DATA_INTEGRATION_KEY.equalsIgnoreCase(cellDimMember.getDimMemberNumber())) {
                    return false;
                }
            } else {
                return true;
            }

        }
        return true;
    }

    /**
     * Models of the BGMD or BGM report types return false and change nothing. Any other type hides
     * the data-details item and the update control and returns true. A null model also returns
     * true but hides nothing.
     */
    protected Boolean hideOrShowMenuForNotBgm(Model model) {
        if (model == null) {
            return true;
        }
        String reportType = model.getReportType();
        ApplicationTypeEnum anEnum = ApplicationTypeEnum.getEnumByIndex(reportType);
        switch (anEnum) {
            case BGMD:
            case BGM:
                return false;
            default:
                hideOrShowDataDetails(true);
                return true;
        }
    }

    protected void hideOrShowDataDetails(Boolean isHide) {
        // Null counts as hide.
        if (isHide == null || isHide) {
            spreadContainer.hideContextMenuItemsByKey(Collections.singletonList(DATA_DETAILS_ITEM_KEY), null);
            getView().setVisible(false, DATA_UPDATE_KEY);
        } else {
            spreadContainer.hideContextMenuItemsByKey(null, Collections.singletonList(DATA_DETAILS_ITEM_KEY));
            getView().setVisible(true, DATA_UPDATE_KEY);
        }
    }

    protected void visitDataUpdatePage(FormShowParameter parameter) {
        IFormView formView = getView();
        parameter.setCustomParam("isFormBegin", AbstractReportPlugin.DATA_UPDATE_FORM_ID);
        parameter.setCustomParam("formid", AbstractReportPlugin.DATA_UPDATE_FORM_ID);
        parameter.setFormId(AbstractReportPlugin.DATA_UPDATE_FORM_ID);
        parameter.setPageId(kd.bos.dataentity.utils.StringUtils.join(new String[]{parameter.getFormId(), "_", formView.getPageId()}));
        parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setParentPageId(getView().getPageId());
        getPageCache().put("model", this.getTemplateModel().getModelId().toString());
        formView.showForm(parameter);
    }

    /**
     * Adds the member number found at targetDim's position in each member list to entitys,
     * skipping short lists and null members. Returns that position, or -1 when an input is null or
     * the dimension is absent.
     */
    protected int collectRowOrColDims(Set<String> entitys, List<String> dims, List<List<CellDimMember>> members, String targetDim) {
        if (dims == null || members == null) {
            return -1;
        }
        int indexOf = dims.indexOf(targetDim);
        if (indexOf <= -1) {
            return indexOf;
        }
        for (List<CellDimMember> memberList : members) {
            if (memberList == null || memberList.size() <= indexOf) {
                continue;
            }
            CellDimMember dimMember = memberList.get(indexOf);
            if (dimMember == null) {
                continue;
            }
            entitys.add(dimMember.getDimMemberNumber());
        }
        return indexOf;
    }

    /**
     * 获取指定树成员结构下所有叶子成员，以期间键存入map
     *
     * @param periods 期间键与成员id
     * @param members 树成员结构根节点
     */
    protected void loadAllLeafMember(Map<Double, Long> periods, List<Member> members) {
        // Walks breadth-first from the given roots. Each leaf whose period key has a nonzero
        // integer part is stored, and a later leaf with the same key replaces the earlier id.
        Queue<Member> queue = new LinkedList<>();
        queue.addAll(members);
        while (!queue.isEmpty()) {
            Member poll = queue.poll();
            if (poll == null) {
                continue;
            }
            if (poll.isLeaf()) {
                double periodKey = getPeriodKey(poll.getNumber());
                if ((int)periodKey == 0){
                    continue;
                }
                periods.put(periodKey, poll.getId());
                continue;
            }
            queue.addAll(poll.getChildren());
        }
    }

    /**
     * FY2023.M06 gives 2023.06. A blank number, or one without exactly one dot, gives 0;
     * loadAllLeafMember skips that and any key whose integer part is 0.
     */
    private double getPeriodKey(String memberNumber) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(memberNumber)) {
            return 0;
        }
        int yearIndex = 0,monthIndex = 1;
        String yearPre = "FY",monthPre ="M";
        //成员编码格式如FY22.M01，转换为22.01
        String[] split = memberNumber.split("\\.");
        if (split != null && split.length == 2) {
            String year = split[yearIndex].substring(yearPre.length());
            String month = split[monthIndex].substring(monthPre.length());
            return Double.parseDouble(String.join(".",year,month));
        }
        return 0;
    }

    public IFormPlugin getParentPlugin() {
        return parentPlugin;
    }

    public void setParentPlugin(IFormPlugin parentPlugin) {
        this.parentPlugin = parentPlugin;
    }

    /**
     * Callback name registered by setVirtualMode; empty in this base.
     */
    public void virtualModelCallBack(Object dataInfo) {}

    /**
     * 设置报表保存数据的审计上下文
     */
    protected void putInSaveDataContext(){
        // Tags saves made under this context with the Report audit event.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Report));
    }


    /**
     * 根据校验结果更新不通过单元格的颜色
     * @param examineCheckReportV1List
     * @param examineNoPassSignColor
     */
    public void updateCellColorByExamineCheckResult(List<ExamineCheckReportV1> examineCheckReportV1List, Map<String/*result number*/,String/*color Hex */> examineNoPassSignColor) {
        // Nothing runs without reports or colors, and reports marked as no-check or pass are
        // skipped.
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty() || examineNoPassSignColor.size() == 0) {
            return;
        }

        //获取需要更新的区域，以校验方案为单位
        for (ExamineCheckReportV1 examineCheckReportV1 : examineCheckReportV1List) {
            if (examineCheckReportV1.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoExamine
                    || examineCheckReportV1.getExamineCheckResultEnum() == ExamineCheckResultEnum.Pass) {
                //无需校验  或者 校验成功则跳过
                continue;
            }

            //获取校验失败的member
            List<ExamineCheckMemGroup> noPassMemberGroups = ExamineReportUtils.getNoPassMemberGroupV1(examineCheckReportV1);
            // Collects the areas of each failing group, colored with the color for the group's
            // check number; groups without dimensions or member keys are skipped. Because the map
            // is keyed by the area list, equal area lists collapse to the last color.
            // ExamineCheckResult is removed from the page cache after all reports have been
            // processed.
            Map<List<CellArea>, String/*color*/> examineToNeedUpdateCellArea = new HashMap<>(noPassMemberGroups.size());
            for (ExamineCheckMemGroup noPassMemberGroup : noPassMemberGroups) {
                if (noPassMemberGroup.getDimNums() == null || noPassMemberGroup.getDimNums().length == 0
                        || noPassMemberGroup.getMemberKeys().size() == 0) {
                    continue;
                }
                List<CellArea> needUpdateCellArea = getNeedUpdateCellArea(noPassMemberGroup);
                examineToNeedUpdateCellArea.put(needUpdateCellArea, examineNoPassSignColor.get(noPassMemberGroup.getExamineNumber()));
            }
            updateCellColorByPosition(examineToNeedUpdateCellArea);
        }

        //颜色更新完成后，移除缓存中的检查结果
        this.getPageCache().remove("ExamineCheckResult");
    }

    /**
     * 根据区域更改颜色
     * @param examineToNeedUpdateCellArea
     */
    protected void updateCellColorByPosition(Map<List<CellArea>, String/*color*/> examineToNeedUpdateCellArea){
        //执行颜色更新
        if(examineToNeedUpdateCellArea.size() == 0){
            return;
        }
        // Empty area lists and missing colors are dropped, and all remaining areas go to the
        // client in one setCellStyle call.
        List<AreasStyle> areasStyles = new ArrayList<>(examineToNeedUpdateCellArea.size());
        //拼接areaCells
        for (Map.Entry<List<CellArea>, String/*color*/> entry : examineToNeedUpdateCellArea.entrySet()) {
            List<CellArea> cellAreas = entry.getKey();
            String color = entry.getValue();
            if (cellAreas.isEmpty() || StringUtils.isEmpty(color)) {
                continue;
            }
            areasStyles.add(new AreasStyle(cellAreas,new CellStyleInfo().ofBkc(color)));
        }
        if(!areasStyles.isEmpty()){
            //一个接口更新
            getspreadContainer().setCellStyle(areasStyles);
        }

    }


    /**
     * 不同类型表，模板范围不相同，需要子类自己实现
     * @param noPassMemberGroup
     * @return
     */
    protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup){
        // Empty in this base, so no cells are colored until a subclass maps groups to areas.
        return new ArrayList<>();
    }


    /**
     * 判断行列成员是否匹配不通过的成员组合
     * @param rowPartitionDimMem 当前行维度成员
     * @param colPartitionDimMem 当前列维度成员
     * @param noPassRowColDimGroup 不通过的行列组合
     * @return true:不匹配  false：匹配
     */
    protected boolean checkExamineMatchCell(Map<String, CellDimMember> rowPartitionDimMem, Map<String, CellDimMember> colPartitionDimMem, Set<Map<String, String>> noPassRowColDimGroup){
        // Column members are merged into the row map, which changes the caller's map. A group
        // matches only when each of its dimensions has the same member number in the merged map,
        // and a match returns false. Row {Entity: E1} with column {Account: A1} matches the group
        // {Entity: E1, Account: A1}, giving false. An empty group matches any cell.
        if(rowPartitionDimMem == null || rowPartitionDimMem.size() == 0
                || colPartitionDimMem == null || colPartitionDimMem.size() == 0){
            return true;
        }
        rowPartitionDimMem.putAll(colPartitionDimMem);

        for (Map<String, String> noPassRowColMap : noPassRowColDimGroup) {
            boolean isMatch = true;
            for (Map.Entry<String, String> entry : noPassRowColMap.entrySet()) {
                //组合中的维度成员全部相同时才算匹配
                isMatch = isMatch && rowPartitionDimMem.get(entry.getKey()) != null && entry.getValue().equals(rowPartitionDimMem.get(entry.getKey()).getDimMemberNumber());
                if(!isMatch){
                    break;
                }
            }
            if(isMatch){
                //匹配到不通过的组合
                return false;
            }
        }
        return true;
    }

    /**
     * 日志登记当前行、列
     * @param noPassMemberGroup
     * @param matchRows
     * @param matchCols
     * @param matchRowDimGroupMap
     * @param matchColDimGroupMap
     */
    public void addExamineCheckMatchLog(ExamineCheckMemGroup noPassMemberGroup, List<Integer> matchRows, List<Integer> matchCols, Set<String> matchRowDimGroupMap, Set<String> matchColDimGroupMap){
        // Logs the matched rows, columns and group keys as comma-joined lists, then the failing
        // group as JSON.
        String info = "getNeedUpdateCellArea match info:matchRows:" + kd.bos.dataentity.utils.StringUtils.join(matchRows.toArray(), ",")
                + ";matchCols:" + kd.bos.dataentity.utils.StringUtils.join(matchCols.toArray(), ",")
                +";matchRowDimGroupMap:" + kd.bos.dataentity.utils.StringUtils.join(matchRowDimGroupMap.toArray(), ",")
                + ";matchColDimGroupMap:" + kd.bos.dataentity.utils.StringUtils.join(matchColDimGroupMap.toArray(), ",")
                + ";";
        log.info(info);

        log.info("noPassMemberGroup:" + SerializationUtils.toJsonString(noPassMemberGroup));
    }

    /**
     * 根据报表流程id获取审批单id
     * @param reportProcessId
     * @return
     */
    public Long getApproveBillIdByReportProcessId(Long reportProcessId) {
        // Returns 0 when the process or its approval bill is missing.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("eb_reportprocess","approvebill", new QFilter[]{new QFilter("id", "=", reportProcessId)});
        if(dy!=null){
            DynamicObject approvebill = dy.getDynamicObject("approvebill");
            if(approvebill!=null){
                return approvebill.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 保存调整
     *
     * @param memberMap
     * @param dimViewMap
     * @param value
     * @param datatype
     * @param approveBillId
     */
    public void saveAdjust(Map<String, String> memberMap,
                           Map<String, String> dimViewMap,
                           Object value,
                           String datatype,
                           Long approveBillId) {
        // A null approval bill id is looked up from the report process. For currency and
        // non-monetary metrics, a null value becomes 0 and is multiplied by the report's data
        // unit, or by the metric's own unit when its setting has false first and a unit second;
        // with a unit of 1000, 2.5 is saved as 2500. Other data types are sent unchanged.
        try {
            IEbSpreadManager spreadManager = this.getSpreadManager();
            Long modelId = spreadManager.getModelobj().getId();
            Long datasetId = spreadManager.getDatasetid();
            Long reportProcessId = spreadManager.getReportProcessId();
            if(IDUtils.isNull(approveBillId)) {
                approveBillId = getApproveBillIdByReportProcessId(reportProcessId);
            }

            ITemplateModel templateModel = this.getTemplateModel();
            Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(templateModel);
            BigDecimal unit = OlapQuerySync.getDataUnit(getDataUnit());

            if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
                if(value == null){
                    value = BigDecimal.ZERO;
                }
                Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(memberMap.get(SysDimensionEnum.Metric.getNumber()));
                if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
                    unit = unitSetting.p2;
                }
                if (unit != null) {
                    if(!(value instanceof BigDecimal)){
                        value = new BigDecimal(value.toString());
                    }
                    value = ((BigDecimal) value).multiply(unit);
                }
            }

            // The decompose service saves the adjustment, then the report toolbar's refresh item
            // reloads the data. Any error is logged with its stack trace and rethrown as a
            // business exception.
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "DataDecomposeService", "saveAdjust", new Object[]{modelId, datasetId, memberMap, dimViewMap, value, datatype,
                    reportProcessId, approveBillId});
            //刷新此次数据
            Toolbar control = this.getView().getControl("toolbaraprpt");
            control.itemClick("refresh", null);
        } catch (Exception e) {
            log.error("saveAdjust error:" + CommonServiceHelper.getStackTraceStr(e));
            throw new KDBizException(e.getMessage());
        }
    }
}
