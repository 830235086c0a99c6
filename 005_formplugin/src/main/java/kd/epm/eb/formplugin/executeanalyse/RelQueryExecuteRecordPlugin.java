/*
 * Fills a main grid with one row per dimension-member combination read from OLAP cells, for the
 * model and dataset given as custom parameters, and fills a tree grid with the budget control
 * records behind the selected rows, read from the business model's t_eb_cr table. Setup must run
 * updateCusDimShowInfo, cacheF7ControlDimNumber, initFilterPanelF7Data and a first search in that
 * order, because each step reads page-cache maps that the step before wrote. A search runs
 * getReportFilterApDimParams, getMainRowDataEntities and getOlapData. A row click runs
 * getBizRowDataEntities, and export reuses both paths to build a workbook. Bill lookups, the
 * load-more flag and the display mode also live in the page cache.
 */
package kd.epm.eb.formplugin.executeanalyse;

import com.google.common.collect.Sets;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.control.BillPreOpenCheckUtil;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.AbstractBgControlRecord;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.multiSelOne.MultiSelOneFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Desc:联查执行记录列表
 */
public class RelQueryExecuteRecordPlugin extends ReportFormPlugin implements RowClickEventListener, BeforeF7SelectListener, TreeNodeQueryListener {

    /**
     * Key of the main grid. It holds one row per member combination from the OLAP query, and each
     * row keeps its dimension-to-member-number map as JSON in dimkeyvaluemap. Row clicks, export
     * and display switching read that map back.
     */
    private static final String MIAN_ENTRYENTITY = "entryentity1";
    /**
     * Key of the tree grid that lists control records. Summary rows carry their detail rows,
     * serialized in detail_info, and those rows are inserted only when the node is expanded
     * through queryTreeNodeChildren.
     */
    private static final String BIZ_ENTRYENTITY = "entryentity2";
    /**
     * Toolbar item keys that itemClick dispatches on. The three display keys are also stored under
     * MEM_DISTYPE and compared in getValueByDisplayType.
     */
    private static final String BTN_EXPORT = "btn_export";
    private static final String BTN_EXPORT_ALL = "btn_exportall";
    private static final String BTN_SHOWNUMBER = "btn_shownumber";
    private static final String BTN_SHOWNUMNAME = "btn_shownumname";
    private static final String BTN_REFRESH = "refresh";
    private static final String BTN_SHOWNAME = "btn_showname";
    private static final String BTN_LOADMORE = "btn_loadmore";
    /**
     * Used both as a page-cache key and as the name of the custom parameter from which
     * getDimKeyValueMap reads the preset member ids.
     */
    private static final String CACHE_DIMKEYVALUEMAP = "dimKeyValueMap";
    /**
     * Filter-panel controls for custom dimensions are named custom0, custom1 and so on, and the
     * matching grid columns e_custom0, e_custom1. The index is the dimension's position in
     * getCustomDimensions, and setCustomDimVisible handles ten such slots.
     */
    private static final String PRE_F7_CUSTOM = "custom";
    private static final String PRE_ENTRY_CUSTOM = "e_custom";
    /**
     * Removed from the page cache by removeRelPageCache before each new search loads rows.
     */
    private static final String CACHE_ALL_ROWCONTROLRECORDS = "allRowControlRecords";
    private static final String CACHE_RELBILL_CONTROLRECORDS = "cacheRelBillControlRecords";
    /**
     * Page-cache key for the map from custom dimension number to filter control key, written by
     * updateCusDimShowInfo and read by almost every step that needs a control key.
     */
    private static final String CACHE_CUSTOM_DIMKEYMAP = "customDimKeyMap";
    /**
     * Page-cache key for the bill lookup map written by cacheBillInfo. The map is keyed both by
     * bill number and by bill id.
     */
    private static final String CACHE_BILL_INFO = "cache_bill_info";

    /**
     * On a normal search, combinations beyond this count are skipped and the load-more flag is
     * set. Loading more lifts this cap, but MAX_EXPORT_CONTROL_RECORD_ROW still limits the rows.
     */
    private static final int MAX_ROW_COUNT = 10000;                         //支持的最大行数
    private static final int MAX_QUERY_CONTROL_RECORD_ROW = 10000;         //查询明细的时候判断默认最大的行数
    /**
     * Besides capping exported control records, getMainRowDataEntities uses this value as the hard
     * cap on main grid rows, even when loading more.
     */
    private static final int MAX_EXPORT_CONTROL_RECORD_ROW = 100000;         //导出的时候最大的行数
    /**
     * handleData stops outline grouping of record rows when the number of distinct member keys
     * that have records exceeds this value.
     */
    private static final int MAX_EXPORT_GROUP_COUNT = 5000;                 //导出的时候超过则不进行分组了
    /**
     * Stored as "1" or "0". isNeedLoadMore reads any other value, including a missing one, as
     * false.
     */
    private static final String NEED_LOAD_MORE_DATA = "needLoadMoreData";   //是否需要加载更多数据
    /**
     * Holds the key of the last display button chosen. initMainEntryData reads it so that a new
     * search keeps the display mode, and a missing value shows member names.
     */
    private static final String MEM_DISTYPE = "memDisType";

    // 导出时候的排序规则
    private static final List<String> sortWayList = Arrays.asList(
            "entity", "account", "budgetperiod", "custom0", "custom1", "custom2",
            "custom3", "custom4", "custom5", "custom6", "custom7", "custom8", "custom9",
            "version", "datatype", "audittrail", "changetype","currency", "metric", "internalcompany");
    // 不需要递归的维度
    private static final Set<String> notNeedFindLeafDim= Sets.newHashSet("Version", "AuditTrail", "ChangeType", "Currency", "Metric");
    // 忽略的维度
    private static final Set<String> ignoreDim= Sets.newHashSet("Version", "DataType", "AuditTrail", "ChangeType");
    // 单选维度
    private static final Set<String> singleSelDim= Sets.newHashSet("Version","DataType", "AuditTrail", "ChangeType");

    private static final Log log = LogFactory.getLog(RelQueryExecuteRecordPlugin.class);


    /**
     * Registers this plugin as the cell click listener of the control record tree grid.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeEntryGrid controlRecordTree = (TreeEntryGrid) this.getControl(BIZ_ENTRYENTITY);
        controlRecordTree.addCellClickListener(this);
    }

    /**
     * Runs the base pre-open handling first, then the view permission check, which may cancel the
     * opening.
     */
    @Override
    public void ebPreOpen(PreOpenFormEventArgs e) {
        super.ebPreOpen(e);
        checkViewPerm(e);
    }

    /**
     * 校验是否有该页面查看权限
     *
     * @param e
     */
    private void checkViewPerm(PreOpenFormEventArgs e) {
        // The model id comes from the form's custom parameter model, the same source that
        // getModelId reads once the page is open.
        Long userId = this.getUserId();
        Long modelId = IDUtils.toLong(e.getFormShowParameter().getCustomParam("model"));
        // checkItemPermission is called for the app and form of the opening parameter. A result of
        // 0 leads to the denial branch below; any other result lets the page open.
        int permResult = this.checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(e.getFormShowParameter().getAppId()).getId(), e.getFormShowParameter().getFormId(), "47150e89000000ac");
        if (permResult == 0) {
            //有模型根成员权限的用户直接放行
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                return;
            } else {
                // Without root member permission on the model, the opening is cancelled and the
                // localized message is shown to the user.
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("您没有联查执行记录的查看权限！", "RelQueryExecuteRecordPlugin_0", "epm-eb-formplugin"));
            }
        }
    }


    /**
     * The steps must run in this order. updateCusDimShowInfo caches the custom dimension map that
     * cacheF7ControlDimNumber reads. initFilterPanelF7Data needs both maps to find the control
     * keys. initEntryData then searches with the values just filled into the filter panel.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 刷新F7参数
        this.updateCusDimShowInfo();
        // 获取过滤条件插件控件的自定义F7的映射
        this.cacheF7ControlDimNumber();
        //初始化列表F7信息
        initFilterPanelF7Data();
        //初始化行数据
        initEntryData();
        //设置默认不选策略
        canelDefaultScheme();
        //如果是新EB已经加载的模型,则隐藏数据集控件
        if(NewEbAppUtil.isNewEbApp(this.getView())){
            // For new-app models the dataset control is hidden. The dataset id still comes from
            // the custom parameter through getDataSetId.
            this.getView().setVisible(false,new String[]{"dataset"});
        }
    }

    /**
     * Finds the filter scheme flagged as default, taking the last one when several are flagged,
     * and passes its id to FilterModel.updateScheme with false. When no scheme is flagged default,
     * nothing is updated.
     */
    private void canelDefaultScheme() {
        List<FilterScheme>  curFormAllScheme = getCurFormAllScheme();
        String schemeId = null ;
        if (CollectionUtils.isNotEmpty(curFormAllScheme)) {
            for(FilterScheme scheme : curFormAllScheme){
                if(scheme.isDefault()){
                     schemeId = scheme.getId();
                }
            }
        }
        if(schemeId != null){
            FilterModel filterModel = new FilterModel();
            filterModel.setFormId(this.getView().getEntityId());
            filterModel.updateScheme(schemeId,false, new StringBuilder()) ;
        }
    }


    /**
     * Starts from all dimensions of the dataset and, when control dimensions are configured, keeps
     * only those; with no configuration every dataset dimension is shown. Many methods call this
     * again rather than keeping the list, so each call reloads the configuration through the
     * cached loader.
     */
    private List<Dimension> getShowDimensionList() {
        Long dataSetId = getDataSetId();
        IModelCacheHelper orCreate = getModelCacheHelper();
        List<Dimension> datasetDimensions = new ArrayList<>(orCreate.getDimensionList(dataSetId));
        final Set<Long> controlDimensionIds = getControlDimensionIds();
        if(controlDimensionIds.size() >0){
            datasetDimensions.removeIf(e -> !controlDimensionIds.contains(e.getId()));
        }
        return datasetDimensions;
    }

    /**
     * Reads the dimension ids of the control dimension entries in eb_bgmcontroldimension for this
     * model and for the dataset's business model. An empty set comes back when no configuration
     * exists or it has no entries, and getShowDimensionList treats that as no restriction.
     */
    private Set<Long> getControlDimensionIds() {
        Set<Long> dims = new HashSet<>();
        String fields = "id,model.id,businessmodel.id,entryentity,entryentity.id,entryentity.dimensionid";
        QFBuilder builder = new QFBuilder("model","=", this.getModelId());
        builder.add(new QFilter("businessmodel","=",ExecuteAnalyseUtil.getInstance().getBizModelId(getDataSetId())));
        DynamicObject dynamicObject =  BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension", fields, builder.toArrays());
        if(dynamicObject==null) return dims;
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entryentity");
        if(entries!=null){
            for(DynamicObject entry:entries){
                dims.add( entry.getLong("dimensionid"));
            }
        }
        return dims;
    }

    /**
     * Narrows the filter panel's saved schemes to those whose stored model and dataset ids equal
     * the page's, so schemes saved for another model or dataset are not offered here.
     */
    private void filterSchemeByDataset(){
        List<FilterScheme> curDatasetScheme = new ArrayList<>();
        ReportFilter reportFilter = this.getControl("reportfilterap");
        List<FilterScheme> allSchemes = getCurFormAllScheme();
        DynamicObjectType type =  EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        if (CollectionUtils.isNotEmpty(allSchemes)) {
            long modelId = 0L;
            long datasetId =0L;
            for(FilterScheme filterScheme : allSchemes){
                // Each scheme's JSON holds a custfilters string. It is deserialized with this
                // form's entity type to reach the model and dataset fields stored in it.
                Map<String,Object> filterMap = SerializationUtils.fromJsonString(filterScheme.getScheme(),HashMap.class);
                String custfilters = (String)filterMap.get("custfilters");
                DynamicObject scheme = (DynamicObject)jser.deserializeFromString(custfilters,null);
                DynamicObject model = scheme.getDynamicObject("model");
                DynamicObject dataset = scheme.getDynamicObject("dataset");
                if(model != null){
                    modelId = model.getLong("id");
                }
                if(dataset != null){
                    datasetId = dataset.getLong("id");
                }
                // A scheme is kept only when both ids are non-empty and both match the current
                // model and dataset.
                if(!IDUtils.isEmptyLong(modelId) && !IDUtils.isEmptyLong(datasetId)){
                    if (modelId == this.getModelId().longValue() && datasetId == this.getDataSetId().longValue()) {
                        curDatasetScheme.add(filterScheme);
                    }
                }
            }
        }
        reportFilter.setSchemeList(curDatasetScheme);
        this.getView().updateView("reportfilterap");
    }

    /**
     * Loads every saved filter scheme of this form's entity. Both cancelling the default scheme
     * and narrowing by dataset start from this list.
     */
    private List<FilterScheme> getCurFormAllScheme(){
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(this.getView().getEntityId());
        return  filterModel.getSchemeList();
    }


    /**
     * Clears both grids and runs a search without an event. The search reads the filter panel
     * values that initFilterPanelF7Data set just before.
     */
    private void initEntryData() {
        this.getModel().deleteEntryData(MIAN_ENTRYENTITY);
        this.getModel().deleteEntryData(BIZ_ENTRYENTITY);
        search((SearchEvent) null);
    }

    /**
     * Builds the map from control key to dimension number that F7 handling, sorting, column
     * visibility and export rely on. System dimensions use their lower-cased number, so
     * budgetperiod maps to BudgetPeriod. Custom dimensions use the custom index key from the
     * cached custom dimension map, so updateCusDimShowInfo must have run first.
     */
    private void cacheF7ControlDimNumber() {
        //f7控件编码和维度编码对应map
        Map<String, String> f7ControlDimNumber = new HashMap<>(16);
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();

        List<Dimension> dimensions = this.getShowDimensionList();
        for(Dimension dim: dimensions){
            String number = dim.getNumber();
            if (SysDimensionEnum.include(number, true)) {
                f7ControlDimNumber.put(number.toLowerCase(), number);
            } else {
                f7ControlDimNumber.put(customDimKeyMap.get(number), number);
            }
        }
        // Stored as base64 in the page cache, so later requests of the same page read it back
        // through getF7ControlDimNumber.
        this.getPageCache().put("f7ControlDimNumber", SerializationUtils.serializeToBase64(f7ControlDimNumber));
    }

    /**
     * Returns an empty map when the cache entry is missing, so callers see no control keys rather
     * than an error.
     */
    private Map<String, String> getF7ControlDimNumber() {
        String f7ControlDimNumber = this.getPageCache().get("f7ControlDimNumber");
        if (f7ControlDimNumber != null) {
            return SerializationUtils.deSerializeFromBase64(f7ControlDimNumber);
        } else {
            return new HashMap<>();
        }
    }

    /**
     * 获取显示的维度列表
     */
    private List<String> getOrderDimNumbers() {
        // Lists the shown dimension numbers in the order of sortWayList, whose entries are control
        // keys. For example, with Entity, Account, BudgetPeriod and one custom dimension shown,
        // the result is Entity, Account, BudgetPeriod and then the custom dimension's number.
        // Export headers follow this order.
        List<String> dimNumbers = new ArrayList<>();
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        for(String key : sortWayList){
            if (f7ControlDimNumber.get(key) != null) {
                dimNumbers.add(f7ControlDimNumber.get(key));
            }
        }
        return dimNumbers;
    }

    /**
     * 动态更新自定义维度字段的标题
     */
    private void updateCusDimShowInfo() {
        // Gives the nth custom dimension the controls custom<n> and e_custom<n>, sets both
        // captions to the dimension name, and caches number to control key. For example, the first
        // custom dimension gets custom0 and e_custom0.
        List<Dimension> customDimensions = getCustomDimensions();
        // 编码：对应过滤面板字段编码
        Map<String, String> customDimKeyMap = new HashMap<>(16);
        int i=0;
        for (Dimension dimension : customDimensions) {
            String customDimKey = PRE_F7_CUSTOM + i;
            BasedataEdit control = this.getControl(customDimKey);
            control.setCaption(new LocaleString(dimension.getName()));
            String entryCustomDimKey = PRE_ENTRY_CUSTOM + i;
            TextEdit entrControl = this.getControl(entryCustomDimKey);
            entrControl.setCaption(new LocaleString(dimension.getName()));
            customDimKeyMap.put(dimension.getNumber(), customDimKey);
            i++;
        }
        cacheCustomDimKeyMap(customDimKeyMap);
    }


    /**
     * 初始化左侧列表部分F7数据
     */
    private void initFilterPanelF7Data() {
        // 获取维度自定义控件编码和值的映射 自定义控件编码：维度F7值
        Set<String> showDimensionNums = getShowDimensionNums();
        // Preset member ids come from the page cache or from the dimKeyValueMap custom parameter.
        // When there are none, each shown dimension gets a default member in the else branch
        // instead.
        Map<String, List<Long>> dimKeyValueMap = getDimKeyValueMap();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        this.getModel().beginInit();
        // 设置模型值
        this.getModel().setValue("model", this.getModelId());
        this.getModel().setValue("dataset", this.getDataSetId());

        // The business model of the dataset is needed to resolve the read permissions of each
        // dimension.
        Long bizModel = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        if (dimKeyValueMap.size() != 0) {
            for (Map.Entry<String, List<Long>> entry : dimKeyValueMap.entrySet()) {
                String dimNumber = entry.getKey();

                // 跳过不显示的维度
                if (!showDimensionNums.contains(dimNumber)) {
                    continue;
                }

                List<Long> dimMemValue = entry.getValue();
                // 自定义控件编码/系统维度编码
                String controlKey = dimNumber.toLowerCase();
                // 判断当前维度是不是系统维度，不是系统维度，获取自定义的f7编码
                if (!SysDimensionEnum.include(dimNumber, true)) {
                    // A custom dimension's values are written into its custom<n> control, which is
                    // found through the cached custom dimension map.
                    controlKey = customDimKeyMap.get(dimNumber);
                }
                // 只保留当前人员有读权限的成员
                Set<Long> _permissions = DimMembPermHelper.getReadPermMembIds(dimNumber, getModelId(), bizModel, true);
                // A null permission set leaves the preset ids unchanged. Otherwise only ids the
                // user may read are kept, and a dimension whose ids are all dropped keeps its
                // control empty.
                if(_permissions != null){
                    dimMemValue.retainAll(_permissions);
                }
                if(!dimMemValue.isEmpty()) {
                    // Multi-value controls take every remaining id; single-value controls take
                    // only the first.
                    Control control = this.getControl(controlKey);
                    // 设置控件的值
                    if (control instanceof MulBasedataEdit) {
                        this.getModel().setValue(controlKey, dimMemValue.toArray());
                    } else if (control instanceof BasedataEdit) {
                        this.getModel().setValue(controlKey, dimMemValue.get(0));
                    }
                }
            }
        } else {
            //当无查询条件时,获取可控部分中维度包含的成员信息
            List<Dimension> dimensions = this.getShowDimensionList();
            Long bizModelId = modelCacheHelper.getBusModelByDataSet(this.getDataSetId());
            Long  memberId = 0L;
            for(Dimension dimension : dimensions){
                String dimNumber = dimension.getNumber();
                String controlKey = dimNumber.toLowerCase();
                if (!SysDimensionEnum.include(dimNumber, true)) {
                    controlKey = customDimKeyMap.get(dimNumber);
                }
                // Model managers get the first member that the model cache lists for the
                // dimension. Other users get the first id from their readable member set.
                boolean isModelManager = MemberPermHelper.isModelManager(getModelId());
                if(isModelManager){
                    List<Member> members = modelCacheHelper.getMembers(dimNumber);
                    memberId = members.get(0).getId();
                } else {
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimNumber, getModelId(), bizModelId,
                            DataPermTypeEnum.READ, true);
                    if(CollectionUtils.isNotEmpty(permMembIds)){
                        memberId =  new ArrayList<>(permMembIds).get(0);
                    }
                }
                // The id is written as a one-element array, the form that multi-value controls
                // take.
                this.getModel().setValue(controlKey, new Object[]{memberId});
            }
        }

        this.getModel().endInit();
    }

    /**
     * 缓存自定义维度与过滤面板字段的映射
     */
    private void cacheCustomDimKeyMap(Map<String, String> customDimKeyMap) {
        // Serialized as base64 so the map survives between requests of the same page.
        this.getPageCache().put(CACHE_CUSTOM_DIMKEYMAP, SerializationUtils.serializeToBase64(customDimKeyMap));
    }


    /**
     * 返回自定义维度与过滤面板字段的映射:key:维度编码  value:自定义控件编码
     */
    private Map<String, String> getCustomDimKeyMap() {
        // Returns an empty map when nothing is cached; callers then find no custom control keys.
        String cache_customDimKeyMap = this.getPageCache().get(CACHE_CUSTOM_DIMKEYMAP);
        if (cache_customDimKeyMap != null) {
            return SerializationUtils.deSerializeFromBase64(cache_customDimKeyMap);
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Keeps the shown dimensions that are not system dimensions, in dataset order. This order
     * fixes which custom<n> slot each dimension takes.
     */
    private List<Dimension> getCustomDimensions() {
        List<Dimension> dimensions = new ArrayList<>(10);
        List<Dimension> showDimensionList = getShowDimensionList();
        for(Dimension dimension: showDimensionList){
            if(!SysDimensionEnum.include(dimension.getNumber(), true)){
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    /**
     * 获取需要显示的维度编码
     */
    private Set<String> getShowDimensionNums() {
        // Collects the numbers of the shown dimensions into a set for membership checks.
        Set<String> set = new HashSet<>(16);
        List<Dimension> showDimensionList = getShowDimensionList();
        for(Dimension dimension : showDimensionList){
            set.add(dimension.getNumber());
        }
        return set;
    }

    /**
     * 初始化第一个列表部分的数据
     *
     * @param queryParam 当前模型、当前数据集对应的查询参数
     */
    private void initMainEntryData(Map<String, List<String>> queryParam,Boolean isNeedLoadMore) {
        // getMainRowDataEntities adds one member map per new row to this list. The same map
        // objects later get their four fixed dimensions overwritten, so the balance query sees
        // each row's final members.
        List<Map<String, String>> controlMembers = new ArrayList<>(16);
        List<RowDataEntity> rowDataEntities = getMainRowDataEntities(queryParam,controlMembers,isNeedLoadMore);
        log.info("rowDataEntities:" + rowDataEntities.size());
        // With no rows, no balance query runs and the grid stays as searchData cleared it.
        if (CollectionUtils.isEmpty(rowDataEntities)) {
            return;
        }
        // 获取维度缓存数据
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        // 获取维度自定义控件编码和值的映射
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        List<String> types = new ArrayList<>(16);
        // Balances are queried for the monthly control setting type only.
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        //查询表内可控信息，添加 结余列
        Long dataSetId = getDataSetId();
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        // The control dimensions decide the key that matches a balance to a row. getCtlKey builds
        // that key both here and when e_balance is filled.
        List<String> controlDimensions = instance.getControlDimensions(this.getModelId(), dataSetId);
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(
                getModelId(), controlMembers,
                types,
                true, true, modelCacheHelper.getBusModelByDataSet(getDataSetId()));
        // When two balances produce the same key, the later one wins. A row whose key has no
        // balance gets a null balance.
        Map<String, BigDecimal> balanceMap = balances.stream().collect(Collectors.toMap(e -> instance.getCtlKey(e, controlDimensions),
                IBudgetBalance::getBalance, (n1, n2) -> n2));

        // Reading the stored display mode keeps names, numbers or both after a new search.
        String memDisType = this.getPageCache().get(MEM_DISTYPE);

        this.getModel().beginInit();
        // Rows are created in one batch, and rowIndexes[i] is the grid index of the i-th row
        // entity.
        int[] rowIndexes = this.getModel().batchCreateNewEntryRow(MIAN_ENTRYENTITY, rowDataEntities.size());
        int i = 0;
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            Map<String, String> dimMemberValMap = rowDataEntity.getDimMemberValueMap();
            // The raw member map is stored as JSON. Row clicks, export and display switching
            // rebuild member keys from it, and they fail with the page-expired message when it is
            // missing.
            this.getModel().setValue("dimkeyvaluemap", SerializationUtils.toJsonString(dimMemberValMap), rowIndexes[i]);
            for (Map.Entry<String, String> entry : dimMemberValMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // A member that is not found in the model cache leaves its column empty.
                Member member = modelCacheHelper.getMember(key, value);
                if (member != null) {
                    String memberValue = getValueByDisplayType(member,memDisType);
                    // System dimensions write to e_ plus the lower-cased number, for example
                    // e_budgetperiod. Custom dimensions write to e_custom<n> and are skipped when
                    // they have no mapping.
                    if (SysDimensionEnum.include(key, true)) {
                        this.getModel().setValue("e_" + key.toLowerCase(), memberValue, rowIndexes[i]);
                    } else {
                        if (customDimKeyMap.get(key) != null) {
                            this.getModel().setValue("e_" + customDimKeyMap.get(key).toLowerCase(), memberValue, rowIndexes[i]);
                        }
                    }
                }
            }

            // Amounts come straight from the row entity, while e_balance is looked up by the row's
            // control key.
            this.getModel().setValue("e_budget", rowDataEntity.getBudget(), rowIndexes[i]);
            this.getModel().setValue("e_occupy", rowDataEntity.getOccupy(), rowIndexes[i]);
            this.getModel().setValue("e_execute", rowDataEntity.getExecute(), rowIndexes[i]);
            this.getModel().setValue("e_initactual", rowDataEntity.getInitActual(), rowIndexes[i]);
            this.getModel().setValue("e_budoccupy", rowDataEntity.getBudOccupy(), rowIndexes[i]);
            this.getModel().setValue("e_balance", balanceMap.get(instance.getCtlKey(rowDataEntity.getDimMemberValueMap(), controlDimensions)), rowIndexes[i]);
            i++;
        }

        this.getModel().endInit();
        this.getView().updateView(MIAN_ENTRYENTITY);
    }


    /**
     * Adjusts the page after binding. It shows only the custom and internal company slots in use,
     * locks the model, dataset and both grids, sets the extra bill field columns, narrows the
     * saved schemes, and hides the filter panel when the page is opened from a report.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据维度值设置行是否显示
        setCustomDimVisible();
        //设置内部单位显示字段
        setICDimVisible();
        // 设置控件是否只读
        this.getView().setEnable(false, "model", "dataset");
        // 行数据隐藏新业务的按钮
        this.getView().setEnable(false, MIAN_ENTRYENTITY, BIZ_ENTRYENTITY);
        //设置单据扩展字段名称
        updateBillShowField();

        filterSchemeByDataset();
        // isFromReport is true only when the custom parameter is the string true.
        this.getView().setVisible(!isFromReport(),new String[]{"reportfilterap"});
    }

    // 根据维度值设置行是否显示
    private void setICDimVisible() {
        // Both the filter control and the grid column for internal company follow whether
        // InternalCompany is among the shown dimensions.
        Set<String> dimNums = getShowDimensionNums();
        boolean isContainIC =  dimNums.contains("InternalCompany");
        this.getView().setVisible(isContainIC, "internalcompany", "e_internalcompany");
    }

    /**
     * 根据维度值设置行是否显示
     */
    private void setCustomDimVisible() {
        // Walks all ten custom slots. A slot is shown when its index is below the number of mapped
        // custom dimensions and its mapped dimension is shown; otherwise both its filter control
        // and its grid column are hidden.
        List<String> hideKeys = new ArrayList<>();
        List<String> visibleKeys = new ArrayList<>();
        Set<String> showDimensionNums = getShowDimensionNums();
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        int size = customDimKeyMap.size();
        for (int i = 0; i < 10; i++) {
            String f7Key = PRE_F7_CUSTOM + i;
            String entryf7Key = PRE_ENTRY_CUSTOM + i;
            if (i < size && showDimensionNums.contains(f7ControlDimNumber.get(f7Key))) {
                visibleKeys.add(f7Key);
                visibleKeys.add(entryf7Key);
            } else {
                hideKeys.add(f7Key);
                hideKeys.add(entryf7Key);
            }
        }
        this.getView().setVisible(true, visibleKeys.toArray(new String[0]));
        this.getView().setVisible(false, hideKeys.toArray(new String[0]));
    }

    /**
     * Narrows the scheme list again after a scheme's values are applied, so the panel keeps
     * listing only schemes of the current model and dataset.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        filterSchemeByDataset();
        getView().updateView("reportfilterap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 明细数据行的监听
        EntryGrid entryGrid = this.getControl(MIAN_ENTRYENTITY);
        // Row clicks on the main grid reload the control records of the selected rows.
        entryGrid.addRowClickListener(this);
        // 行树业务操作记录行的超链接监听事件
        EntryGrid entryGrid1 = this.getControl(BIZ_ENTRYENTITY);
        // Hyperlinks in the tree grid open either the bill itself or its related bills.
        entryGrid1.addHyperClickListener(this);
        // 工具栏按钮监听
        this.addItemClickListeners("toolbarap");
        //F7控件筛选条件下拉事件
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        // The member F7 listener is added for each control key in the cached map at this moment.
        // If the map is not cached yet, no dimension control gets the listener here.
        this.addF7SelectListener(this::beforeF7Select, this.getF7ControlDimNumber().keySet().toArray(new String[0]));
        //注册过滤条件查询事件
        ReportFilter reportFilter =  this.getControl("reportfilterap");
        // A search from the filter panel runs search, which also resets the load-more flag.
        reportFilter.addSearchListener(this::search);

    }

    /**
     * Model and dataset selection are limited by ModelUtil's model filter, and the model list also
     * gets that filter as its list filter parameter. Other base-data controls open the member
     * selector through dimF7Select.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        Object source = event.getSource();
        if (key.equals("model")) {
            event.getCustomQFilters().addAll(ModelUtil.getModelFilter(this.getView()));
            ListShowParameter showParameter =  (ListShowParameter) event.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(ModelUtil.getModelFilter(this.getView()),null) );
        }else if(key.equals("dataset")){
          event.getCustomQFilters().addAll(ModelUtil.getModelFilter(this.getView()));
        }else if (source instanceof BasedataEdit) {
            dimF7Select(event,key);
        }
    }

    /**
     * Opens the member selector for the dimension mapped to the control key, limited to the
     * dataset and its business model.
     */
    private void dimF7Select(BeforeF7SelectEvent event,String controlKey) {
        // 维度弹窗
        Object source = event.getSource();
        Long busModel = getModelCacheHelper().getBusModelByDataSet(getDataSetId());
        if(source instanceof  BasedataEdit){
            Long modelId = getModelId();
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, getCurrentDimNumber(controlKey)), ListSelectedRow.class.getName());
            f7Param.setBusModelId(busModel);
            f7Param.setDatasetId(getDataSetId());
            // Only leaf members can be picked for the version, data type, currency and metric
            // controls.
            f7Param.setOnlySelLeaf(isOnlyLeaf(controlKey));
            // Version, data type, audit trail and change type open single-select; they are checked
            // by dimension number.
            f7Param.setMultiSelect(!singleSelDim.contains(getCurrentDimNumber(controlKey)));
            // Only the custom dimension controls allow picking the root member.
            f7Param.setCanSelectRoot(controlKey.startsWith("custom"));
            NewF7Utils.openF7( event, f7Param);
        }
    }

    /**
     * Compares control keys, which are lower case, unlike singleSelDim, which holds dimension
     * numbers.
     */
    private boolean isOnlyLeaf(String controlKey) {
        // 版本，数据类型， 货币，度量
        return ("version").equals(controlKey)
                ||("datatype").equals(controlKey)
                || ("currency").equals(controlKey)
                || ("metric").equals(controlKey);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Returns null when the control key is not in the cached map.
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        return f7ControlDimNumber.get(controlKey);
    }

    /**
     * 选中行事件 需要刷新联查执行记录
     * @param evt 行数据变化事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicks on any grid other than the main grid are ignored.
        String entryKey = (((EntryGrid) evt.getSource()).getEntryKey());
        if (MIAN_ENTRYENTITY.equals(entryKey)) {
            refreshControlRecord();
        }
    }

    private void refreshControlRecord() {
        // With no selected rows, the record grid is just cleared.
        int[] selectRows = getSelectRow();
        if (selectRows.length == 0) {
            this.getModel().deleteEntryData(BIZ_ENTRYENTITY);
            return;
        }
        // Only the selected rows are read, and the query cap applies rather than the export cap.
        List<BizRowDataEntity> selRowBizRowDataEntities = getBizRowDataEntities(false, false);
        // 更新页面
        updateBizRowDataEntity(selRowBizRowDataEntities);
        //更新单据扩展字段展示值
        updateBillShowField();

    }

    /**
     * Turns main grid rows into control record rows. It collects the rows' members, queries their
     * records and the records of bills that reference them, resolves names, then builds rows and
     * merges them if that option is set. isAll takes every main row instead of the selection, and
     * isExport raises the record cap from 10000 to 100000.
     */
    private List<BizRowDataEntity> getBizRowDataEntities(boolean isAll, boolean isExport) {
        // Gets one member key per main row. queryControlRecords drops records whose key is not in
        // this set.
        Set<String> dimMemberKeySet = new HashSet<>(16);
        // 1.获取当前选中行的控制维度的所有值
        Map<String, Set<String>> rowDimMemberInfo = getRowDimMemberInfo(isAll, dimMemberKeySet);
        if (rowDimMemberInfo.size() == 0) {
            return new ArrayList<>(0);
        }

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long busModel = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        // The record table is named after the business model id; for example, business model 123
        // uses t_eb_cr123. getBizModel parses the id back from this name.
        String crTable = "t_eb_cr" + busModel;
        //判断当前表是否存在
        if (!DB.exitsTable(BgBaseConstant.epm, crTable)) {
            return new ArrayList<>(0);
        }

        BizModel bizModel = getBizModel(crTable);
        // A non-EB model without resolved dimensions cannot map record columns to members, so the
        // result is empty.
        if (!bizModel.isEBByModel() && bizModel.getDimensions() == null) {
            return new ArrayList<>(0);
        }

        List<Dimension> showDimensionList = getShowDimensionList();
        if (CollectionUtils.isEmpty(showDimensionList)) {
            // An empty shown dimension list throws the page-expired message instead of querying.
            throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。", "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin"));
        }
        // 2.填充查询控制记录的sql
        SqlBuilder sqlBuilder = buildQueryControlRecordWhereStr(rowDimMemberInfo, modelCacheHelper, showDimensionList, bizModel, false);

        // 3.查询控制记录信息
        List<BgControlRecord> bgControlRecords = queryControlRecords(sqlBuilder, modelCacheHelper, showDimensionList, bizModel, false, dimMemberKeySet, isExport);
        // With no main records, the related-bill query and all name lookups are skipped.
        if (CollectionUtils.isEmpty(bgControlRecords)) {
            return new ArrayList<>(0);
        }
        // 4.查询联查单据控制记录信息
        List<BgControlRecord> relBillControlRecords = queryRelBillControlRecords(rowDimMemberInfo, modelCacheHelper, showDimensionList, bizModel, bgControlRecords, isExport);

        // 5.獲取聯查數據中的可控佔用數
        Map<String, BigDecimal> relBillNwrifAmount = getRelBillNwriteAmount(relBillControlRecords);

        // 6. 获取关联单据编码
        Map<String, String> relBillNumbers = getRelBillNumber(relBillControlRecords);

        // 7.缓存单据信息
        cacheBillInfo(bgControlRecords, relBillControlRecords);

        // 8.查询操作名称
        Map<String, String> operationNameMap = queryOperationName(bgControlRecords);

        // 9.查询用户名称
        Map<Long, String> usernameMap = queryUserName(bgControlRecords);

        // 10.获取单据类型名称
        Set<String> entityNumbers = bgControlRecords.stream().map(AbstractBgControlRecord::getEntityNumber).collect(Collectors.toSet());
        // Bill type names are read once for each distinct entity number.
        Map<String, String> billTypeName = getBillTypeName(entityNumbers);

        // 11.获取申请单位名称
        Set<Long> reqOrgUnitIds = bgControlRecords.stream().map(AbstractBgControlRecord::getReqOrgUnitId).collect(Collectors.toSet());
        Map<Long, String> reqOrgUnitMap = getReqOrgUnitMember(reqOrgUnitIds, modelCacheHelper);

        // 12.获取申请科目名称
        Set<Long> reqAccountIds = bgControlRecords.stream().map(AbstractBgControlRecord::getReqAccountId).collect(Collectors.toSet());
        Map<Long, String> reqAccountMap = getReqAccountMember(reqAccountIds, modelCacheHelper);

        //获取单据扩展字段的值
        Map<String, String[]> billShowFiledValue = getBillShowFiledValue(bgControlRecords);

        // Every lookup map is passed in, so building the rows needs no further queries.
        return buildBizRowDataEntities(modelCacheHelper, bgControlRecords, relBillNwrifAmount, operationNameMap,
                usernameMap, relBillNumbers, billTypeName, reqOrgUnitMap, reqAccountMap, billShowFiledValue);
    }

    /**
     * Stores each record twice: the bill number maps to entity and bill id, and the bill id maps
     * to entity and bill number. Related-bill records are written after the main ones and
     * overwrite equal keys. openCurBill and openRelBill look up by number and use the id, while
     * the selection callback looks up by id.
     */
    private void cacheBillInfo(List<BgControlRecord> bgControlRecords, List<BgControlRecord> relBillControlRecords) {
        Map<String, String[]> billInfos = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(bgControlRecords)){
            for(BgControlRecord bgControlRecord:bgControlRecords){
                String[] billInfo = new String[2];
                billInfo[0] = bgControlRecord.getEntityNumber();
                billInfo[1] = bgControlRecord.getBizId();
                billInfos.put(bgControlRecord.getBizNumber(),billInfo);

                String[] billInfo1 = new String[2];
                billInfo1[0] = bgControlRecord.getEntityNumber();
                billInfo1[1] = bgControlRecord.getBizNumber();
                billInfos.put(bgControlRecord.getBizId(),billInfo1);
            }
        }
        if(CollectionUtils.isNotEmpty(relBillControlRecords)){
            for(BgControlRecord bgControlRecord:relBillControlRecords){
                String[] billInfo = new String[2];
                billInfo[0] = bgControlRecord.getEntityNumber();
                billInfo[1] = bgControlRecord.getBizId();
                billInfos.put(bgControlRecord.getBizNumber(),billInfo);

                String[] billInfo1 = new String[2];
                billInfo1[0] = bgControlRecord.getEntityNumber();
                billInfo1[1] = bgControlRecord.getBizNumber();
                billInfos.put(bgControlRecord.getBizId(),billInfo1);
            }
        }
        // Cached as base64 in the page cache, replacing the map of the previous load.
        getPageCache().put(CACHE_BILL_INFO,SerializationUtils.serializeToBase64(billInfos));
    }
    /**
     * Throws the page-expired message when no bill info is cached, for example when a link is
     * clicked before any records have loaded.
     */
    private Map<String, String[]> getBillInfos() {
        String cache = getPageCache().get(CACHE_BILL_INFO);
        if(cache==null){
            throw new KDBizException(ResManager.loadKDString("没有找到单据的缓存信息，页面可能已过期，请重新打开页面。","RelQueryExecuteRecordPlugin_39",  "epm-eb-formplugin"));
        }
        return  SerializationUtils.deSerializeFromBase64(cache);
    }
    private String[] getCurBillInfo(String billNumberOrBillId){
        // Returns null for an unknown number or id, and callers then do nothing.
        return getBillInfos().get(billNumberOrBillId);
    }

    /**
     * Merges, per dimension, the member numbers of the chosen rows for the SQL filter, and adds
     * one member key per row to dimMemberKeySet. Because the per-dimension sets are unions, rows
     * (E1, A1) and (E2, A2) also let (E1, A2) through the SQL; the key set removes such records
     * later.
     */
    private Map<String, Set<String>> getRowDimMemberInfo(boolean isAll, Set<String> dimMemberKeySet) {
        Map<String, Set<String>> rowDimMemberInfo = new HashMap<>(16);
        List<Dimension> showDimensionList = getShowDimensionList();
        if (isAll) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MIAN_ENTRYENTITY);
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                for (DynamicObject object : entryEntity) {
                    String dimKeyValueMapJson = object.getString("dimkeyvaluemap");
                    // A row without its member map JSON throws the page-expired message.
                    if (dimKeyValueMapJson == null) {
                        throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。", "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin"));
                    }
                    Map<String, String> dimKeyValueMap = SerializationUtils.fromJsonString(dimKeyValueMapJson, Map.class);
                    for (Map.Entry<String, String> entry : dimKeyValueMap.entrySet()) {
                        Set<String> memNums = rowDimMemberInfo.computeIfAbsent(entry.getKey(), e -> new HashSet<>(10));
                        memNums.add(entry.getValue());
                    }
                    dimMemberKeySet.add(getMemberKeyByDimGroupInfo(dimKeyValueMap, showDimensionList));
                }
            }
        } else {
            int[] selectRows = getSelectRow();
            if (selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    Object dimKeyValueMapJson = this.getModel().getValue("dimkeyvaluemap", selectRow);
                    if (dimKeyValueMapJson == null) {
                        throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。", "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin"));
                    }
                    Map<String, String> dimKeyValueMap = SerializationUtils.fromJsonString(dimKeyValueMapJson.toString(), Map.class);
                    for (Map.Entry<String, String> entry : dimKeyValueMap.entrySet()) {
                        Set<String> memNums = rowDimMemberInfo.computeIfAbsent(entry.getKey(), e -> new HashSet<>(10));
                        memNums.add(entry.getValue());
                    }
                    dimMemberKeySet.add(getMemberKeyByDimGroupInfo(dimKeyValueMap, showDimensionList));
                }
            }
        }
        return rowDimMemberInfo;
    }

    /**
     * Builds the record query from the base select for the business model, the model id, the
     * member filter of each shown dimension and, for main records, a reference condition.
     */
    private SqlBuilder buildQueryControlRecordWhereStr(Map<String, Set<String>> rowDimMemberInfo, IModelCacheHelper modelCacheHelper, List<Dimension> showDimensionList, BizModel model, boolean isQueryRelBill) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(BgControlRecordUtils.getSql(model).toString());
        sqlBuilder.append(" where ");
        sqlBuilder.append(" fmodelid = ? ", modelCacheHelper.getModelobj().getId());
        // 填充成员的查询sql
        fillMemFilterSqlFilter(rowDimMemberInfo, modelCacheHelper, showDimensionList, sqlBuilder, isQueryRelBill);
        // 非关联单据查询时，只取无关联单据或异期的控制记录
        if (!isQueryRelBill) {
            // Main records are those with no referenced bill, where frefbizid holds a single
            // space, or those that reference a bill but were occupied in a period other than their
            // budget period. The other referencing records are loaded separately as related bills.
            sqlBuilder.append(" and  (");
            sqlBuilder.append("frefbizid = ' ' ");
            sqlBuilder.append("or (frefbizid != ' ' and foccperiodid != 0 and fbgperiodid != foccperiodid)");
            sqlBuilder.append(")");
        }
        return sqlBuilder;
    }

    /**
     * Adds one condition per shown dimension. Change type is limited to Occupation and Execute,
     * audit trail to EntityInput, data type to Actual and version to ACTUAL. Budget period is not
     * filtered for related bills, and every other dimension uses the ids of the chosen member
     * numbers.
     */
    private void fillMemFilterSqlFilter(Map<String, Set<String>> rowDimMemberInfo, IModelCacheHelper modelCacheHelper, List<Dimension> showDimensionList, SqlBuilder sqlBuilder, boolean isQueryRelBill) {
        Map<String, String> bgMdRecordFields = BgControlRecordUtils.getBgMdRecordFields();
        for (Dimension dimension : showDimensionList) {
            String dimNumber = dimension.getNumber();
            String field = bgMdRecordFields.get(dimNumber);
            if (dimNumber.equals("ChangeType")) {
                List<Object> members = new ArrayList<>(2);
                Member occupy = modelCacheHelper.getMember(dimNumber, "Occupation");
                Member execute = modelCacheHelper.getMember(dimNumber, "Execute");
                if (occupy != null) {
                    members.add(occupy.getId());
                }
                if (execute != null) {
                    members.add(execute.getId());
                }
                // Only members found in the model cache add their id.
                sqlBuilder.append(" and ").appendIn(field, members);
            } else if (dimNumber.equals("AuditTrail")) {
                // 审计趋势只取录入的成员
                Member entityInput = modelCacheHelper.getMember(dimNumber, "EntityInput");
                if (entityInput != null) {
                    sqlBuilder.append(" and ").append(field).append(" = ? ", entityInput.getId());
                }
            } else if (dimNumber.equals("DataType")) {
                // 数据类型为Actual
                Member actual = modelCacheHelper.getMember(dimNumber, "Actual");
                if (actual != null) {
                    sqlBuilder.append(" and ").append(field).append(" = ? ", actual.getId());
                }
            } else if (dimNumber.equals("Version")) {
                // 版本为ACTUAL
                Member version = modelCacheHelper.getMember(dimNumber, "ACTUAL");
                if (version != null) {
                    sqlBuilder.append(" and ").append(field).append(" = ? ", version.getId());
                }
            } else if (isQueryRelBill && dimNumber.equals("BudgetPeriod")) {
                // 查询关联单据时不按预算期间过滤
            } else if (!SysDimensionEnum.include(dimNumber, true)) {
                // 拼接自定义维度的sql
                Set<String> memNumbers = rowDimMemberInfo.get(dimNumber);
                List<Object> memberIds = new ArrayList<>(memNumbers.size());
                for (String memNumber : memNumbers) {
                    Member cusMember = modelCacheHelper.getMember(dimNumber, memNumber);
                    if (cusMember != null) {
                        memberIds.add(cusMember.getId());
                    }
                }
                // Member numbers missing from the cache are dropped, and when none remain the
                // dimension adds no condition.
                if (CollectionUtils.isNotEmpty(memberIds)) {
                    // The mapped field gives the column index; for example, fieldMapped dim3
                    // filters column fuserdefinedid3.
                    String index = dimension.getFieldMapped().replaceAll("dim", "");
                    sqlBuilder.append(" and ").appendIn("fuserdefinedid" + index, memberIds);
                }
            } else {
                Set<String> memNumbers = rowDimMemberInfo.get(dimNumber);
                List<Object> memberIds = new ArrayList<>(memNumbers.size());
                for (String memNumber : memNumbers) {
                    Member member = modelCacheHelper.getMember(dimNumber, memNumber);
                    if (member != null) {
                        memberIds.add(member.getId());
                    }
                }
                // System dimensions use the record column from getBgMdRecordFields. When no cached
                // ids remain, the dimension adds no condition.
                if (CollectionUtils.isNotEmpty(memberIds)) {
                    sqlBuilder.append(" and ").appendIn(field, memberIds);
                }
            }
        }
    }


    /**
     * Reads each result row into a BgControlRecord. It resolves the occupied period, the
     * requesting unit and account, and every model dimension member to numbers and names through
     * the model cache. Main queries pass the row key set to drop records of combinations that no
     * row has; related-bill queries pass null and keep all records. Reading stops at the cap with
     * a tip, and only main records are sorted.
     */
    private List<BgControlRecord> queryControlRecords(SqlBuilder sqlBuilder, IModelCacheHelper modelCacheHelper, List<Dimension> showDimensionList, BizModel model, boolean isQueryRelBill, Set<String> dimMemberKeySet, boolean isExport) {
        List<BgControlRecord> records = new LinkedList<>();
        // Try-with-resources closes the data set, also when the loop stops at a cap.
        try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sqlBuilder)) {
            if (ds != null) {
                String field = null;
                Row row = null;
                BgControlRecord record = null;
                kd.epm.eb.common.model.Member member = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    // 构建行数据
                    record = new BgControlRecord();
                    record.setId(row.getLong("fid"));
                    record.setModelId(row.getLong("fmodelid"));
                    record.setEntityNumber(row.getString("fentitynumber"));
                    record.setBizId(row.getString("fbizid"));
                    record.setBizNumber(row.getString("fbiznumber"));
                    record.setOperation(row.getString("foperation"));
                    record.setAmount(row.getBigDecimal("famount"));
                    record.setBizModel(model);
                    record.setRefBizId(row.getString("frefbizid"));
                    record.setCreator(row.getLong("fcreatorid"));
                    record.setCreateTime(row.getDate("fcreatetime"));
                    // The occupied period is set only when its id is found in the budget period
                    // cache. getOccPeriodId later decides from it whether a record belongs to a
                    // different period.
                    Member occPeriod = modelCacheHelper.getMember("BudgetPeriod", row.getLong("foccperiodid"));
                    if (occPeriod != null) {
                        record.setOccPeriod(new kd.epm.eb.common.model.Member(occPeriod.getId(), occPeriod.getName(), occPeriod.getNumber()));
                    }

                    // 设置申请组织
                    record.setReqOrgUnit(new kd.epm.eb.common.model.Member(row.getLong("freqorgunitid")));
                    // Requesting unit and account start as members holding only an id. Number and
                    // name are filled only when the model cache knows the id; otherwise
                    // getReqOrgUnitMember and getReqAccountMember supply the names later.
                    Member entity = modelCacheHelper.getMember("Entity", record.getReqOrgUnit().getId());
                    if (entity != null) {
                        kd.epm.eb.common.model.Member reqOrgUnit = record.getReqOrgUnit();
                        reqOrgUnit.setNumber(entity.getNumber());
                        reqOrgUnit.setName(entity.getName());
                    }
                    // 设置申请科目
                    record.setReqAccount(new kd.epm.eb.common.model.Member(row.getLong("freqaccountid")));
                    Member account = modelCacheHelper.getMember("Account", record.getReqAccount().getId());
                    if (account != null) {
                        kd.epm.eb.common.model.Member reqAccount = record.getReqAccount();
                        reqAccount.setNumber(account.getNumber());
                        reqAccount.setName(account.getName());
                    }

                    // 设置预算成员，动态组装成员
                    Map<String, String> fields = BgControlRecordUtils.getCommFields(model);
                    // Custom dimensions read their user-defined id column and the others read the
                    // column from getCommFields. Members absent from the cache keep only their id.
                    for (kd.epm.eb.common.model.Dimension dimension : model.getDimensions()) {
                        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            field = BgControlUtils.getUserDefinedIdField(dimension);
                        } else {
                            field = fields.get(dimension.getNumber());
                        }
                        member = new kd.epm.eb.common.model.Member(row.getLong(field));
                        Member member1 = modelCacheHelper.getMember(dimension.getNumber(), member.getId());
                        if (member1 != null) {
                            member.setNumber(member1.getNumber());
                            member.setName(member1.getName());
                        }
                        member.setDimension(dimension);
                        record.setMember(member);
                    }
                    // 1.非关联单据的控制记录处理逻辑的时候进行过滤成员
                    if (!isQueryRelBill) {
                        // The key is built the same way getMemberKeyByDimGroupInfo builds it for a
                        // grid row, so equal strings mean the record belongs to a selected row.
                        String memberKeyByControlRecord = getMemberKeyByControlRecord(record, showDimensionList);
                        if (dimMemberKeySet != null && !dimMemberKeySet.contains(memberKeyByControlRecord)) {
                            continue;
                        }
                    }
                    records.add(record);
                    //添加条数限制校验
                    if (isExport && records.size() >= MAX_EXPORT_CONTROL_RECORD_ROW) {
                        // The cap is checked after a record is added, so at most 100000 records
                        // are kept for export.
                        this.getView().showTipNotification(ResManager.loadResFormat("数据量过大，请分批导出，只导出前%1行控制记录。",
                                "RelQueryExecuteRecordPlugin_40", "epm-eb-formplugin", MAX_EXPORT_CONTROL_RECORD_ROW),
                                MAX_EXPORT_GROUP_COUNT);
                        break;
                    }
                    // Outside export, the cap is 10000 records.
                    if (!isExport && records.size() >= MAX_QUERY_CONTROL_RECORD_ROW) {
                        this.getView().showTipNotification(ResManager.loadResFormat("数据量过大，请分批查询，只返回前%1行控制记录。",
                                "RelQueryExecuteRecordPlugin_40", "epm-eb-formplugin", MAX_QUERY_CONTROL_RECORD_ROW),
                                MAX_EXPORT_GROUP_COUNT);
                        break;
                    }
                }
            }
        }
        // Related-bill records stay in query order.
        if (!isQueryRelBill) {
            // 对控制记录进行排序
            sortBgControlRecords(records);
        }
        return records;
    }

    /**
     * Orders records by the member number of each dimension in sortWayList order, ignoring case.
     * Ties go to bill number, then to records with a referenced bill ahead of those without, then
     * to creation time. combineControlRecords merges only adjacent rows, so this order decides
     * what gets merged.
     */
    private void sortBgControlRecords(List<BgControlRecord> controlRecords) {
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        controlRecords.sort((o1, o2) -> {
            int seq = -1;
            for (String key : sortWayList) {
                String dimNumber = f7ControlDimNumber.get(key);
                if (dimNumber == null) {
                    continue;
                }
                String dimMem1 = o1.getMemberNumber(dimNumber);
                String dimMem2 = o2.getMemberNumber(dimNumber);
                // Case is ignored, so E01 and e01 count as equal and the comparison falls through
                // to the next dimension.
                seq = dimMem1.compareToIgnoreCase(dimMem2);
                if (dimMem1.compareToIgnoreCase(dimMem2) != 0) {
                    break;
                }
            }
            // 维度值都相同时，按单据编码、是否冲销和时间排序
            if (seq == 0) {
                seq = o1.getBizNumber().compareToIgnoreCase(o2.getBizNumber());
                if(seq == 0){
                    // A blank reference id counts as true. Since false sorts before true, records
                    // that reference a bill come first.
                    Boolean isNwrite1 =StringUtils.isBlank(o1.getRefBizId());
                    Boolean isNwrite2 =StringUtils.isBlank(o2.getRefBizId());
                    seq = isNwrite1.compareTo(isNwrite2);
                }
                if(seq == 0) {
                    seq = o1.getCreateTime().compareTo(o2.getCreateTime());
                }
            }
            return seq;
        });
    }


    /**
     * Loads the records that reference the main records' bill ids. They use the same member
     * filters except budget period, and no reference condition. These records supply write-off
     * amounts and related bill numbers.
     */
    private List<BgControlRecord> queryRelBillControlRecords(Map<String, Set<String>> rowDimMemberInfo, IModelCacheHelper modelCacheHelper,
                                                             List<Dimension> showDimensionList, BizModel model, List<BgControlRecord> bgControlRecords,
                                                             boolean isExport) {
        List<BgControlRecord> controlRecords = new ArrayList<>();
        if (CollectionUtils.isEmpty(bgControlRecords)) {
            return controlRecords;
        }
        List<Object> bizIds = new ArrayList<>();
        bgControlRecords.forEach(e -> {
            if (StringUtils.isNotBlank(e.getBizId())) {
                bizIds.add(e.getBizId());
            }
        });
        // Blank bill ids are left out, and if none remain no query runs.
        if (CollectionUtils.isEmpty(bizIds)) {
            return controlRecords;
        }
        // 1.填充查询控制记录的sql
        SqlBuilder sqlBuilder = buildQueryControlRecordWhereStr(rowDimMemberInfo, modelCacheHelper, showDimensionList, model, true);
        sqlBuilder.append(" and ");
        // The reference id must be one of the main records' bill ids.
        sqlBuilder.appendIn("frefbizid", bizIds);
        // 2.查询控制记录信息
        controlRecords = queryControlRecords(sqlBuilder, modelCacheHelper, showDimensionList, model, true, null, isExport);

        return controlRecords;
    }

    /**
     * Sums related-bill amounts per member key and referenced bill id, skipping records whose
     * occupied period differs from their budget period. For example, two related records of -30
     * and -20 for bill 100 with member key K give -50 under K plus 100. buildBizRowDataEntities
     * finds that sum under the key of bill 100's own record.
     */
    private Map<String, BigDecimal> getRelBillNwriteAmount(List<BgControlRecord> controlRecords) {
        Map<String, BigDecimal> relBillNwritAmount = new HashMap<>(16);
        for (BgControlRecord bgControlRecord : controlRecords) {
            Long occPeriodId = bgControlRecord.getOccPeriodId();
            Long curPeriodId = bgControlRecord.getMember("BudgetPeriod").getId();
            if (IDUtils.isNotEmptyLong(occPeriodId) && !IDUtils.equals(occPeriodId, curPeriodId)) {
                continue;
            }
            // getMemberKey(false) is used both here and at the lookup, so both sides build the
            // same key.
            String signKey = bgControlRecord.getMemberKey(false) + bgControlRecord.getRefBizId();
            relBillNwritAmount.merge(signKey, bgControlRecord.getAmount(), (BigDecimal::add));
        }
        return relBillNwritAmount;
    }

    /**
     * Collects related bill numbers per member key, change type number and referenced bill id,
     * joined with semicolons, for example R1;R2. openRelBill splits such a value and offers a
     * choice.
     */
    private Map<String, String> getRelBillNumber(List<BgControlRecord> controlRecords) {
        Map<String, String> relBillNumbers = new HashMap<>(16);
        for (BgControlRecord bgControlRecord : controlRecords) {
            String bizNumber = bgControlRecord.getBizNumber();
            kd.epm.eb.common.model.Member member = bgControlRecord.getMember("ChangeType");
            // Records without a change type member are skipped.
            if (member == null) continue;
            String signKey = bgControlRecord.getMemberKey(true) + member.getNumber() + bgControlRecord.getRefBizId();
            // A number already contained in the joined string is not added again.
            if (relBillNumbers.get(signKey) != null && relBillNumbers.get(signKey).contains(bizNumber)) continue;
            relBillNumbers.merge(signKey, bizNumber, (a, b) -> a + ";" + b);
        }
        return relBillNumbers;
    }


    /**
     * Builds one display row per record, skipping records whose change type is not in the model
     * cache. Names come from the model cache first and from the lookup maps otherwise. A record
     * from another period fills only the write-off columns. A same-period record fills occupy or
     * execute, adds write-offs from related bills and gets its related bill numbers.
     */
    private List<BizRowDataEntity> buildBizRowDataEntities(IModelCacheHelper orCreate, List<BgControlRecord> bgControlRecords,
                                                           Map<String, BigDecimal> relBillNwrifAmount, Map<String, String> operationNameMap,
                                                           Map<Long, String> usernameMap, Map<String, String> relBillNumberStrMap, Map<String, String> billTypeName,
                                                           Map<Long, String> reqOrgUnitMap, Map<Long, String> reqAccountMap, Map<String, String[]> billShowFiledValue) {
        List<BizRowDataEntity> bizRowDataEntities = new ArrayList<>();
        if (bgControlRecords != null && bgControlRecords.size() > 0) {
            List<Dimension> showDimensionList = getShowDimensionList();
            for (BgControlRecord bgControlRecord : bgControlRecords) {
                kd.epm.eb.common.model.Member changeType = bgControlRecord.getMember(SysDimensionEnum.ChangeType.getNumber());
                // The change type decides which amount column the record fills, so a record
                // without a cached change type member is left out.
                Member changeMember = orCreate.getMember(SysDimensionEnum.ChangeType.getNumber(), changeType.getId());
                if (changeMember == null) {
                    continue;
                }
                BigDecimal amount = bgControlRecord.getAmount();
                String bizId = bgControlRecord.getBizId();
                BizRowDataEntity bizRowDataEntity = new BizRowDataEntity();
                //申请单位
                Member orgMember = orCreate.getMember("Entity", bgControlRecord.getReqOrgUnitId());
                // The model cache is tried first, because the lookup map only holds ids that are
                // missing from it.
                if (orgMember != null) {
                    bizRowDataEntity.setOrgunit(orgMember.getName());
                } else {
                    bizRowDataEntity.setOrgunit(reqOrgUnitMap.get(bgControlRecord.getReqOrgUnitId()));
                }
                //费用项目
                Member accountMember = orCreate.getMember("Account", bgControlRecord.getReqAccountId());
                if (accountMember != null) {
                    bizRowDataEntity.setAccount(accountMember.getName());
                } else {
                    bizRowDataEntity.setAccount(reqAccountMap.get(bgControlRecord.getReqAccountId()));
                }
                //预算期间
                Member periodMember = orCreate.getMember("BudgetPeriod", bgControlRecord.getMember("BudgetPeriod").getId());
                if (periodMember != null) {
                    bizRowDataEntity.setPeriod(periodMember.getName());
                }
                //币别
                Member currencyMember = orCreate.getMember("Currency", bgControlRecord.getMember("Currency").getId());
                if (currencyMember != null) {
                    bizRowDataEntity.setCurrency(currencyMember.getName());
                }
                bizRowDataEntity.setEntitynumber(bgControlRecord.getEntityNumber());
                bizRowDataEntity.setBillTypeName(billTypeName.get(bgControlRecord.getEntityNumber()));
                bizRowDataEntity.setBizId(bgControlRecord.getBizId());
                bizRowDataEntity.setChangeTypeMemNumber(changeMember.getNumber());
                bizRowDataEntity.setBiznumber(bgControlRecord.getBizNumber());
                // Extra field values are keyed by bill number, matching the keys built in
                // getBillShowFiledValue.
                bizRowDataEntity.setBillShowFiledValue(billShowFiledValue.get(bgControlRecord.getBizNumber()));
                bizRowDataEntity.setUserId(bgControlRecord.getCreator());
                bizRowDataEntity.setUserName(usernameMap.get(bgControlRecord.getCreator()));
                bizRowDataEntity.setCreatetime(bgControlRecord.getCreateTime());
                // This key groups the rows for export and must equal the key built from the main
                // grid row.
                bizRowDataEntity.setMemberKey(getMemberKeyByControlRecord(bgControlRecord, showDimensionList));
                String operationName = bgControlRecord.getOperation();
                // The registered operation name is used when the entity and operation pair is
                // registered; otherwise the raw operation code is shown.
                if (operationNameMap.get(bgControlRecord.getEntityNumber() + "_" + bgControlRecord.getOperation()) != null) {
                    operationName = operationNameMap.get(bgControlRecord.getEntityNumber() + "_" + bgControlRecord.getOperation());
                }
                bizRowDataEntity.setOperation(operationName);
                // 判断 异期单据
                Long occPeriodId = bgControlRecord.getOccPeriodId();
                Long curPeriodId = bgControlRecord.getMember("BudgetPeriod").getId();
                // A record whose occupied period differs from its budget period is a
                // different-period record. Its amount is shown only as a write-off, it gets no
                // related bill numbers, and it never merges.
                if (IDUtils.isNotEmptyLong(occPeriodId) && !IDUtils.equals(occPeriodId, curPeriodId)) {
                    bizRowDataEntity.setDiffPeriod(true);
                    //设置行数据
                    if ("Occupation".equals(changeMember.getNumber())) {
                        bizRowDataEntity.setNwriteoff(amount);
                    } else if ("Execute".equals(changeMember.getNumber())) {
                        bizRowDataEntity.setNwriteexecute(amount);
                    }
                } else {
                    //初始化本期金额数据
                    if ("Occupation".equals(changeMember.getNumber())) {
                        bizRowDataEntity.setOccupy(amount);
                        // For occupation, the remaining occupancy is the amount plus the related
                        // amount; for example, 100 plus -50 gives 50. It stays empty when no
                        // related record exists.
                        BigDecimal relAmount = relBillNwrifAmount.get(bgControlRecord.getMemberKey(false) + bizId);
                        if (relAmount != null) {
                            bizRowDataEntity.setNwriteoff(relAmount);
                            bizRowDataEntity.setNleftoccupy(amount.add(relAmount));
                        }
                    } else if ("Execute".equals(changeMember.getNumber())) {
                        bizRowDataEntity.setExecute(amount);
                        BigDecimal relAmount = relBillNwrifAmount.get(bgControlRecord.getMemberKey(false) + bizId);
                        if (relAmount != null) {
                            bizRowDataEntity.setNwriteexecute(relAmount);
                        }
                    }
                    // Related bill numbers are looked up by member key, change type number and
                    // this record's bill id, the same key getRelBillNumber built.
                    String relBillNumbers = relBillNumberStrMap.get(bgControlRecord.getMemberKey(true)
                            + changeMember.getNumber() + bizId);
                    bizRowDataEntity.setRelBillNumber(relBillNumbers);
                }
                bizRowDataEntities.add(bizRowDataEntity);
            }
        }
        // Merging runs after all rows are built and relies on the sorted order of the records.
        if (isNeedCombineDetailRow()) {
            bizRowDataEntities = combineControlRecords(bizRowDataEntities);
        }
        return bizRowDataEntities;
    }

    /**
     * 按显示维度拼接控制记录的成员编码作为键，忽略版本、数据类型、审计趋势、变动类型
     */
    private String getMemberKeyByControlRecord(BgControlRecord bgControlRecord, List<Dimension> showDimensionList) {
        // Joins the record's member numbers for the shown dimensions, skipping ignoreDim and null
        // numbers, with each number followed by an underscore. For example, Entity E1, Account A1
        // and BudgetPeriod P1 give E1_A1_P1_. It must match getMemberKeyByDimGroupInfo for the
        // same members.
        StringBuilder str = new StringBuilder();
        for (Dimension dimension : showDimensionList) {
            if (ignoreDim.contains(dimension.getNumber())) {
                continue;
            }
            String memNum = bgControlRecord.getMemberNumber(dimension.getNumber());
            if (memNum != null) {
                str.append(memNum).append("_");
            }
        }
        return str.toString();
    }


    /**
     * 按显示维度拼接行成员编码作为键，忽略版本、数据类型、审计趋势、变动类型
     */
    private String getMemberKeyByDimGroupInfo(Map<String, String> dimKeyValueMap, List<Dimension> showDimensionList) {
        // Builds the same key as getMemberKeyByControlRecord, but from a grid row's member map.
        // Both iterate the shown dimensions in the same order and skip the same dimensions.
        StringBuilder str = new StringBuilder();
        for (Dimension dimension : showDimensionList) {
            if (ignoreDim.contains(dimension.getNumber())) {
                continue;
            }
            String memNum = dimKeyValueMap.get(dimension.getNumber());
            if (memNum != null) {
                str.append(memNum).append("_");
            }
        }
        return str.toString();
    }

    /**
     * Reads names from eb_structofbill for the given entity numbers; an empty set skips the query.
     */
    private Map<String, String> getBillTypeName(Set<String> entityNumbers) {
        Map<String, String> billTypeName = new HashMap<>(16);
        if (!entityNumbers.isEmpty()) {
            QFilter filter = new QFilter("number", "in", entityNumbers);
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("eb_structofbill", "name, number", filter.toArray());
            for (DynamicObject obj : objs.values()) {
                billTypeName.put(obj.getString("number"), obj.getString("name"));
            }
        }
        return billTypeName;
    }

    /**
     * Only ids missing from the model cache are looked up in er_expenseitemedit. Such an id gets
     * its name when found there and otherwise stays mapped to null.
     */
    private Map<Long, String> getReqAccountMember(Set<Long> reqAccountIds, IModelCacheHelper modelCacheHelper) {
        Map<Long, String> accountMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reqAccountIds)) {
            return accountMap;
        }
        for (Long reqAccountId : reqAccountIds) {
            Member member = modelCacheHelper.getMember("Account", reqAccountId);
            if (member == null) {
                accountMap.put(reqAccountId, null);
            }
        }
        if (!accountMap.isEmpty()) {
            QFilter filter = new QFilter("id", "in", accountMap.keySet());
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit", "id, name, number", filter.toArray());
            for (DynamicObject obj : objs.values()) {
                accountMap.put(obj.getLong("id"), obj.getString("name"));
            }
        }

        return accountMap;
    }

    /**
     * Works like getReqAccountMember, but looks up the ids missing from the cache in bos_org.
     */
    private Map<Long, String> getReqOrgUnitMember(Set<Long> reqOrgUnitIds, IModelCacheHelper modelCacheHelper) {
        Map<Long, String> reqOrgUnitMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reqOrgUnitIds)) {
            return reqOrgUnitMap;
        }
        for (Long reqOrgUnitId : reqOrgUnitIds) {
            Member member = modelCacheHelper.getMember("Entity", reqOrgUnitId);
            if (member == null) {
                reqOrgUnitMap.put(reqOrgUnitId, null);
            }
        }
        QFilter filter = new QFilter("id", "in", reqOrgUnitMap.keySet());
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("bos_org", "id, name, number", filter.toArray());
        for (DynamicObject obj : objs.values()) {
            reqOrgUnitMap.put(obj.getLong("id"), obj.getString("name"));
        }

        return reqOrgUnitMap;
    }

    /**
     * 获取用户名称
     */
    private Map<Long, String> queryUserName(List<BgControlRecord> bgControlRecords) {
        // Maps creator ids to names from bos_user. Creators without a user row get no entry, so
        // their name cell is empty.
        Map<Long, String> usernameMap = new HashMap<>(16);
        List<Long> userIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(bgControlRecords)) {
            return usernameMap;
        }
        bgControlRecords.forEach(e -> userIds.add(e.getCreator()));
        DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "name,id",
                new QFilter("id", "in", userIds).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject object : query) {
                usernameMap.put(object.getLong("id"), object.getString("name"));
            }
        }
        return usernameMap;
    }

    /**
     * 获取操作名称
     */
    private Map<String, String> queryOperationName(List<BgControlRecord> bgControlRecords) {
        // Queries registered operation names whose entity is any of the records' entities and
        // whose number is any of their operations. The filter also matches pairs that no record
        // has, and the entity_operation key keeps the pairs apart.
        Map<String, String> operationNameMap = new HashMap<>(16);
        List<String> entityNumbers = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        if (CollectionUtils.isEmpty(bgControlRecords)) {
            return operationNameMap;
        }
        bgControlRecords.forEach(e -> {
            entityNumbers.add(e.getEntityNumber());
            numbers.add(e.getOperation());
        });
        QFilter qFilter1 = new QFilter("fieldtable", "in", entityNumbers);
        QFilter qFilter2 = new QFilter("number", "in", numbers);

        String selectFiled = "fieldtable,number,name";
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg", selectFiled, new QFilter[]{qFilter1, qFilter2});
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject object : query) {
                String entitynumber = object.getString("fieldtable");
                String operationNumber = object.getString("number");
                String operationName = object.getString("name");
                operationNameMap.put(entitynumber + "_" + operationNumber, operationName);
            }
        }
        return operationNameMap;
    }

    /**
     * For non-EB models, the control business model id is parsed from the table name; for example,
     * t_eb_cr123 gives 123. When the model has no dimensions, the control dimensions are queried,
     * and for non-EB models the model's dimensions are narrowed to them.
     */
    private BizModel getBizModel(String crTable) {
        BizModel model = new BizModel(ModelUtils.getModel(this.getModelId()));
        if (!model.isEBByModel() && crTable.startsWith("t_eb_cr")) {
            //t_eb_cr后面的数字是控制业务模型id
            model.setControlBusModelId(Long.valueOf(crTable.replaceFirst("t_eb_cr", "")));
        }

        if (model.getDimensions() == null || model.getDimensions().isEmpty()) {
            BgControlUtils.queryControlDimension(model);
            if (!model.isEBByModel() && model.getControlDims() != null) {
                List<kd.epm.eb.common.model.Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(model, false);
                dimensions = model.filterControlDims(dimensions);
                model.setDimension(dimensions);
            }
        }
        return model;
    }

    /**
     * Merges runs of adjacent rows that have the same group key when neither row is a
     * different-period row. On the first merge, a clone of the leading row without write-offs
     * becomes its first detail, and the row becomes a summary. Each following row becomes a
     * detail: its occupy and execute are added, distinct units and accounts are joined, and its
     * write-offs move to the summary. For example, occupy 100 and 50 merge into 150 with two
     * details.
     */
    private List<BizRowDataEntity> combineControlRecords(List<BizRowDataEntity> bizRowDataEntities) {
        if (CollectionUtils.isEmpty(bizRowDataEntities)) {
            return bizRowDataEntities;
        }
        Iterator<BizRowDataEntity> iterator = bizRowDataEntities.iterator();
        List<BizRowDataEntity> afterCombineBizRowData = new ArrayList<>(bizRowDataEntities.size());
        // The first row starts the first run; the empty case has already returned.
        BizRowDataEntity lastRow = iterator.next();
        String lastKey = lastRow.getGroupKey();

        afterCombineBizRowData.add(lastRow);
        while (iterator.hasNext()) {
            BizRowDataEntity curRow = iterator.next();
            String curKey = curRow.getGroupKey();
            // 异期单据或分组键不同时不合并
            if (lastRow.isDiffPeriod() || curRow.isDiffPeriod() || !curKey.equals(lastKey)) {
                afterCombineBizRowData.add(curRow);
                // 更新上一行的 lastKey 和 lastRow
                lastKey = curKey;
                lastRow = curRow;
                continue;
            }
            if (lastRow.getDetailRecord() == null) {
                BizRowDataEntity cloneRow = lastRow.clone();
                // 清除克隆体中的这些字段
                cloneRow.setNwriteoff(null);
                cloneRow.setNwriteexecute(null);
                lastRow.addDetailRecord(cloneRow);
                lastRow.setCollect(true);
            }
            // The current row becomes a detail but is not added to the output, so it appears only
            // when the summary is expanded.
            lastRow.addDetailRecord(curRow);
            // 拼接不同的组织和科目
            lastRow.setOrgunit(appendDiffMember(lastRow.getOrgunit(), curRow.getOrgunit()));
            lastRow.setAccount(appendDiffMember(lastRow.getAccount(), curRow.getAccount()));
            // 汇总累加
            lastRow.addOccupy(curRow.getOccupy());
            // 冲销数取当前行的值
            lastRow.setNwriteoff(curRow.getNwriteoff());
            lastRow.addExecute(curRow.getExecute());
            // 冲销数取当前行的值
            lastRow.setNwriteexecute(curRow.getNwriteexecute());
            // 清空当前明细行的冲销数
            curRow.setNwriteoff(null);
            curRow.setNwriteexecute(null);
        }
        return afterCombineBizRowData;
    }

    /**
     * When a summary node is expanded, decodes its serialized detail rows and inserts them under
     * that row. A row without detail_info does nothing.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        int rowKey = evt.getRowKey();
        Object detailInfo = this.getModel().getValue("detail_info", rowKey);
        if (detailInfo != null && StringUtils.isNotEmpty(detailInfo.toString())) {
            List<BizRowDataEntity> detailRowEntities = SerializationUtils.deSerializeFromBase64(detailInfo.toString());
            if (CollectionUtils.isEmpty(detailRowEntities)) {
                return;
            }
            this.getModel().beginInit();
            // The detail rows are inserted after the parent row key, and rowIndex gives their
            // positions in order.
            int[] rowIndex = this.getModel().batchInsertEntryRow(BIZ_ENTRYENTITY, rowKey, detailRowEntities.size());
            int i = 0;
            for (BizRowDataEntity detailRowData : detailRowEntities) {
                fillBizRowEntryEntityInfo(detailRowData, rowIndex[i]);
                i++;
            }
            this.getModel().endInit();
            this.getView().updateView(BIZ_ENTRYENTITY);
        }
    }

    /**
     * Replaces all record rows at once; an empty list leaves the grid empty.
     */
    private void updateBizRowDataEntity(List<BizRowDataEntity> bizRowDataEntities) {
        this.getModel().beginInit();
        this.getModel().deleteEntryData(BIZ_ENTRYENTITY);
        if (bizRowDataEntities.size() > 0) {
            int[] rows = this.getModel().batchCreateNewEntryRow(BIZ_ENTRYENTITY, bizRowDataEntities.size());
            int i = 0;
            for (BizRowDataEntity bizRowDataEntity : bizRowDataEntities) {
                fillBizRowEntryEntityInfo(bizRowDataEntity, rows[i]);
                i++;
            }

        }
        this.getModel().endInit();
        this.getView().updateView(BIZ_ENTRYENTITY);
    }

    /**
     * Reads the configured extra bill fields for each bill. Numeric bill ids are grouped by
     * entity, and for each entity the fields it has, plus its bill number field, are queried by
     * id. Combo values become their captions and dates are formatted. Each value goes to its
     * field's index so that column f_billshowfiled<i> lines up, and the result is keyed by bill
     * number.
     */
    private Map<String, String[]> getBillShowFiledValue(List<BgControlRecord> bgControlRecords) {
        //<单据类型,<单据id>>
        Map<String, Set<Long>> entityToBillIdMap = new HashMap<>(16);
        for (BgControlRecord bgControlRecord : bgControlRecords) {
            String entityNumber = bgControlRecord.getEntityNumber();
            String bizId = bgControlRecord.getBizId();
            try {
                Long billIdValue = IDUtils.toLong(bizId);
                if (IDUtils.isNotEmptyLong(billIdValue)) {
                    Set<Long> billIds = entityToBillIdMap.computeIfAbsent(entityNumber, e -> new HashSet<>(16));
                    billIds.add(billIdValue);
                }
            } catch (Exception e) {
                // Ids that cannot be converted are logged and left out.
                log.info("getBillShowFiledValue:" + e.toString());
            }
        }
        //<单据编码,单据展示字段的值>
        Map<String, String[]> billShowFiledValue = new HashMap<>(16);
        // Calling updateBillShowField here also refreshes the column captions and their
        // visibility.
        List<String> needShowFiled = updateBillShowField();
        if (needShowFiled.size() == 0) {
            return billShowFiledValue;
        }
        Map<String, String> comboItemKeyValues = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : entityToBillIdMap.entrySet()) {
            String entityNumber = entry.getKey();
            Set<Long> billIds = entry.getValue();
            DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (dynamicObjectType == null) {
                continue;
            }
            Set<String> billWholeFiled = dynamicObjectType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
            // The entity type is cast to a bill type to find its bill number field, and entities
            // without one are skipped.
            String billNumberField = ((BillEntityType) dynamicObjectType).getBillNo();
            if (StringUtils.isEmpty(billNumberField)) {
                continue;
            }
            //过滤对应单据包含的字段,同时去掉包含分录的字段
            Set<String> queryFiled = new HashSet<>(needShowFiled);
            // Only the part before a dot must be a property of the bill, so entry.amount is
            // checked by entry.
            queryFiled.removeIf(e -> !billWholeFiled.contains(e.split("\\.")[0]));
            //添加编码字段
            queryFiled.add(billNumberField);
            if (queryFiled.size() == 0) {
                continue;
            }
            //获取下拉字段对应的名称
            for (String field : queryFiled) {
                DynamicProperty property = dynamicObjectType.getProperty(field);
                if (property instanceof ComboProp) {
                    List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                    if (CollectionUtils.isNotEmpty(comboItems)) {
                        comboItems.forEach(
                                item -> {
                                    // Captions are keyed by property name plus stored value and
                                    // shared across entities.
                                    String s = comboItemKeyValues.put(property.getName() + item.getValue(), item.getName().getLocaleValue());
                                }
                        );
                    }
                }
            }
            DynamicObjectCollection billInfo;
            try {
                billInfo = QueryServiceHelper.query(entityNumber,
                        StringUtils.join(queryFiled.toArray(), ","),
                        new QFilter("id", "in", billIds).toArray());
            } catch (Exception e) {
                // A failing query, for example one with a configured field the bill cannot select,
                // shows a tip and returns the values gathered so far.
                this.getView().showTipNotification(ResManager.loadResFormat("联查执行记录扩展页面‘单据另外展示字段’下拉项配置有误，请检查。【%1】",
                        "RelQueryExecuteRecordPlugin_40", "epm-eb-formplugin", e.toString()));
                return billShowFiledValue;
            }
            if (CollectionUtils.isNotEmpty(billInfo)) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (int i = 0; i < needShowFiled.size(); i++) {
                    // Fields missing from this bill leave their slot null.
                    if (queryFiled.contains(needShowFiled.get(i))) {
                        DynamicProperty property = dynamicObjectType.getProperty(needShowFiled.get(i));
                        if (property instanceof ComboProp) {
                            for (DynamicObject object : billInfo) {
                                // The array has one slot per configured field and is created the
                                // first time a bill number appears.
                                String[] values = billShowFiledValue.computeIfAbsent(object.getString(billNumberField), (e) -> new String[needShowFiled.size()]);
                                values[i] = comboItemKeyValues.get(property.getName() + object.getString(needShowFiled.get(i)));
                            }
                        } else if (property instanceof DateProp) {
                            for (DynamicObject object : billInfo) {
                                String[] values = billShowFiledValue.computeIfAbsent(object.getString(billNumberField), (e) -> new String[needShowFiled.size()]);
                                values[i] = object.getDate(needShowFiled.get(i)) == null ? "" : dateFormat.format(object.getDate(needShowFiled.get(i)));
                            }
                        } else {
                            for (DynamicObject object : billInfo) {
                                String[] values = billShowFiledValue.computeIfAbsent(object.getString(billNumberField), (e) -> new String[needShowFiled.size()]);
                                values[i] = object.getString(needShowFiled.get(i));
                            }
                        }
                    }
                }
            }
        }
        return billShowFiledValue;
    }

    /**
     * 更新单据另外展示字段
     */
    private List<String> updateBillShowField() {
        // Maps up to ten configured extra fields onto columns f_billshowfiled0 to f_billshowfiled9
        // in order, gives them their captions and hides the unused columns. The returned field
        // keys share those indices.
        List<String> needShowFiled = new ArrayList<>(10);

        Map<String, LocaleString> billShowFiledName = getBillShowFiledName();
        Iterator<Map.Entry<String, LocaleString>> iterator = billShowFiledName.entrySet().iterator();
        Set<String> visibleField = new HashSet<>(5);
        Set<String> noVisibleField = new HashSet<>(5);
        for (int i = 0; i < 10; i++) {
            String colKey = "f_billshowfiled" + i;
            if (iterator.hasNext()) {
                visibleField.add(colKey);
                Map.Entry<String, LocaleString> next = iterator.next();
                TextEdit entrControl = this.getControl(colKey);
                entrControl.setCaption(billShowFiledName.get(next.getKey()));
                //设置单据展示字段’顺序同过滤面板下拉顺序
                needShowFiled.add(next.getKey());
            } else {
                noVisibleField.add(colKey);
            }
        }
        //修改列展示和隐藏
        if (CollectionUtils.isNotEmpty(visibleField)) {
            this.getView().setVisible(true, visibleField.toArray(new String[0]));
        }
        if (CollectionUtils.isNotEmpty(noVisibleField)) {
            this.getView().setVisible(false, noVisibleField.toArray(new String[0]));
        }
        return needShowFiled;
    }

    private Map<String, LocaleString> getBillShowFiledName() {
        //过滤面板配置的单据展示字段
        Map<String, LocaleString> billShowFiledName = new LinkedHashMap(16);
        // The default value of the billshowfield multi-combo holds the configured field keys,
        // separated by commas.
        MulComboProp mulComboProp = (MulComboProp) ((MulComboEdit) this.getControl("billshowfield")).getProperty();
        Object billShowFieldStr = mulComboProp.getDefValue();
        List<ValueMapItem> comboItems = mulComboProp.getComboItems();
        //<单据展示字段字段名称，单据展示字段字段描述>
        Map<String, LocaleString> fieldNameMap = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName));
        // Empty parts are skipped and unknown keys dropped; for example, ,billno,,amount, keeps
        // billno and amount if both are combo items. At most ten keys are kept, in their
        // configured order.
        String[] split = billShowFieldStr.toString().split(",");
        for (String str : split) {
            if (!str.isEmpty() && !str.startsWith(",")) {
                if (billShowFiledName.size() < 10 && fieldNameMap.containsKey(str))
                    billShowFiledName.put(str, fieldNameMap.get(str));
            }
        }
        return billShowFiledName;
    }

    /**
     * Copies a display row into the record grid row at rowIndex. Summary rows are also flagged as
     * group nodes and get their details serialized.
     */
    private void fillBizRowEntryEntityInfo(BizRowDataEntity bizRowDataEntity, int rowIndex) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(BIZ_ENTRYENTITY, rowIndex);
        entryRowEntity.set("f_entity", bizRowDataEntity.getOrgunit());
        entryRowEntity.set("f_account", bizRowDataEntity.getAccount());
        entryRowEntity.set("f_period", bizRowDataEntity.getPeriod());
        entryRowEntity.set("f_currency", bizRowDataEntity.getCurrency());
        entryRowEntity.set("f_entitynumber", bizRowDataEntity.getBillTypeName());
        entryRowEntity.set("f_billentitynumber", bizRowDataEntity.getEntityNumber());
        entryRowEntity.set("f_bizid", bizRowDataEntity.getBizId());
        entryRowEntity.set("f_biznumber", bizRowDataEntity.getBiznumber());
        entryRowEntity.set("t_creator_id", bizRowDataEntity.getUserId());
        entryRowEntity.set("f_createtime", bizRowDataEntity.getCreatetime());
        entryRowEntity.set("f_operation", bizRowDataEntity.getOperation());
        entryRowEntity.set("f_refbiznumber", bizRowDataEntity.getRelBillNumber());
        entryRowEntity.set("f_changetypememnumber", bizRowDataEntity.getChangeTypeMemNumber());
        entryRowEntity.set("f_occupy", bizRowDataEntity.getOccupy());
        entryRowEntity.set("f_nwriteoff", bizRowDataEntity.getNwriteoff());
        entryRowEntity.set("f_nleftoccupy", bizRowDataEntity.getNleftoccupy());
        entryRowEntity.set("f_execute", bizRowDataEntity.getExecute());
        entryRowEntity.set("f_nwriteexecute", bizRowDataEntity.getNwriteexecute());
        //设置单据扩展字段
        String[] billShowFiledValue = bizRowDataEntity.getBillShowFiledValue();
        // Extra field values go to f_billshowfiled<i> by their index.
        if (billShowFiledValue != null && billShowFiledValue.length > 0) {
            for (int i = 0; i < billShowFiledValue.length; i++) {
                entryRowEntity.set("f_billshowfiled" + i, billShowFiledValue[i]);
            }
        }

        //合并行的信息
        if (bizRowDataEntity.isCollect()) {
            //设置为分组
            entryRowEntity.set("isgroupnode", true);
            // 设置详情信息
            entryRowEntity.set("detail_info", SerializationUtils.serializeToBase64(bizRowDataEntity.getDetailRecord()));
        }
    }

    /**
     * Returns the indexes of the selected rows in the main grid.
     */
    private int[] getSelectRow() {
        EntryGrid entryGrid = this.getControl(MIAN_ENTRYENTITY);
        return entryGrid.getSelectRows();
    }

    /**
     * Only model and dataset changes are dispatched; changes to other fields do nothing here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (key) {
            case "model": {
                toDealModelChange(changeSet[0]);
                break;
            }
            case "dataset": {
                toDealDataSetChange();
                break;
            }
            default:
                break;
        }
    }


    /**
     * The multiSelOne selection page returns the id of the chosen bill.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("multiSelOne".equals(backKey) && returnData != null) {
            mulRelBillSelClose(returnData);
        }
    }

    /**
     * 多张关联单据中选中一张后的处理
     */
    private void mulRelBillSelClose(Object returnData) {
        // The returned value is a bill id, so the lookup by id gives entity and number, and the
        // bill is opened with that id.
        if (returnData instanceof String) {
            String selectBillId = returnData.toString();
            String[] curBillInfo = getCurBillInfo(selectBillId);
            if(curBillInfo!=null && curBillInfo.length==2){
                // 打开单据的功能
                openBill(curBillInfo[0], selectBillId);
            }
        }
    }

    private void toDealModelChange(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
    }
    private void toDealDataSetChange() {
    }

    /**
     * 打开预算占用单据页面
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // A bill number link opens the bill itself, and a related bill link opens the related bill
        // or a chooser.
        super.hyperLinkClick(evt);
        String fieldName = evt.getFieldName();
        if ("f_biznumber".equals(fieldName)) {
            // 预算占数的编码,直接打开单据
            openCurBill(evt);
        } else if ("f_refbiznumber".equals(fieldName)) {
            // 处理关联业务单据
            openRelBill(evt);
        }

    }

    /**
     * 直接打开
     */
    private void openCurBill(HyperLinkClickEvent evt) {
        // The lookup by bill number returns the entity and the bill id.
        int rowIndex = evt.getRowIndex();
        String billNumber = (String) this.getModel().getValue("f_biznumber", rowIndex);
        String[] curBillInfo = getCurBillInfo(billNumber);
        if(curBillInfo!=null && curBillInfo.length==2){
            openBill(curBillInfo[0], curBillInfo[1]);
        }
    }

    private void openRelBill(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String relBillNumberStr = (String) this.getModel().getValue("f_refbiznumber", rowIndex);
        if (StringUtils.isEmpty(relBillNumberStr)) {
            return;
        }
        // Several semicolon-joined numbers open the selection page, and a single number opens its
        // bill directly.
        if (relBillNumberStr.contains(";")) {
            String[] relBillNumbers = relBillNumberStr.split(";");
            openMulRelBillSelPage(relBillNumbers);
        } else {
            String[] curBillInfo = getCurBillInfo(relBillNumberStr);
            if(curBillInfo!=null && curBillInfo.length==2){
                openBill(curBillInfo[0], curBillInfo[1]);
            }
        }
    }

    /**
     * 打开多选一界面
     */
    private void openMulRelBillSelPage(String[] relBillNumbers) {
        // Offers items that map bill id to bill number. Numbers not in the cache are left out, and
        // equal ids collapse into one item.
        Map<String,String[]> billInfos = getBillInfos();
        //把单据id作为key
        Map<String, String> items = new HashMap<>(relBillNumbers.length);
        for (String relBillNumber : relBillNumbers) {
            String[] billInfo = billInfos.get(relBillNumber);
            if (billInfo != null && billInfo.length == 2) {
                items.put(billInfo[1],relBillNumber);
            }
        }
        FormShowParameter multiSelOneFormShowPram = MultiSelOneFormPlugin.getMultiSelOneFormShowPram(this, items, ResManager.loadKDString("请选择一张单据", "RelQueryExecuteRecordPlugin_4", "epm-eb-formplugin"));
        getView().showForm(multiSelOneFormShowPram);
    }

    /**
     * 新标签页打开
     */
    private void openBill(String entityNumber, String billId) {
        // A bill id that cannot be converted is logged and checked as 0.
        Long aLongId = 0L;
        try {
            aLongId = IDUtils.toLong(billId);
        } catch (Exception e) {
            log.info("openBill:" + e.toString());
        }
        // The view check returns the app id to check rights against, or an empty value, in which
        // case nothing opens.
        String appId = BillPreOpenCheckUtil.getInstance().checkViewPerm(entityNumber, aLongId, this.getView());
        if (StringUtils.isNotEmpty(appId)) {
            Map<String, Object> openParameter = new HashMap<>();
            Map<String, Object> customParams = new HashMap<>();
            openParameter.put("formId", entityNumber);
            openParameter.put("pkId", billId);
            customParams.put("checkRightAppId", appId);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCustomParams(customParams);
            // The bill opens in a new main tab in view status.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }


    /**
     * 所有操作的监听实现
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Display buttons store their key so later searches keep the mode, then relabel the
        // current rows without a new query.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_EXPORT:
                exportData(false);
                break;
            case BTN_EXPORT_ALL:
                exportData(true);
                break;
            case BTN_SHOWNAME:
            case BTN_SHOWNUMBER:
            case BTN_SHOWNUMNAME:
                this.getPageCache().put(MEM_DISTYPE, itemKey);
                updateDimMemberDisplayProp(itemKey);
                break;
            case BTN_REFRESH:
                search((SearchEvent) null);
                break;
            case BTN_LOADMORE:
                loadMoreData();
                break;
            default:
                break;
        }
    }

    /**
     * Loads more only when the last search stopped at the row cap; otherwise it shows that all
     * members are loaded. The follow-up search lifts the cap and then clears the flag. Failures
     * are rethrown as business exceptions, and the loading mask is hidden either way.
     */
    private void loadMoreData() {
        //找出隐藏的成员重新加载数据
        if(isNeedLoadMore()){
            try {
                //显示加载动画
                this.getView().showLoading(new LocaleString(
                        ResManager.loadKDString("正在加载...", "RelQueryExecuteRecordPlugin_35", "epm-eb-formplugin")));
                searchData(true);
                setNeedLoadMore(false);
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            } finally {
                this.getView().hideLoading();
            }
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。","RelQueryExecuteRecordPlugin_34", "epm-eb-formplugin"));
        }
    }
    /**
     * Rewrites the member columns of the existing main rows from their stored member maps without
     * a new query. Rows without the map are skipped.
     */
    private void updateDimMemberDisplayProp(String displayType) {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        this.getModel().beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MIAN_ENTRYENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getModel().endInit();
            return;
        }
        for (DynamicObject entryRowEntity : entryEntity) {
            String dimKeyValueMapJson = entryRowEntity.getString("dimkeyvaluemap");
            if (dimKeyValueMapJson == null) {
                continue;
            }
            Map<String, String> dimMemberValMap = SerializationUtils.fromJsonString(dimKeyValueMapJson, Map.class);
            for (Map.Entry<String, String> entry : dimMemberValMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                Member member = modelCacheHelper.getMember(key, value);
                if (member != null) {
                    String memValue = getValueByDisplayType(member,displayType);
                    if (SysDimensionEnum.include(key, true)) {
                        entryRowEntity.set("e_"+key.toLowerCase(), memValue);
                    } else {
                        if (customDimKeyMap.get(key) != null) {
                            entryRowEntity.set("e_"+customDimKeyMap.get(key).toLowerCase(), memValue);
                        }
                    }
                }
            }
        }

        this.getModel().endInit();
        this.getView().updateView(MIAN_ENTRYENTITY);
    }

    /**
     * Returns numbers for the number button and number#name for the combined one, for example
     * E01#Sales. Names are returned otherwise, including for a null mode.
     */
    private String getValueByDisplayType(Member member,String displayType) {
        String value;
        if(BTN_SHOWNUMBER.equals(displayType)){
            value = member.getNumber();
        }else if(BTN_SHOWNUMNAME.equals(displayType)){
            value = member.getNumber() + "#" + member.getName();
        }else {
            value = member.getName();
        }
        return value;
    }

    /**
     * 导出数据流程，筛选出当前导出的数据，根据不同的数据模板生成Excel,上传到临时文件并下载
     *
     * @param isAll 是否导出全部数据
     */
    private void exportData(boolean isAll) {
        //1.初始化行数据
        List<DynamicObject> entityList = getMainEntityList(isAll);
        // Without rows to export, the tip has already been shown and no workbook is built.
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }

        //2.创建一个Excel对象
        XSSFWorkbook excelBook = new XSSFWorkbook();
        //3.处理数据
        Map<String, List<BizRowDataEntity>> rowControlRecords = getRowControlRecords(isAll, true);

        // Records are fetched for the same rows as the export, with the export cap.
        handleData(excelBook, entityList, rowControlRecords, getMainRowHeader(), getBizRowHeader(), getMainRowProps());
        //4.导出Excel
        exportEntity(excelBook);
    }

    /**
     * Returns all rows or only the selected ones; an empty result comes with a tip.
     */
    private List<DynamicObject> getMainEntityList(boolean isAll) {
        // 初始化需要导出明细数据的List
        List<DynamicObject> entityList = new ArrayList<>(10);
        if (isAll) {
            //获取全部纬度数据
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MIAN_ENTRYENTITY);
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                entityList.addAll(entryEntity);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据。", "RelQueryExecuteRecordPlugin_38", "epm-eb-formplugin"));
            }
        } else {
            int[] selectRows = getSelectRow();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "RelQueryExecuteRecordPlugin_5", "epm-eb-formplugin"));
            } else {
                for (int selectRow : selectRows) {
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MIAN_ENTRYENTITY, selectRow);
                    entityList.add(entryRowEntity);
                }
            }
        }
        return entityList;
    }

    /**
     * Groups the record rows by member key, the same key that handleData rebuilds from each main
     * row.
     */
    private Map<String, List<BizRowDataEntity>> getRowControlRecords(boolean isAll, boolean isExport) {
        List<BizRowDataEntity> bizRowDataEntities = getBizRowDataEntities(isAll, isExport);
        Map<String, List<BizRowDataEntity>> relBizRowDataEntities = new HashMap<>(16);
        for (BizRowDataEntity bizRowDataEntity : bizRowDataEntities) {
            List<BizRowDataEntity> curMemberKeyRelBizRowData = relBizRowDataEntities.computeIfAbsent(bizRowDataEntity.getMemberKey(), e -> new ArrayList<>(10));
            curMemberKeyRelBizRowData.add(bizRowDataEntity);
        }
        return relBizRowDataEntities;
    }


    /**
     * 获取单据中个维度数据列
     */
    private String[] getMainRowProps() {
        //维度
        StringBuilder mainRowProps = new StringBuilder("e_entity,e_account,e_budgetperiod");
        // Fixed columns come first: entity, account and budget period. Then come one e_custom<i>
        // per custom dimension, the columns from version to metric, internal company when it is
        // shown, and the amounts. With two custom dimensions, the custom part is
        // e_custom0,e_custom1.
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        for (int i = 0; i < customDimKeyMap.size(); i++) {
            mainRowProps.append(",").append("e_").append("custom").append(i);
        }
        mainRowProps.append(",e_version,e_datatype,e_audittrail,e_changetype,e_currency,e_metric,");
        List<String> orderDimNumbers = getOrderDimNumbers();
        if (orderDimNumbers.contains(SysDimensionEnum.InternalCompany.getNumber())) {
            mainRowProps.append("e_").append(SysDimensionEnum.InternalCompany.getNumber().toLowerCase()).append(",");
        }
        // 预算数字段
        mainRowProps.append("e_budget,e_occupy,e_execute,e_initactual,e_budoccupy,e_balance");
        return mainRowProps.toString().split(",");
    }

    //获取业务控制行的表头
    private List<String> getBizRowHeader() {
        // The column order must match createBizRowDataCell, including one column per configured
        // extra field.
        List<String> bizRowHeader = new ArrayList<>(10);
        //业务单据数据
        bizRowHeader.add(ResManager.loadKDString("业务组织", "RelQueryExecuteRecordPlugin_6", "epm-eb-formplugin"));
        bizRowHeader.add(ResManager.loadKDString("费用项目", "RelQueryExecuteRecordPlugin_7", "epm-eb-formplugin"));
        bizRowHeader.add(ResManager.loadKDString("业务日期", "RelQueryExecuteRecordPlugin_8", "epm-eb-formplugin"));
        bizRowHeader.add(ResManager.loadKDString("币别", "RelQueryExecuteRecordPlugin_9", "epm-eb-formplugin"));
        bizRowHeader.add(ResManager.loadKDString("单据类型", "RelQueryExecuteRecordPlugin_10", "epm-eb-formplugin"));
        bizRowHeader.add(ResManager.loadKDString("单据编码", "RelQueryExecuteRecordPlugin_11", "epm-eb-formplugin"));
        //另外增加的单据展示字段
        Map<String, LocaleString> billShowFiledName = getBillShowFiledName();
        if(billShowFiledName.size()>0){
            for(LocaleString value : billShowFiledName.values()){
                bizRowHeader.add(value.getLocaleValue());
            }
        }

        bizRowHeader.add(ResManager.loadKDString("扣减申请人", "RelQueryExecuteRecordPlugin_12", "epm-eb-formplugin"));
        bizRowHeader.add(ResManager.loadKDString("扣减日期", "RelQueryExecuteRecordPlugin_13", "epm-eb-formplugin"));
        bizRowHeader.add(ResManager.loadKDString("扣减动作", "RelQueryExecuteRecordPlugin_14", "epm-eb-formplugin"));
        bizRowHeader.add(ResManager.loadKDString("关联单据编码", "RelQueryExecuteRecordPlugin_15", "epm-eb-formplugin"));

        bizRowHeader.add(ResManager.loadKDString("占用数", "RelQueryExecuteRecordPlugin_16", "epm-eb-formplugin"));
        bizRowHeader.add(ResManager.loadKDString("冲销占用数", "RelQueryExecuteRecordPlugin_17", "epm-eb-formplugin"));
        bizRowHeader.add(ResManager.loadKDString("执行数", "RelQueryExecuteRecordPlugin_18", "epm-eb-formplugin"));
        bizRowHeader.add(ResManager.loadKDString("冲销执行数", "RelQueryExecuteRecordPlugin_19", "epm-eb-formplugin"));
        return bizRowHeader;
    }


    //获取主行的表头
    private List<String> getMainRowHeader() {
        // Dimension names come in getOrderDimNumbers order and are followed by six amount headers.
        List<String> rowHeader = new ArrayList<>();
        List<String> orderDimNumbers = getOrderDimNumbers();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        //维度表头
        orderDimNumbers.forEach(
                dimNumber -> {
                    Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                    rowHeader.add(dimension.getName());
                }
        );

        //预算数字段
        rowHeader.add(ResManager.loadKDString("预算数", "RelQueryExecuteRecordPlugin_20", "epm-eb-formplugin"));
        rowHeader.add(ResManager.loadKDString("占用数", "RelQueryExecuteRecordPlugin_21", "epm-eb-formplugin"));
        rowHeader.add(ResManager.loadKDString("执行数", "RelQueryExecuteRecordPlugin_22", "epm-eb-formplugin"));
        rowHeader.add(ResManager.loadKDString("初始化实际数", "RelQueryExecuteRecordPlugin_23", "epm-eb-formplugin"));
        rowHeader.add(ResManager.loadKDString("调整在途预算", "RelQueryExecuteRecordPlugin_24", "epm-eb-formplugin"));
        rowHeader.add(ResManager.loadKDString("预算余额 ", "RelQueryExecuteRecordPlugin_25", "epm-eb-formplugin"));
        return rowHeader;
    }


    /**
     * @param excelBook       工作对象
     * @param entityList      需要导出的主行数据
     * @param rowControlRecords 行对应的控制记录
     * @param mainHeader        主行表头
     * @param bizHeader         控制记录行表头
     * @param mainRowProps   主行各列对应的字段
     */
    private void handleData(XSSFWorkbook excelBook, List<DynamicObject> entityList,
                            Map<String, List<BizRowDataEntity>> rowControlRecords,
                            List<String> mainHeader, List<String> bizHeader, String[] mainRowProps) {
        // 标题
        String billName = ResManager.loadKDString("联查执行记录", "RelQueryExecuteRecordPlugin_26", "epm-eb-formplugin");
        // 创建sheet对象
        XSSFSheet billSheet = excelBook.createSheet(billName);
        // 设置默认的列宽
        billSheet.setDefaultColumnWidth(20);
        // 第一行标题字体加粗背景色为浅蓝色
        CellStyle titleStyleCellStyle = getCellStyle(excelBook,true, false, true);
        // 数据头样式加粗（整体维度）
        CellStyle mainHeaderCellStyle = getCellStyle(excelBook,true, false, false);
        // 数据样式不加粗（整体维度）
        CellStyle mainDataCellStyle = getCellStyle(excelBook,false, false, false);
        // 数据头样式加粗（业务控制行）
        CellStyle bizHeaderCellStyle = getCellStyle(excelBook,true, true, false);
        // 数据样式不加粗（业务控制行）
        CellStyle bizDataCellStyle = getCellStyle(excelBook,false, true, false);

        // Row 0 holds the title and row 2 the main header; data starts at row 3.
        XSSFRow schemeRow = billSheet.createRow(0);
        this.createCell(schemeRow, 0,
                ResManager.loadKDString("examplecorp#预算执行记录", "RelQueryExecuteRecordPlugin_27", "epm-eb-formplugin")
                , titleStyleCellStyle);

        XSSFRow mainHeaderRow = billSheet.createRow(2);
        for (int i = 0; i < mainHeader.size(); i++) {
            this.createCell(mainHeaderRow, i, mainHeader.get(i), mainHeaderCellStyle);
        }

        // 数据处理
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //需要导出的行
        int rownum = 3;
        List<Dimension> showDimensionList = getShowDimensionList();
        // When more than 5000 member keys have records, outline grouping is turned off.
        boolean isExceedMaxGroupLimit = rowControlRecords.size() > MAX_EXPORT_GROUP_COUNT;

        for (DynamicObject dynamicObject : entityList) {
            //创建行数据
            XSSFRow mainDataRow = billSheet.createRow(rownum++);

            // Each main cell is read as a string from the field named in mainRowProps.
            for (int l = 0; l < mainRowProps.length; l++) {
                this.createCell(mainDataRow, l, dynamicObject.getString(mainRowProps[l]), mainDataCellStyle);
            }
            String dimGroupInfoJson = dynamicObject.getString("dimkeyvaluemap");
            if (StringUtils.isEmpty(dimGroupInfoJson)) {
                throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。", "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin"));
            }
            // The key is rebuilt from the row's member map to find that row's records.
            String memberKeyByDimGroupInfo = getMemberKeyByDimGroupInfo(SerializationUtils.fromJsonString(dimGroupInfoJson, Map.class), showDimensionList);
            //获取业务控制数据
            List<BizRowDataEntity> bizRowDataEntities = rowControlRecords.get(memberKeyByDimGroupInfo);
            if (CollectionUtils.isNotEmpty(bizRowDataEntities)) {
                {
                    // 更新业务控制行的列表头
                    XSSFRow bizHeaderRow = billSheet.createRow(rownum++);
                    for (int l = 0; l < bizHeader.size(); l++) {
                        this.createCell(bizHeaderRow, l, bizHeader.get(l), bizHeaderCellStyle);
                    }

                    // For a main row at 3 with two records, the record header is row 4 and the
                    // records are rows 5 and 6. The group spans 4 to 6, and the next main row is
                    // 7.
                    int fromGroupRow = bizHeaderRow.getRowNum();
                    int toGroupRow = bizHeaderRow.getRowNum();
                    // 更新业务控制行的数据
                    for (BizRowDataEntity bizRowDataEntity : bizRowDataEntities) {
                        // 创建业务控制行
                        XSSFRow bizDataRow = billSheet.createRow(rownum++);
                        createBizRowDataCell(bizDataCellStyle, bizRowDataEntity, bizDataRow, false, decimalFormat, dateFormat);
                        // A summary row is followed by its detail rows, which are indented.
                        if (bizRowDataEntity.isCollect()) {
                            List<BizRowDataEntity> detailRecord = bizRowDataEntity.getDetailRecord();
                            for (BizRowDataEntity bizRowData : detailRecord) {
                                // 创建明细业务控制行
                                XSSFRow detailRow = billSheet.createRow(rownum++);
                                createBizRowDataCell(bizDataCellStyle, bizRowData, detailRow, true, decimalFormat, dateFormat);

                            }
                        }
                        // The end of the group moves to the last row written, details included.
                        toGroupRow = rownum - 1;
                    }
                    if(!isExceedMaxGroupLimit){
                        //设置分组
                        billSheet.groupRow(fromGroupRow, toGroupRow);
                    }
                }
            }
        }

    }

    /**
     * Writes one record row. Amounts use two decimals, and null values become empty strings.
     */
    private void createBizRowDataCell(CellStyle bizDataCellStyle, BizRowDataEntity bizRowDataEntity, XSSFRow bizDataRow, boolean isCollectRow, DecimalFormat decimalFormat, DateFormat dateFormat) {
        int i1 = 0;
        // Detail rows under a summary get six leading spaces in the unit cell.
        this.createCell(bizDataRow, i1++, isCollectRow?"      "+bizRowDataEntity.getOrgunit():bizRowDataEntity.getOrgunit(), bizDataCellStyle);
        this.createCell(bizDataRow, i1++, bizRowDataEntity.getAccount(), bizDataCellStyle);
        this.createCell(bizDataRow, i1++, bizRowDataEntity.getPeriod(), bizDataCellStyle);
        this.createCell(bizDataRow, i1++, bizRowDataEntity.getCurrency(), bizDataCellStyle);
        this.createCell(bizDataRow, i1++, bizRowDataEntity.getBillTypeName(), bizDataCellStyle);
        this.createCell(bizDataRow, i1++, bizRowDataEntity.getBiznumber(), bizDataCellStyle);
        //另外展示字段的值
        String[] billShowFiledValue = bizRowDataEntity.getBillShowFiledValue();
        // The extra field values take one column each, so headers and values stay aligned.
        if(billShowFiledValue!=null && billShowFiledValue.length>0){
            for(String value : billShowFiledValue){
                this.createCell(bizDataRow,i1++, value, bizDataCellStyle);
            }
        }
        this.createCell(bizDataRow, i1++, bizRowDataEntity.getUserName(), bizDataCellStyle);
        this.createCell(bizDataRow, i1++, bizRowDataEntity.getCreatetime()==null?"":dateFormat.format(bizRowDataEntity.getCreatetime()), bizDataCellStyle);
        this.createCell(bizDataRow, i1++, bizRowDataEntity.getOperation(), bizDataCellStyle);
        this.createCell(bizDataRow, i1++, bizRowDataEntity.getRelBillNumber(), bizDataCellStyle);
        this.createCell(bizDataRow, i1++, bizRowDataEntity.getOccupy()==null?"":decimalFormat.format(bizRowDataEntity.getOccupy()), bizDataCellStyle);
        this.createCell(bizDataRow, i1++, bizRowDataEntity.getNwriteoff()==null?"":decimalFormat.format(bizRowDataEntity.getNwriteoff()), bizDataCellStyle);
        this.createCell(bizDataRow, i1++, bizRowDataEntity.getExecute()==null?"":decimalFormat.format(bizRowDataEntity.getExecute()), bizDataCellStyle);
        this.createCell(bizDataRow, i1, bizRowDataEntity.getNwriteexecute()==null?"":decimalFormat.format(bizRowDataEntity.getNwriteexecute()), bizDataCellStyle);
    }

    // 创建cell对象
    private void createCell(XSSFRow xssfRow, int cellNum, String cellValue, CellStyle cellStyle) {
        // Every cell is stored as a string, amounts included.
        XSSFCell cell = xssfRow.createCell(cellNum);
        cell.setCellValue(cellValue);
        cell.setCellStyle(cellStyle);
        cell.setCellType(CellType.STRING);
    }

    /**
     * The first flag sets bold. Record rows get a light grey fill, the title a blue fill, and
     * every style gets thin borders.
     */
    private CellStyle getCellStyle(XSSFWorkbook excelBook,boolean height, boolean blankBackGround, boolean isTitle) {
        XSSFCellStyle cellStyle = excelBook.createCellStyle();
        XSSFFont font = excelBook.createFont();
        // 设置字体加粗
        font.setBold(height);
        cellStyle.setFont(font);
        // 设置背景色
        if (blankBackGround) {
            cellStyle.setFillForegroundColor(new XSSFColor(new Color(240, 240, 240), new DefaultIndexedColorMap()));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        if (isTitle) {
            cellStyle.setFillForegroundColor(new XSSFColor(new Color(0, 176, 240), new DefaultIndexedColorMap()));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        // 设置边框样式
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);

        return cellStyle;
    }

    /**
     * 导出文件过程
     */
    private void exportEntity(XSSFWorkbook excelBook) {
        // Writes the workbook to memory, stores it as a temporary file and sends the client a
        // download action with its URL. Write and flush errors are only logged.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            try {
                excelBook.write(outStream);
            } catch (IOException e) {
                log.error(e);
            }
            try {
                outStream.flush();
            } catch (IOException e) {
                log.error(e);
            }
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(ResManager.loadKDString("联查执行记录.xlsx", "RelQueryExecuteRecordPlugin_28", "epm-eb-formplugin"), inStream, 10000);
            this.getView().getService(IClientViewProxy.class)
                    .addAction("download", url);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * 从页面自定义参数获取模型id
     */
    @Override
    public Long getModelId() {
        // Read from the custom parameter model on every call.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }


    /**
     * Read from the custom parameter dataset on every call.
     */
    public Long getDataSetId() {
        return  IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("dataset"));
    }

    /**
     * 获取维度与成员id的映射，优先取页面缓存，否则取自定义参数并缓存
     */
    private Map<String, List<Long>> getDimKeyValueMap() {
        // A cached map wins. Otherwise the base64 custom parameter is copied to the cache and
        // decoded, and with neither source the map is empty.
        String cacheDimKeyValueMap = this.getPageCache().get(CACHE_DIMKEYVALUEMAP);
        Object customParam = this.getView().getFormShowParameter().getCustomParam(CACHE_DIMKEYVALUEMAP);
        if (cacheDimKeyValueMap != null) {
            return SerializationUtils.deSerializeFromBase64(cacheDimKeyValueMap);
        } else {
            if (customParam != null) {
                this.getPageCache().put(CACHE_DIMKEYVALUEMAP, (String) customParam);
                return SerializationUtils.deSerializeFromBase64((String) customParam);
            }
        }
        return new HashMap<>();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs filterContainerSearchClickArgs) {
        super.filterContainerSearchClick(filterContainerSearchClickArgs);
    }

    /**
     * 查询区过滤事件的响应
     */
    public void search(SearchEvent event) {
        // Clearing the load-more flag first makes each new search start at the 10000-row cap.
        setNeedLoadMore(false);
        searchData(false);
    }

    /**
     * Runs only when every shown dimension has a selection. Both grids and the related caches are
     * cleared before loading.
     */
    private void searchData(Boolean isNeedLoadMore){
        // 判断有没有选择列表数据
        Map<String, List<String>> queryParam = getReportFilterApDimParams();
        if (isWholeDimInfo(queryParam)) {
            this.getModel().deleteEntryData(MIAN_ENTRYENTITY);
            this.getModel().deleteEntryData(BIZ_ENTRYENTITY);
            removeRelPageCache();
            initMainEntryData(queryParam,isNeedLoadMore);
        }
    }

    /**
     * 移除之前记录的页面缓存数据
     */
    private void removeRelPageCache() {
        this.getPageCache().remove(CACHE_ALL_ROWCONTROLRECORDS);
        this.getPageCache().remove(CACHE_RELBILL_CONTROLRECORDS);
    }

    /**
     * 判断控件的维度信息是否完整
     */
    private boolean isWholeDimInfo(Map<String, List<String>> queryParam) {
        // An empty map counts as incomplete, and so does any dimension with no members. Picking
        // the root of a system dimension, whose number equals the dimension number, shows a tip
        // and returns false at once. A complete filter collapses the panel.
        boolean isWholeDimInfo = queryParam.size() != 0;
        for (Map.Entry<String, List<String>> entry : queryParam.entrySet()) {
            List<String> value = entry.getValue();
            String dimNumber = entry.getKey();
            if (CollectionUtils.isEmpty(value)) {
                isWholeDimInfo = false;
                break;
            } else {
                if (value.contains(dimNumber) && SysDimensionEnum.include(dimNumber, true)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("维度【%1】不允许选择根节点。", "RelQueryExecuteRecordPlugin_30", "epm-eb-formplugin", entry.getKey()));
                    return false;
                }
            }
        }
        if (!isWholeDimInfo) {
            this.getView().showTipNotification(ResManager.loadKDString("请将维度筛选条件填写完整！","RelQueryExecuteRecordPlugin_31", "epm-eb-formplugin"));
        }
        ReportFilter reportFilter =  this.getControl("reportfilterap");
        reportFilter.setCollapse(isWholeDimInfo);
        return isWholeDimInfo;
    }

    /**
     * 获取过滤面板中各维度选中的成员编码 dimNumber:成员编码列表
     */
    private Map<String, List<String>> getReportFilterApDimParams() {
        // Multi-value controls give member numbers through fbasedataid.number and single-value
        // controls through number. Unset controls give an empty list.
        Map<String, List<String>> queryInfo = new HashMap<>(16);
        // 获取可以联查的维度参数
        Set<String> dimNums = getShowDimensionNums();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        for (String dimNumber : dimNums) {
            String controlKey = dimNumber.toLowerCase();
            if (!SysDimensionEnum.include(dimNumber, true)) {
                controlKey = customDimKeyMap.get(dimNumber);
            }
            Object dimMemDy = this.getModel().getValue(controlKey);
            List<String> dimMemberNums = new ArrayList<>();
            if (dimMemDy instanceof DynamicObjectCollection) {
                DynamicObjectCollection dimMembers = (DynamicObjectCollection) dimMemDy;
                dimMemberNums = dimMembers.stream().map(e -> e.getString("fbasedataid.number")).collect(Collectors.toList());
            } else if (dimMemDy instanceof DynamicObject) {
                DynamicObject dimMembers = (DynamicObject) dimMemDy;
                dimMemberNums.add(dimMembers.getString("number"));
            }
            queryInfo.put(dimNumber, dimMemberNums);
        }
        return queryInfo;
    }

    /**
     * 根据当前的查询参数获取主列表的行数据
     */
    private List<RowDataEntity> getMainRowDataEntities(Map<String, List<String>> queryParam, List<Map<String, String>> controlMembers,
                                                       Boolean isNeedLoadMore) {
        // Builds one main row per combination of all dimensions other than version, data type,
        // audit trail and change type. The row's amounts are filled from the cells of that
        // combination.
        List<RowDataEntity> rowDataEntities = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        String[] dimensionNums = modelCacheHelper.getDimensionNums(getDataSetId());
        boolean isExceedMaxLimit = false;
        boolean isExceedInitLimit = false;
        // Appends the fixed change types, audit trails, data type and version after the user's
        // choices, so the first entry of each list stays the user's choice.
        addOtherParams(queryParam);
        List<BGCell> cells = getOlapData(queryParam);

        // The first pass maps the full member key, over all dataset dimensions in dataset order,
        // to the cell value; cells without a value are skipped.
        Map<String, BigDecimal> memNumbersToValue = new HashMap<>(16);
        for (BGCell cell : cells) {
            Map<String, String> memberMap = cell.getMemberMap();
            Object value = cell.getValue();
            if (value == null) {
                continue;
            }
            List<String> dimMemNums = new ArrayList<>(dimensionNums.length);
            for (String dimensionNum : dimensionNums) {
                dimMemNums.add(memberMap.get(dimensionNum));
            }
            memNumbersToValue.put(StringUtils.join(dimMemNums.toArray(), "_"), ConvertUtils.toDecimal(value));
        }

        // 获取行数据的对象
        Map<String, RowDataEntity> rowDimGroupKeysMap = new HashMap<>(16);
        for (BGCell cell : cells) {
            Object value = cell.getValue();
            if (value == null) {
                continue;
            }
            Map<String, String> memberMap = cell.getMemberMap();
            //行数据分为占用、执行、预算的分组key
            String rowDimGroupKey = getRowDimGroupKey(dimensionNums, memberMap);
            Map<String, String> srcMemberMap = new HashMap<>(16);
            //通过当前控件中的维度分组
            List<String> srcMembers = new ArrayList<>(16);
            //通过分组key和原始数据获取维度和成员map
            for (String srcDimNumber : dimensionNums) {
                String srcMemberNumber = memberMap.get(srcDimNumber);
                srcMemberMap.put(srcDimNumber, srcMemberNumber);
                srcMembers.add(srcMemberNumber);
            }

            // The first cell of a combination creates its row, and later cells only add amounts to
            // it.
            RowDataEntity rowDataEntity = rowDimGroupKeysMap.get(rowDimGroupKey);
            if (rowDataEntity == null) {
                //如果超过上限且没有点击显示更多,分设置值
                if (rowDataEntities.size() >= MAX_ROW_COUNT && !isNeedLoadMore) {
                    // Past 10000 rows without load-more, new combinations are skipped and the
                    // load-more flag is set.
                    isExceedInitLimit = true;
                    setNeedLoadMore(true);
                    continue;
                }
                // Past 100000 rows, new combinations are skipped even when loading more.
                if (rowDataEntities.size() >= MAX_EXPORT_CONTROL_RECORD_ROW) {
                    isExceedMaxLimit = true;
                    continue;
                }
                rowDataEntity = new RowDataEntity();
                rowDataEntities.add(rowDataEntity);
                rowDimGroupKeysMap.put(rowDimGroupKey, rowDataEntity);

                // 【补充】行数据需要选择预算,更改维度，添加单独的查询条件
                Map<String, String> baseSrcMemberMap = new HashMap<>(16);
                baseSrcMemberMap.putAll(srcMemberMap);
                // The map added to controlMembers is the same object, so the overwrites below also
                // reach the balance query.
                controlMembers.add(baseSrcMemberMap);
                rowDataEntity.setDimMemberValueMap(baseSrcMemberMap);
                //设置行按钮选中成员
                baseSrcMemberMap.put("Version", queryParam.get("Version").get(0));
                baseSrcMemberMap.put("AuditTrail", queryParam.get("AuditTrail").get(0));
                baseSrcMemberMap.put("ChangeType", queryParam.get("ChangeType").get(0));
                baseSrcMemberMap.put("DataType", queryParam.get("DataType").get(0));
            }

            // 根据上面分组进行过滤，然后再筛选值进行展示,存在多条数据，只取一条
            BigDecimal cellAmount = memNumbersToValue.get(StringUtils.join(srcMembers.toArray(), "_"));
            if (cellAmount == null) {
                continue;
            }
            // The member combination picks the amount: occupation, execution or actual changes
            // under EntityInput, Actual and ACTUAL. A cell under BudgetOccupation is stored as its
            // absolute value.
            if (isOccupyNumber(srcMemberMap)) {
                rowDataEntity.setOccupy(cellAmount);
            } else if (isExcuteNumber(srcMemberMap)) {
                rowDataEntity.setExecute(cellAmount);
            } else if (isInitActual(srcMemberMap)) {
                rowDataEntity.setInitActual(cellAmount);
            } else if (isBudOccupy(srcMemberMap)) {
                rowDataEntity.setBudOccupy(cellAmount.abs());
            }
            // The cell whose members equal the row's map, which holds the user's first choices,
            // gives the budget.
            if(isBudget(rowDataEntity.getDimMemberValueMap(),srcMemberMap)){
                rowDataEntity.setBudget(ConvertUtils.toDecimal(value));
            }
        }

        // Rows are sorted by member numbers before they are shown.
        sortMainDataEntities(rowDataEntities);
        if (isExceedMaxLimit) {
            this.getView().showTipNotification(ResManager.loadKDString("最多展示10万行数据。", "RelQueryExecuteRecordPlugin_36", "epm-eb-formplugin"));
        }
        if(isExceedInitLimit){
            this.getView().showTipNotification(ResManager.loadResFormat("加载的行数超过最大加载行数：%1，如需查看更多信息，请使用[显示更多]查看",
                    "RelQueryExecuteRecordPlugin_37", "epm-eb-formplugin",MAX_ROW_COUNT));
        }
        return rowDataEntities;
    }

    /**
     * Joins the members of all dataset dimensions except the four fixed ones with underscores, for
     * example E1_A1_P1.
     */
    private String getRowDimGroupKey(String[] dimensionNums, Map<String, String> memberMap) {
        List<String> rowDimGroupKey  = new ArrayList<>();
        for (String srcDimNumber : dimensionNums) {
            if (!"Version".equals(srcDimNumber)
                    && !"DataType".equals(srcDimNumber)
                    && !"AuditTrail".equals(srcDimNumber)
                    && !"ChangeType".equals(srcDimNumber)) {
                rowDimGroupKey.add(memberMap.get(srcDimNumber));
            }
        }
        return String.join("_", rowDimGroupKey);
    }

    /**
     * 按维度成员编码对行数据排序
     */
    private void sortMainDataEntities(List<RowDataEntity> rowDataEntities) {
        // Compares member numbers in sortWayList order, ignoring case, and the first dimension
        // that differs decides the order.
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        rowDataEntities.sort(new Comparator<RowDataEntity>() {
            @Override
            public int compare(RowDataEntity o1, RowDataEntity o2) {
                // When no shown dimension differs, the result is 0.
                int seq = 0;
                Map<String, String> dimMemberValueMap1 = o1.getDimMemberValueMap();
                Map<String, String> dimMemberValueMap2 = o2.getDimMemberValueMap();
                for (String key : sortWayList) {
                    String dimNumber = f7ControlDimNumber.get(key);
                    if (dimNumber == null) {
                        continue;
                    }
                    String dimMem1 = dimMemberValueMap1.get(dimNumber);
                    String dimMem2 = dimMemberValueMap2.get(dimNumber);
                    if (dimMem1.compareToIgnoreCase(dimMem2) != 0) {
                        seq = dimMem1.compareToIgnoreCase(dimMem2);
                        break;
                    }
                }
                return seq;
            }
        });
    }

    /**
     * 判断是否是占用数
     *
     * @param srcMemberMap 当前统计的成员
     * @return
     */
    private boolean isOccupyNumber(Map<String, String> srcMemberMap) {
        // Matches the Occupation change type under EntityInput audit trail, Actual data type and
        // ACTUAL version.
        return "Occupation".equals(srcMemberMap.get(SysDimensionEnum.ChangeType.getNumber()))
                && "EntityInput".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber()))
                && "Actual".equals(srcMemberMap.get(SysDimensionEnum.DataType.getNumber()))
                && "ACTUAL".equals(srcMemberMap.get(SysDimensionEnum.Version.getNumber()));
    }

    /**
     * 判断当前的列号是否是执行数
     */
    private boolean isExcuteNumber(Map<String, String> srcMemberMap) {
        // Matches the Execute change type under the same audit trail, data type and version as
        // occupation.
        return "Execute".equals(srcMemberMap.get(SysDimensionEnum.ChangeType.getNumber()))
                && "EntityInput".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber()))
                && "Actual".equals(srcMemberMap.get(SysDimensionEnum.DataType.getNumber()))
                && "ACTUAL".equals(srcMemberMap.get(SysDimensionEnum.Version.getNumber()));
    }

    /**
     * 判断当前的列号是否是初始化实际数
     */
    private boolean isInitActual(Map<String, String> srcMemberMap) {
        // Matches the ActualChanges change type under the same fixed members; the value is shown
        // as initial actual.
        return "ActualChanges".equals(srcMemberMap.get(SysDimensionEnum.ChangeType.getNumber()))
                && "EntityInput".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber()))
                && "Actual".equals(srcMemberMap.get(SysDimensionEnum.DataType.getNumber()))
                && "ACTUAL".equals(srcMemberMap.get(SysDimensionEnum.Version.getNumber()));
    }

    /**
     * 判断当前的列号是否是在途预算所占用OCCUP数
     */
    private boolean isBudOccupy(Map<String, String> srcMemberMap) {
        // Only the audit trail is checked.
        return "BudgetOccupation".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber()));

    }


    /**
     * 判断当前的列号是否是预算数
     */
    private boolean isBudget(Map<String, String> dimMemberValueMap, Map<String, String> srcMemberMap) {
        // Returns true when every entry of the row's map equals the cell's member for that
        // dimension.
        for(Map.Entry<String, String> entry : dimMemberValueMap.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();
            if(!srcMemberMap.get(key).equals(value)){
                return false;
            }
        }
        return true;
    }


    /**
     * Builds the full member key from the members rewritten for colType, in dataset dimension
     * order, and returns its value, or 0 when there is none.
     */
    private BigDecimal getDataValue(String[] dimensionNums, Map<String, String> srcMemberMap, Map<String, BigDecimal> memNumbersToValue,
                                    AnalysePreColType colType) {
        // 1.将新的成员进行组装成新的Map
        Map<String, String> memberParam = replaceMemberParam(srcMemberMap, colType);
        List<String> memNumbers = new ArrayList<>(16);
        // 2.按照数据获取的顺序填充map
        for (String dimNum : dimensionNums) {
            String memberNumber = memberParam.get(dimNum);
            memNumbers.add(memberNumber);
        }

        BigDecimal amountValue = memNumbersToValue.get(StringUtils.join(memNumbers.toArray(), "_"));
        return amountValue != null ? amountValue : new BigDecimal(0);
    }

    /***
     * 根据 参数组装其他数 的老数据
     */
    private Map<String, String> replaceMemberParam(Map<String, String> srcMemberParam, AnalysePreColType NumberType) {
        // Copies the members and overwrites the fixed ones for the column type. BUD_OCCUPY changes
        // only the audit trail, and any other type leaves the copy unchanged.
        Map<String, String> targetMemberParam = new HashMap<>(16);
        targetMemberParam.putAll(srcMemberParam);
        switch (NumberType) {
            case OCCUPY:
                targetMemberParam.put(SysDimensionEnum.ChangeType.getNumber(), "Occupation");
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                targetMemberParam.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                targetMemberParam.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case EXECUTE:
                targetMemberParam.put(SysDimensionEnum.ChangeType.getNumber(), "Execute");
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                targetMemberParam.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                targetMemberParam.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case INIT_ACTUAL:
                targetMemberParam.put(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                targetMemberParam.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                targetMemberParam.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case BUD_OCCUPY:
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                break;
            default:
                break;
        }
        return targetMemberParam;
    }

    /**
     * 从方案参数获得联查维度
     */
    private List<BGCell> getOlapData(Map<String, List<String>> currentQueryParam) {
        // Builds the OLAP query over every dataset dimension. A dimension without a selection uses
        // its dimension number, or the none member for internal company. Fixed dimensions keep
        // their selected numbers. Others are expanded to leaf members and cut to the readable
        // ones, and an empty result throws.
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long bizModel = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        // The views of the business model are used, per dimension, when finding leaf members.
        Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(bizModel);

        Map<String, Set<String>> queryInfo = new HashMap<>(16);
        List<Dimension> dimensionList = getModelCacheHelper().getDimensionList(getDataSetId());
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Long viewId = viewsByBusModel.get(dimNumber);
            List<String> memNumbers = currentQueryParam.get(dimNumber);
            if (memNumbers == null) {
                String defaultMember;
                //内部单位取空成员，其他维度取维度编码
                if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) defaultMember = dimension.getNoneNumber();
                else defaultMember = dimNumber;
                queryInfo.put(dimNumber, Collections.singleton(defaultMember));
            } else {
                if (notNeedFindLeafDim.contains(dimNumber)) {
                    queryInfo.put(dimNumber, new HashSet<>(memNumbers));
                } else {
                    List<String> allLeafMemberNumbers = new ArrayList<>();
                    memNumbers.forEach( memNumber -> {
                        // 递归所有成员的叶子结点
                        List<Member> leafMembers = modelCacheHelper.getMember(dimNumber, viewId, memNumber, 90);
                        if (CollectionUtils.isNotEmpty(leafMembers)) {
                            leafMembers.forEach(leafMember -> allLeafMemberNumbers.add(leafMember.getNumber()));
                        }
                    });
                    //校验该维度是否有当前人员有读权限的明细成员
                    Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizModel, DimMembPermType.READ, true);
                    // A null permission set keeps all the leaves.
                    if(permMembNumbers!=null){
                        allLeafMemberNumbers.retainAll(permMembNumbers);
                    }
                    if(allLeafMemberNumbers.isEmpty()){
                        throw new KDBizException(ResManager.loadResFormat("【%1】维度，没有有效的明细维度成员的读取权限", "RelQueryExecuteRecordPlugin_32", "epm-eb-formplugin", dimension.getName()));
                    }
                    // Only the readable leaves go into the query map.
                    if(CollectionUtils.isNotEmpty(allLeafMemberNumbers)){
                        queryInfo.put(dimNumber, new HashSet<>(allLeafMemberNumbers));
                    }
                }
            }
        }
        // One request returns all cells for the collected member sets.
        List<BGCell> cells = OlapCommService.getInstance().queryList(new QueryRequest(getModelId(), getDataSetId(), queryInfo));
        return cells;
    }

    /**
     * 查询额外的变动类型，审计追踪
     */
    private void addOtherParams(Map<String, List<String>> currentQueryParam) {
        // Appending keeps the user's selection first; dimensions missing from the filter get only
        // these values.
        List<String> changeTypeParams = currentQueryParam.computeIfAbsent(SysDimensionEnum.ChangeType.getNumber(), e -> new ArrayList<>());
        changeTypeParams.add("Occupation");
        changeTypeParams.add("Execute");
        changeTypeParams.add("ActualChanges");
        List<String> audittrialParams = currentQueryParam.computeIfAbsent(SysDimensionEnum.AuditTrail.getNumber(), e -> new ArrayList<>());
        audittrialParams.add("EntityInput");
        audittrialParams.add("BudgetOccupation");

        List<String> datatypeParams = currentQueryParam.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), e -> new ArrayList<>());
        datatypeParams.add("Actual");

        List<String> versionParams = currentQueryParam.computeIfAbsent(SysDimensionEnum.Version.getNumber(), e -> new ArrayList<>());
        versionParams.add("ACTUAL");

    }


    /**
     * 缓存控件维度和集合中维度的对应关系
     */
    private void cacheDimKeyToMap(FormShowParameter formShowParameter, Map<String, Map<String, String>> dimKeyMap) {
        // Writes the map as JSON into the dimKeyMap custom parameter of the given show parameter.
        formShowParameter.setCustomParam("dimKeyMap", SerializationUtils.toJsonString(dimKeyMap));
    }

    private IModelCacheHelper getModelCacheHelper() {
        // Returns the model cache helper for this page's model, creating it if needed.
        return ModelCacheContext.getOrCreate(getModelId());
    }

    private Boolean isNeedLoadMore() {
        // Only the string 1 counts as set.
        return "1".equals(this.getPageCache().get(NEED_LOAD_MORE_DATA));
    }

    private void setNeedLoadMore(Boolean isNeedLoadMore) {
        this.getPageCache().put(NEED_LOAD_MORE_DATA, isNeedLoadMore?"1":"0");
    }

    protected boolean isNeedCombineDetailRow() {
        // Reads the form's isNeedCombineDetailRow value as a boolean. The method is protected, so
        // subclasses can override it.
        return (boolean) this.getModel().getValue("isNeedCombineDetailRow");
    }

    @Override
    public String getBizAppId() {
        // Without a parent view, the base app id is kept. A parent entity ending in _nbg gives BG,
        // and any other parent gives BGM.
        String bizAppId = super.getBizAppId();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return bizAppId;
        }
        String entityId = parentView.getEntityId();
        if (entityId.endsWith("_nbg")) {
            return ApplicationTypeEnum.BG.getAppnum();
        }
        return ApplicationTypeEnum.BGM.getAppnum();
    }

    public String getRealAppId(Long modelId) {
        // New EB models map to BG and all others to BGM.
        if (NewEbAppUtil.isNewEbModel(modelId))
            return ApplicationTypeEnum.BG.getAppnum();

        return ApplicationTypeEnum.BGM.getAppnum();
    }

    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        // The given app id is not used; only the model decides.
        return getRealAppId(modelId);
    }

    /**
     * 对两个组织维度/账号维度的成员信息进行分号拼接去重
     * @param source 源数据
     * @param current 当前处理的数据
     * @return
     */
    public String appendDiffMember(String source,String current) {
        // Adds current to a semicolon list unless it is already present. For example, Org1;Org2
        // plus Org2 stays the same, while plus Org3 it becomes Org1;Org2;Org3. A null source
        // returns current.
        if (source == null) {
            return current;
        }
        if (!source.contains(";")) {
            if (source.equals(current)) {
                return source;
            } else {
                return source + ";" + current;
            }
        } else {
            String[] split = source.split(";");
            for (String s : split) {
                if (s.equals(current)) {
                    return source;
                }
            }
            return source +";"+current;
        }
    }
    private boolean isFromReport() {
        // Returns true only when the custom form parameter isFromReport is the string true.
        return "true".equals(getCustomFormParam("isFromReport"));
    }

}
