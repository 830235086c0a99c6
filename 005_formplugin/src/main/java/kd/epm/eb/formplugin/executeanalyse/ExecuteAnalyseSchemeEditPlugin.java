/*
 * Drives the editor form for an execution-analysis scheme, both when a scheme is created and when
 * one is opened. It loads or creates the scheme and lays the dataset's dimensions out on page, row
 * and column panels. The user can drag dimensions between panels, pick members, set row-dimension
 * properties and column order, and then save. Working state lives in the page cache: the
 * serialized scheme, the serialized SchemeDimension, the custom-key map and flags such as isNew,
 * isOtherSave, needAutoSave and changeModel. The fields curScheme, schemeDimension and
 * schemeColSettings are lazily refilled from that cache. afterCreateNewData runs initBaseData,
 * then initBusModelData, which builds or restores the layout, caches it and renders controls and
 * the grid. Saving serializes the layout into memberjson and rebuilds member-quote records.
 */
package kd.epm.eb.formplugin.executeanalyse;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.SchemeOrderDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 填报执行分析-方案编辑，新建或者编辑
 */
public class ExecuteAnalyseSchemeEditPlugin extends AbstractFormPlugin {

    // 页面维, 不包含自定义维度
    private final List<String> pageDim = Arrays.asList(
            "datatype",  // 数据类型
            "version",  // 版本
            "audittrail",  // 线索
            "changetype",  // 变动类型
            "currency",  // 币别
            "metric",  // 度量
        "internalcompany"
    );

    // 通用维度
    private final List<String> commonDim = Arrays.asList(
        "entity",  // 主体
        "account",  // 科目
        "budgetperiod",  // 期间
        "custom1",  // 自定义1
        "custom2",  // 自定义2
        "custom3",  // 自定义3
        "custom4",  // 自定义4
        "custom5",  // 自定义5
        "custom6",  // 自定义6
        "custom7",  // 自定义7
        "custom8",  // 自定义8
        "custom9"  // 自定义9

    );

    /**
     * Stays null until getCurScheme fills it, first from the "curScheme" page-cache entry, then
     * from the "id" or "curScheme" form parameters; cacheCurScheme keeps field and cache in step.
     */
    private DynamicObject curScheme = null; // 当前方案
    /**
     * Page, row and column layout of the scheme. It is set by dealBusModelChange or
     * initBusModelData, restored lazily from the "schemeDimension" page cache by
     * getSchemeDimension(), and reset by removeCurSchemeDimension.
     */
    private SchemeDimension schemeDimension = null;
    /**
     * getSchemeColSettings only loads this list while it is empty, so once filled it is not
     * reloaded for the life of this plugin instance.
     */
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

    /**
     * One shared helper instance used for member caching, grid building, filter-scheme lookup and
     * column-setting conversion.
     */
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    /**
     * 从数据集管控信息中筛选维度
     *
     * @param dimensionList
     * @param bizModelId
     */
    private void filterByControlDimension(List<Dimension> dimensionList, Long bizModelId) {

        // An empty control list means the dataset has no control settings, and every dimension is
        // kept. Otherwise the list is filtered in place, keeping order. For example, dimensions
        // with ids [1, 2, 3] and control ids [3, 1] leave [1, 3].
        List<Long> controlDimension = executeAnalyseUtil.getControlDimension(bizModelId);
        if (controlDimension.size() == 0) {
            return;
        }
        // The copy is needed because the caller's list is cleared and then refilled from it.
        List<Dimension> tmp = new ArrayList<>(dimensionList);
        dimensionList.clear();
        for (Dimension dimension : tmp) {
            Long pkId = dimension.getId();
            if (controlDimension.contains(pkId)) {
                dimensionList.add(dimension);
            }
        }
    }

    /**
     * 初始化方案维度
     *
     * @param dimensionList
     * @return
     */
    private SchemeDimension getDefaultDimension(List<Dimension> dimensionList) {

        // Builds the starting layout: Account goes to rows, BudgetPeriod to columns and everything
        // else to the page. For example, [Entity, Account, BudgetPeriod, Version] gives row
        // [Account], column [BudgetPeriod] and page [Entity, Version]. The SchemeOrderDimension
        // subtype is what later holds a column order.
        SchemeDimension schemeDimension = new SchemeOrderDimension();
        dimensionList.forEach(e -> {
            if (SysDimensionEnum.Account.getNumber().equals(e.getNumber())) {
                schemeDimension.getRowDimensions().add(e);  // 科目拖拽到行
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(e.getNumber())) {
                schemeDimension.getColDimensions().add(e);  // 期间拖拽到列
            } else {
                schemeDimension.getPageDimensions().add(e);  // 其他全部拖拽到页面
            }

        });

        return schemeDimension;
    }

    private SchemeDimension getSchemeDimension(String memberJson) {

        // memberjson holds the Base64-serialized layout written by saveScheme or autoSaveScheme; a
        // null result stops loading with an error instead of leaving the layout empty.
        SchemeDimension schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(memberJson);
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度信息失败", "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        return schemeDimension;
    }

    /**
     * 创建表格FieldApp
     *
     * @return
     */
    private EntryAp createEntryAp(SchemeDimension schemeDimension,
                                  List<SchemeColSetting> schemeColSettings) {

        // Grid metadata is built in two stages: hidden row-dimension columns first, then data
        // columns from the column settings. When there is no column dimension, the grid carries
        // only the row columns and no sequence column.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        // A page size of 10000 keeps every row on one page.
        entryAp.setPageRow(10000);  // 不分页
        addRowDimColFieldAps(schemeDimension, entryAp);

        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        if (colDimensions.size() == 0) {
            return entryAp;
        }

        // Only the first column dimension is used; the drop handler refuses a second one, so the
        // column panel holds at most one dimension.
        List<BaseColumn> dataCols = executeAnalyseUtil.convertSettingToCols(schemeColSettings,
            colDimensions.get(0), null, null, getView());
        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, true, null);
        executeAnalyseUtil.addBudOccupyCtrlTip(entryAp);
        entryAp.setShowSeq(true);
        return entryAp;
    }

    /**
     * 创建行维度隐藏的FieldApp
     */
    private void addRowDimColFieldAps(SchemeDimension schemeDimension, EntryAp entryAp) {
        // 纬度隐藏列类型的
        List<BaseColumn> rowDimCols = executeAnalyseUtil.createRowDimRelCols(getModelId(), schemeDimension);
        // The frozen flag is set only on field groups, which is how the row-dimension columns are
        // grouped when they are added.
        if (rowDimCols.size() > 0) {
            ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), rowDimCols, false, null);
            // 行维关联隐藏字段控件FieldGroup
            for (ControlAp<?> item : entryAp.getItems()) {
                if (item instanceof EntryFieldGroupAp) {
                    ((EntryFieldGroupAp) item).setFreeze(true);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both F7 fields route to beforeF7Select, which filters datasets by the chosen model and
        // models by permission.
        addF7SelectListener(this::beforeF7Select, "dataset", "model");

        // Listeners go on every possible dimension control, 43 keys in all (19 page, 12 row, 12
        // column), because which of them are visible depends on the scheme loaded later.
        addClickListeners(getAllDims().toArray(new String[0])); // 维度成员选择
        addClickListeners("rowdimprop_setting");
        addItemClickListeners("toolbarap");
    }

    /**
     * 创建和打开时，更新控件状态和表格控件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // Order matters: hide every dimension control, let initData show those the scheme uses,
        // then fix labels and drag rules. Clearing the entry rows leaves the grid showing only its
        // column layout.
        setAllDimUnVisible();
        initData();
        setLabelVisible();
        setControlDraggable();
        getModel().deleteEntryData("entryentity");
    }

    private void setLabelVisible() {

        Long modelId = getModelId();
        // The form counts as new-style when either the application or the model is flagged
        // new-style; this choice recurs throughout the class.
        boolean newEbApp = NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(modelId);
        getView().setVisible(newEbApp, "newebpagedimlable");
        getView().setVisible(!newEbApp, "bgmdpagedimlable");

    }

    private void setAllDimUnVisible() {
        // Hides the 43 keys from getAllDims, including keys with no control on the form.
        getView().setVisible(false, getAllDims().toArray(new String[0]));
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Base data must come first, because initBusModelData reads the model id that initBaseData
        // writes into the "model" field.
        initBaseData();  // 初始化（公共）信息
        initBusModelData();  // 初始化（业务模型）信息
    }

    /**
     * 初始化，编号，方案类型等
     */
    private void initBaseData() {

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The model id arrives as the "model" custom parameter and is copied into the field that
        // getModelId reads.
        Long modelId = (Long) formShowParameter.getCustomParam("model");

        getModel().setValue("model", modelId);
        DynamicObject scheme = getCurScheme();

        // For an existing scheme, the header fields are copied from the stored row. Number, model
        // and dataset are locked unless the page is flagged new, which getCurScheme does when the
        // scheme is a copy passed in for save-as.
        if (scheme != null) {

            getModel().setValue("name", scheme.getString("name"));
            getModel().setValue("number", scheme.getString("number"));
            getModel().setValue("type", scheme.getString("type"));
            getModel().setValue("status", scheme.getString("status"));
            getModel().setValue("desc", scheme.getString("desc"));
            if (getPageCache().get("isNew") == null) {
                getView().setEnable(false, "number");
                getView().setEnable(false, "model");
                getView().setEnable(false, "dataset");
            }

        } else {
            // isNew marks unsaved work: beforeClosed asks before closing, and viewReportPage and
            // openColSettingPage refuse while it is set.
            getPageCache().put("isNew", "true");
        }

        // 方案共享权限
        if (!CentralAppBillService.getInstance().isModelAdmin(getModelId()) && !checkSharePerm()) {
            getView().setEnable(false, "type");
        }

    }

    /**
     * 获取当前方案信息
     *
     * @return
     */
    private DynamicObject getCurScheme() {

        // Lookup order: the field, then the "curScheme" page cache, then the "id" parameter
        // (loaded from eb_execschemeentity), then the "curScheme" parameter (a Base64 copy used
        // for save-as). With none of these it returns null, which callers treat as a new scheme.
        if (curScheme == null) {

            String curSchemeJson = getView().getPageCache().get("curScheme");
            if (StringUtils.isEmpty(curSchemeJson)) {

                FormShowParameter formShowParameter = getView().getFormShowParameter();
                Object pkId = formShowParameter.getCustomParam("id");
                if (pkId == null) {
                    String curSchemeDynamicJson = (String) formShowParameter.getCustomParam("curScheme");
                    if (curSchemeDynamicJson == null) {
                        return null;
                    }
                    // A copied scheme is unsaved, so isNew is set; isOtherSave makes later steps
                    // take column settings from the form parameters and skip the deleted and
                    // shared checks.
                    getPageCache().put("isNew", "true");
                    getPageCache().put("isOtherSave", "true");
                    curScheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(curSchemeDynamicJson);
                } else {
                    // The id parameter may be any type ConvertUtils.toLong accepts.
                    curScheme = BusinessDataServiceHelper.loadSingle(ConvertUtils.toLong(pkId),
                        "eb_execschemeentity");
                }

                // 缓存当前方案
                cacheCurScheme(curScheme);

            } else {
                curScheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(curSchemeJson);
            }

        }

        return curScheme;
    }

    private List<SchemeColSetting> getSchemeColSettings() {

        // In save-as mode, settings come from the "schemeSettings" parameter, with
        // getSchemeColSettingsById(0L) when that is empty. Otherwise they are looked up by scheme
        // id, and a scheme not yet created uses 0 as well.
        if (this.schemeColSettings.size() == 0) {

            if (getPageCache().get("isOtherSave") != null) {

                List<SchemeColSetting> schemeColSettings = getSchemeSettingFromParam();
                if (schemeColSettings.size() == 0) {
                    this.schemeColSettings.addAll(executeAnalyseUtil.getSchemeColSettingsById(0L));
                } else {
                    this.schemeColSettings.addAll(schemeColSettings);
                }


            } else {

                DynamicObject curScheme = getCurScheme();
                long schemeId = 0;
                if (curScheme != null) {
                    schemeId = curScheme.getLong("id");
                }
                this.schemeColSettings.addAll(executeAnalyseUtil.getSchemeColSettingsById(schemeId));
            }

        }

        return this.schemeColSettings;
    }

    private List<SchemeColSetting> getSchemeSettingFromParam() {

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The parameter is a Base64-serialized list. Returning a new empty list on absence lets
        // callers test size() without a null check.
        String schemeSettings = (String) formShowParameter.getCustomParam("schemeSettings");
        if (StringUtils.isEmpty(schemeSettings)) {
            return new ArrayList<>(16);
        }
        return (List<SchemeColSetting>) SerializationUtils.deSerializeFromBase64(schemeSettings);
    }

    /**
     * 初始化业务模型相关信息
     */
    private void initBusModelData() {

        // A new scheme picks a dataset and builds the default layout. An existing scheme restores
        // memberjson, adds dimensions the dataset gained, drops properties that no longer exist
        // and caches member info. Both paths then cache the layout and render it.
        DynamicObject scheme = getCurScheme();
        Long modelId = getModelId();
        boolean newEbModel = NewEbAppUtil.isNewEbModel(modelId);
        if (scheme == null) {

            Long busModelId = 0L;
            if (!(NewEbAppUtil.isNewEbApp(getView()) || newEbModel)) {

                Object busModel = getView().getFormShowParameter().getCustomParam("busModel");
                if (busModel == null) {
                    // Without a "busModel" parameter on an old-style form, nothing is rendered and
                    // schemeDimension stays null.
                    return;
                }
                busModelId = ConvertUtils.toLong(busModel);

            } else {
                List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelId);
                if (allDatasets.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("未查询到数据集信息", "ExecuteAnalyseSchemeEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                // New-style forms take the model's first dataset and hide the dataset field
                // further down.
                busModelId = allDatasets.get(0).getId();
            }

            getModel().setValue("dataset", busModelId);
            // On failure dealBusModelChange has already shown a tip, so rendering stops here.
            if (!dealBusModelChange(busModelId)) {
                return;
            }
        } else {

            // The dataset reference id is read through the "bizmodel.id" path of the stored row.
            long busModelId = scheme.getLong("bizmodel.id");
            getModel().setValue("dataset", busModelId);

            // 方案维度获取或初始化
            schemeDimension = getSchemeDimension(scheme.getString("memberjson"));

            // 添加数据集中新增的维度
            addNewCustomDim(schemeDimension, busModelId);

            // 处理方案中已不存在的维度属性
            executeAnalyseUtil.dealNoExistPropertyObjs(schemeDimension, modelId);

            cacheAllMemberInfos(schemeDimension);
        }

        if (NewEbAppUtil.isNewEbApp(getView()) || newEbModel) {
            getView().setVisible(false, "dataset");
        }

        // 维度成员缓存到页面缓存
        cacheSchemeDimension(schemeDimension);
        // Rendering also rebuilds the grid, so the layout must be cached before this call.
        initDimInfos(schemeDimension);
    }

    /**
     * 获取到新增的自定义维度，并添加到方案维度中
     *
     * @param schemeDimension
     * @param busModelId
     */
    private void addNewCustomDim(SchemeDimension schemeDimension, Long busModelId) {

        // Compares the dataset's dimensions, after the control filter, with every dimension
        // already in the layout. When counts differ, the missing numbers get default members and
        // are appended to the page panel. For example, 9 dataset dimensions against 8 in the
        // layout adds one page dimension.
        List<Dimension> dimensionList = getDimensionByDataSet(busModelId);
        Long bizModelId = getBizModelId(busModelId);
        filterByControlDimension(dimensionList, bizModelId);

        // Collectors.toMap throws IllegalStateException if two dimensions share a number.
        Map<String, Dimension> dimensionMap = dimensionList.stream().collect(Collectors.toMap(Dimension::getNumber, e -> e));
        Set<String> dimKeys = dimensionMap.keySet();
        Set<String> schemeDimKeys = new HashSet<>(16);
        schemeDimension.getPageDimensions().forEach(e -> schemeDimKeys.add(e.getNumber()));
        schemeDimension.getRowDimensions().forEach(e -> schemeDimKeys.add(e.getNumber()));
        schemeDimension.getColDimensions().forEach(e -> schemeDimKeys.add(e.getNumber()));

        // Only the counts are compared, so equal counts return without checking which numbers
        // match.
        if (dimKeys.size() == schemeDimKeys.size()) {
            return;
        }

        // keySet() is a view, so removeAll also drops those entries from dimensionMap; the
        // remaining keys still resolve in the loop below.
        dimKeys.removeAll(schemeDimKeys);
        List<Dimension> toAddDimensions = new ArrayList<>(16);
        dimKeys.forEach(e -> {
            toAddDimensions.add(dimensionMap.get(e));
        });

        setDefaultMembers(toAddDimensions, bizModelId);
        // Names are replaced over the whole list, which holds the same objects that are being
        // added.
        replaceDimensionName(dimensionList);

        schemeDimension.getPageDimensions().addAll(toAddDimensions);
        // needAutoSave makes viewReportPage persist the enlarged layout before the report opens; a
        // normal save clears the flag.
        getPageCache().put("needAutoSave", "true");

    }

    /**
     * 业务模型改变时，获取业务模型对应的维度，并初始化方案维度
     *
     * @param busModelId
     * @return
     */
    private Boolean dealBusModelChange(Long busModelId) {

        // An empty list means the dataset query failed, so a tip is shown and false is returned.
        // Otherwise the dimensions are filtered by control settings, given default members,
        // renamed and laid out. The result goes only to the field; callers cache it.
        List<Dimension> dimensionList = getDimensionByDataSet(busModelId);

        if (dimensionList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("获取数据集的维度失败，请检查数据集",
                "ExecuteAnalyseSchemeEditPlugin_2", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        Long bizModelId = getBizModelId(busModelId);
        // 根据数据集管控设置信息过滤维度
        filterByControlDimension(dimensionList, bizModelId);

        // 初始化维度成员的默认成员
        setDefaultMembers(dimensionList, bizModelId);

        // 替换特殊维度的维度名称
        replaceDimensionName(dimensionList);

        // 获取方案默认维度：默认科目行；期间为列；其他页面
        schemeDimension = getDefaultDimension(dimensionList);
        return true;
    }

    private void replaceDimensionName(List<Dimension> dimensionList) {

        // The "replaceNameMap" entry maps dimension numbers to display names. With no entry, names
        // are left alone; otherwise each dimension whose number is a key is renamed.
        String replaceNameMapJson = getPageCache().get("replaceNameMap");
        if (StringUtils.isEmpty(replaceNameMapJson)) {
            return;
        }
        Map<String, String> replaceNameMap = (Map<String, String>) SerializationUtils.fromJsonString(replaceNameMapJson, HashMap.class);
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            if (replaceNameMap.containsKey(number)) {
                dimension.setName(replaceNameMap.get(number));
            }
        }


    }

    private Long getBizModelId(Long busModelId) {

        // Converts a dataset id into the business-model id that control settings and control
        // versions are keyed by.
        return DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(busModelId);
    }

    /**
     * 初始化页面显示的数据
     *
     * @param dimensionList
     * @param bizModelId
     */
    private void setDefaultMembers(List<Dimension> dimensionList, Long bizModelId) {

        // Each dimension gets a starting member list and its member info is cached. Custom
        // dimensions get their root with range ALL. Entity, Account and BudgetPeriod get their
        // root with ALL_EXCLUDE. DataType, Version and AuditTrail use control-version members.
        // ChangeType, Currency, Metric and InternalCompany get one fixed member number each.
        Long modelId = getModelId();

        // 1 过滤控制版本
        Map<String, List<String>> controlVersions = getControlVersions(bizModelId);

        // 2 赋值
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(number);
            // SysDimensionEnum has no entry for a custom dimension number, so null selects the
            // custom case.
            if (dimensionEnum == null) {  // 自定义维度直接设置全部成员
                setAllMember(modelCacheHelper, dimension, true);
                continue;
            }

            switch (dimensionEnum) {

                case Entity:  // 主体
                case Account:  // 科目
                case BudgetPeriod:  // 期间
                    setAllMember(modelCacheHelper, dimension, false);
                    break;
                case DataType:  // 数据类型
                case Version:  // 版本
                case AuditTrail:  // 线索
                    // The controlVersions map is keyed by the same dimension numbers, so the
                    // number selects that dimension's list.
                    setControlVersionMember(modelCacheHelper, dimension, controlVersions, number);
                    break;
                case ChangeType:  // 变动类型
                    // setSpecialMember throws if the fixed member is not in the model's member
                    // cache.
                    setSpecialMember(modelCacheHelper, dimension, number, "CurrentPeriod");
                    break;
                case Currency:  // 币别
                    setSpecialMember(modelCacheHelper, dimension, number, "CNY");
                    break;
                case Metric:  // 度量
                    setSpecialMember(modelCacheHelper, dimension, number, "Money");
                    break;
                case InternalCompany:  // 内部公司
                    setSpecialMember(modelCacheHelper, dimension, number, "ICNone");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 获取并过滤控制版本
     *
     * @param bizModelId
     * @return
     */
    private Map<String, List<String>> getControlVersions(Long bizModelId) {

        // Reads control-version rows for the business model and skips rows whose invalid time is
        // already past; a null time never expires. Non-empty numbers are collected per dimension.
        // Repeats are kept, so two rows naming one version add it twice.
        Map<String, List<String>> controlVersionMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("bussmodel", "=", bizModelId);

        DynamicObjectCollection controlVersions = QueryServiceHelper.query("eb_controlversion",
            "version.number, invalidtime, datatype.number, audittrail.number",
            new QFilter[]{qFilter});

        if (controlVersions == null || controlVersions.size() == 0) {
            return controlVersionMap;
        }
        Date now = TimeServiceHelper.now();

        List<String> versions = new ArrayList<>(16);
        List<String> dataTypes = new ArrayList<>(16);
        List<String> auditTrails = new ArrayList<>(16);

        for (DynamicObject controlVersion : controlVersions) {

            // 丢弃已经失效的
            Date invalidTime = controlVersion.getDate("invalidtime");
            // The cut-off is the server time from TimeServiceHelper.now(), not the client clock.
            if (invalidTime != null && invalidTime.before(now)) {
                continue;
            }

            // 版本
            String versionNumber = controlVersion.getString("version.number");
            if (StringUtils.isNotEmpty(versionNumber)) {
                versions.add(versionNumber);
            }

            // 数据类型
            String dataTypeNumber = controlVersion.getString("datatype.number");
            if (StringUtils.isNotEmpty(dataTypeNumber)) {
                dataTypes.add(dataTypeNumber);
            }

            // 线索
            String auditNumber = controlVersion.getString("audittrail.number");
            if (StringUtils.isNotEmpty(auditNumber)) {
                auditTrails.add(auditNumber);
            }

        }

        // All three keys are written even when their lists are empty; setControlVersionMember
        // treats an empty list like a missing one.
        controlVersionMap.put(SysDimensionEnum.Version.getNumber(), versions);
        controlVersionMap.put(SysDimensionEnum.DataType.getNumber(), dataTypes);
        controlVersionMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrails);

        return controlVersionMap;
    }

    private void setSpecialMember(IModelCacheHelper modelCacheHelper, Dimension dimension, String number,
                                  String memberNumber) {
        // Member.loadFormCache converts the cache member into the model member type, and a missing
        // member stops with an error.
        Member member = Member.loadFormCache(modelCacheHelper.getMember(number, memberNumber));
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度成员信息失败", "ExecuteAnalyseSchemeEditPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        List<Member> members = Collections.singletonList(member);
        dimension.setMembers(members);
        executeAnalyseUtil.cacheMemberInfo(getPageCache(), number, members);
    }

    private void setControlVersionMember(IModelCacheHelper modelCacheHelper, Dimension dimension, Map<String, List<String>> controlVersions, String number) {
        // With no control versions for this dimension, it falls back to the root member with
        // ALL_EXCLUDE.
        List<String> members = controlVersions.get(number);
        if (members == null || members.size() == 0) {
            setAllMember(modelCacheHelper, dimension, false);
            return;
        }

        // A null result leaves the dimension's members and the member cache untouched.
        List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMembers(number, members);
        if (memberList == null) {
            return;
        }

        List<Member> memberList_new = new ArrayList<>(16);
        memberList.forEach(e -> {
            memberList_new.add(Member.loadFormCache(e));
        });
        dimension.setMembers(memberList_new);
        executeAnalyseUtil.cacheMemberInfo(getPageCache(), number, memberList_new);

    }

    private void setAllMember(IModelCacheHelper modelCacheHelper, Dimension dimension, boolean containSelf) {

        String number = dimension.getNumber();
        // The member is looked up with the dimension number as the member number, and the range
        // set below applies to it.
        Member member = Member.loadFormCache(modelCacheHelper.getMember(number, number));
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("获取成员信息失败", "ExecuteAnalyseSchemeEditPlugin_4", "epm-eb-formplugin", new Object[0]));
        }

        // ALL_EXCLUDE is the default; containSelf switches it to ALL.
        RangeEnum rangeEnum = RangeEnum.ALL_EXCLUDE;
        if (containSelf) {
            rangeEnum = RangeEnum.ALL;
        }
        member.setRange(rangeEnum.getIndex());
        List<Member> members = Collections.singletonList(member);
        dimension.setMembers(members);
        executeAnalyseUtil.cacheMemberInfo(getPageCache(), number, members);
    }

    /**
     * 根据数据集获取数据集对应的维度列表
     *
     * @param busModelId
     * @return
     */
    private List<Dimension> getDimensionByDataSet(Long busModelId) {

        // The dataset list is taken without Account, which is fetched from the model and appended.
        // An empty dataset list is returned as it is, without Account, and callers treat that as
        // failure.
        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId_Exec(busModelId);
        if (dimensions.isEmpty()) {
            return dimensions;
        }

        // 科目单独处理
        Dimension dimension = DimensionServiceHelper.getDimension(getModelId(), SysDimensionEnum.Account.getNumber());
        dimensions.add(dimension);
        return dimensions;
    }

    private void cacheSchemeDimension(SchemeDimension schemeDimension) {
        // The layout is stored Base64-serialized so that later requests can restore it through
        // getSchemeDimension().
        getPageCache().put("schemeDimension", SerializationUtils.serializeToBase64(schemeDimension));
    }

    public SchemeDimension getSchemeDimension() {
        // Returns null when neither the field nor the cache holds a layout, such as after the
        // dataset is cleared.
        if (schemeDimension == null) {
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(schemeDimensionJson);
            }
        }

        return schemeDimension;
    }

    private void initDimInfos(SchemeDimension schemeDimension) {

        // Fills the member text of each panel's controls and collects their keys, then shows them
        // all at once. Row-dimension properties come next and the grid is rebuilt last.
        List<String> visibleDims = new ArrayList<>(16);

        initDimPanelData(schemeDimension.getPageDimensions(), visibleDims, "page");
        initDimPanelData(schemeDimension.getRowDimensions(), visibleDims, "row");
        initDimPanelData(schemeDimension.getColDimensions(), visibleDims, "col");

        // 行维度属性设置
        reloadRowDimPanelProp(schemeDimension.getDimProperties());

        getView().setVisible(true, visibleDims.toArray(new String[0]));

        updateGridColumns(schemeDimension);
    }

    private void initDimPanelData(List<Dimension> dimensions,
                                  List<String> visibleDims, String panelKey) {

        // System dimensions map to fixed keys such as "row_account". Custom dimensions take the
        // next free slot "customN" after the highest index in the custom-key map. For example,
        // custom dimensions A and B on the page with an empty map become custom1 and custom2, and
        // a custom dimension C in the rows then becomes custom3.
        final Map<String, String> customKeyMap = getCustomKeyMap();
        int customIndex = getMaxIndex(customKeyMap);
        boolean needUpdateKeyMap = false;
        boolean newEbForm = isNewEbForm();

        for (Dimension dimension : dimensions) {

            String number = dimension.getNumber();
            // InternalCompany is neither shown nor given a control on new-style forms.
            if (newEbForm && SysDimensionEnum.InternalCompany.getNumber().equals(number)) {
                // 新版表单中内部公司维度不显示
                continue;
            }

            String controlKey = null;
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(number);
            if (dimensionEnum != null) {
                // The control key uses the lower-cased number, so Version becomes "page_version".
                controlKey = panelKey + "_" + number.toLowerCase();
            } else {

                // Pre-increment: the map's maximum is already taken, so the first new slot is one
                // above it.
                String customKey = "custom" + ++customIndex;
                controlKey = panelKey + "_" + customKey;

                String dimNum = customKeyMap.get(customKey);
                // A slot whose stored number differs is overwritten, and the change is written
                // back once after the loop.
                if (!number.equals(dimNum)) {
                    customKeyMap.put(customKey, number);
                    needUpdateKeyMap = true;
                }
            }

            visibleDims.add(controlKey);
            setDimMemberValue(dimension, controlKey);
        }

        if (needUpdateKeyMap) {
            getPageCache().put("customKeyMap", SerializationUtils.toJsonString(customKeyMap));
        }

    }

    private int getMaxIndex(Map<String, String> customKeyMap) {

        // An empty map gives 0, so the first custom slot is custom1.
        if (customKeyMap.size() == 0) {
            return 0;
        }

        int index = 0;
        for (String customKey : customKeyMap.keySet()) {
            // Keys look like "custom3", so stripping "custom" leaves the integer 3; any other key
            // shape would make parseInt throw.
            String indexStr = customKey.replace("custom", "");
            index = Math.max(index, Integer.parseInt(indexStr));
        }

        return index;
    }

    private void setDimMemberValue(Dimension dimension, String controlKey) {

        List<Member> allMembers = dimension.getMembers();
        // Each member is shown as its name and range name joined by "_", and members are joined by
        // ";". For example, two members give "A_x;B_y". An empty member list gives an empty
        // string.
        List<String> showMembers = allMembers
            .stream()
            .map(e -> e.getName() + "_" + RangeEnum.getRangeByVal(e.getRange()).getName())
            .collect(Collectors.toList());

        getModel().setValue(controlKey, String.join(";", showMembers));
    }

    private Map<String, String> getCustomKeyMap() {

        // The map is stored as JSON in the page cache; when absent, an empty mutable map is
        // returned so callers can add slots.
        String customKeyMap = getPageCache().get("customKeyMap");
        if (StringUtils.isEmpty(customKeyMap)) {
            return new HashMap<>(16);
        }

        return (Map<String, String>) SerializationUtils.fromJsonString(customKeyMap, Map.class);
    }

    private List<String> getAllDims() {

        // Page keys include the seven page-only dimensions; row and column keys include only the
        // twelve common ones.
        List<String> allDims = new ArrayList<>(16);
        allDims.addAll(getDimKeys("page", true));
        allDims.addAll(getDimKeys("row", false));
        allDims.addAll(getDimKeys("col", false));

        return allDims;
    }

    private List<String> getDimKeys(String panelKey, boolean isPage) {

        List<String> dimKeys = new ArrayList<>(16);
        if (isPage) {
            pageDim.forEach(e -> dimKeys.add(panelKey + "_" + e));
        }
        commonDim.forEach(e -> dimKeys.add(panelKey + "_" + e));

        return dimKeys;
    }

    /**
     * 根据方案维度信息，更新grid列
     *
     * @param schemeDimension
     */
    private void updateGridColumns(SchemeDimension schemeDimension) {

        // A null argument means the cached layout is used, as in the column-settings callback.
        if (schemeDimension == null) {
            schemeDimension = getSchemeDimension();
        }
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        EntryAp entryAp = createEntryAp(schemeDimension, schemeColSettings);

        executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity");
    }

    private void setControlDraggable() {

        // Each panel accepts drops, and a panel item is draggable only when its key carries that
        // panel's prefix, so labels and other controls stay fixed.
        getControl("pagepanel").setDroppable(true);
        getControl("rowpanel").setDroppable(true);
        getControl("colpanel").setDroppable(true);

        ((Container) getControl("pagepanel")).getItems()
            .forEach(item -> item.setDraggable(item.getKey().startsWith("page_")));
        ((Container) getControl("rowpanel")).getItems()
            .forEach(item -> item.setDraggable(item.getKey().startsWith("row_")));
        ((Container) getControl("colpanel")).getItems()
            .forEach(item -> item.setDraggable(item.getKey().startsWith("col_")));

    }

    /**
     * 工具栏按钮事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // A scheme deleted elsewhere blocks every toolbar action except btn_close.
        String itemKey = evt.getItemKey();
        if (checkSchemeNotExist(itemKey)) {
            openTipPage();
            return;
        }

        if ("btn_save".equals(itemKey)) {
            saveScheme();
        } else if ("btn_view".equals(itemKey)) {
            viewReportPage();
        } else if ("metricdisplay".equals(itemKey)) {
            showFormMetricDisplay();
        }
    }

    /**
     * 显示度量小数位数设置页面
     */
    private void showFormMetricDisplay() {

        // The dialog gets the model id and the current decimal settings; its result comes back
        // under "metricdisplay" and is stored in the page cache.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelid", getModelId());
        formShowParameter.setCustomParam("metricdisplay",
            SerializationUtils.toJsonString(getMetricDisplays()));
        formShowParameter.setFormId("eb_metricdisplay");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "metricdisplay"));
        getView().showForm(formShowParameter);

    }

    /**
     * 获取外币、非货币度量及小数位数
     *
     * @return
     */
    private Map<String, Integer> getMetricDisplays() {

        // Decimal places for currency and non-monetary metrics. Precedence goes from the page
        // cache, to the scheme's configjson, to each metric's own decimalnum, and putIfAbsent
        // fills only the gaps. For example, a cache of {M1: 4} with metrics M1 (2) and M2 (3)
        // gives {M1: 4, M2: 3}.
        Map<String, Integer> metricDisplays = new HashMap<>(16);
        DynamicObjectCollection metrics = MetricUtils.getMetricsByDataType(getModelId(),
            Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex()));

        String cachedMetricDisplay = getPageCache().get("metricdisplay");
        if (kd.bos.util.StringUtils.isNotEmpty(cachedMetricDisplay)) {
            Map<String, Integer> map = (Map<String, Integer>) SerializationUtils.fromJsonString(cachedMetricDisplay, Map.class);
            metricDisplays.putAll(map);
        } else {

            DynamicObject dynamicObject = getCurScheme();

            if (dynamicObject != null) {
                Map<String, Integer> map = DiffAnalyzeHelper.getMetricDisplay(dynamicObject.getString("configjson"));
                if (map != null) {
                    metricDisplays.putAll(map);
                }
            }
        }

        // Metrics already present from the cache or configjson keep their values.
        for (DynamicObject dynamicObject : metrics) {
            metricDisplays.putIfAbsent(dynamicObject.getString("number"),
                dynamicObject.getInt("decimalnum"));
        }

        return metricDisplays;
    }

    /**
     * 查看按钮点击(打开报表)
     */
    private void viewReportPage() {

        // The report needs a stored scheme, so unsaved, new or save-as state is refused.
        DynamicObject curScheme = getCurScheme();
        if (curScheme == null || curScheme.getLong("id") == 0 || getPageCache().get("isNew") != null) {
            getView().showTipNotification(ResManager.loadKDString("请先保存方案",
                "ExecuteAnalyseSchemeEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // The status field is read as a boolean, and only enabled schemes open a report.
        boolean enable = curScheme.getBoolean("status");
        if (!enable) {
            getView().showTipNotification(ResManager.loadKDString("仅能查看启用方案下的报表",
                "ExecuteAnalyseSchemeEditPlugin_33", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long modelId = getModelId();
        long schemeId = curScheme.getLong("id");

        // Must run before the report opens so that dimensions added since the last save are
        // stored.
        autoSaveScheme(schemeId);

        FormShowParameter formShowParameter = new ReportShowParameter();
        String formId = "eb_execanalysereport";
        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("model", modelId);
        // If the "bizmodel.id" path yields 0, the id is read from "bizmodel" directly.
        long bizModel = curScheme.getLong("bizmodel.id");
        if (bizModel == 0) {
            bizModel = curScheme.getLong("bizmodel");
        }

        // New-style forms open the report form with the "_nbg" suffix and pass newEbForm.
        if (NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(modelId)) {
            formShowParameter.setCustomParam("newEbForm", "true");
            formId += "_nbg";
        }
        addSpecialParam(formShowParameter);
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("dataset", bizModel);  // 业务模型ID
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openReport"));
        getView().showForm(formShowParameter);

    }

    /**
     * 查看方案前自动保存
     *
     * @param schemeId
     */
    private void autoSaveScheme(long schemeId) {

        // Runs only when addNewCustomDim set needAutoSave. The scheme is reloaded from the
        // database, so only memberjson and configjson are written, not unsaved header edits.
        if (getPageCache().get("needAutoSave") == null) {
            return;
        }

        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_execschemeentity");
        SchemeDimension schemeDimension = getSchemeDimension();
        // Clears members of dimensions whose panel field was emptied before the layout is
        // serialized.
        updateSchemeDimension(schemeDimension);  // 从模型中重新获取参数，更新维度
        cacheSchemeDimension(schemeDimension);
        scheme.set("memberjson", SerializationUtils.serializeToBase64(schemeDimension));

        updateConfigJson(scheme);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        updateQuote(scheme, schemeDimension);
        getPageCache().remove("needAutoSave");
    }

    /**
     * 保存按钮
     */
    private void saveScheme() {

        // checkBeforeSave returns true when saving must stop, and has already told the user why.
        String name = getModel().getValue("name").toString();
        String number = getModel().getValue("number").toString();
        if (checkBeforeSave(number, name)) {
            return;
        }

        DynamicObject curScheme = getCurScheme();
        if (curScheme == null) {
            // A new scheme gets its global id before saving, so that updateQuote and the save-as
            // column copy can key on it.
            curScheme = BusinessDataServiceHelper.newDynamicObject("eb_execschemeentity");
            curScheme.set("id", DB.genGlobalLongId());
            curScheme.set("ispreset", false);
        }
        curScheme.set("name", name);
        curScheme.set("number", number);

        // 设置主体和业务模型id
        Long modelId = getModelId();
        curScheme.set("model", modelId);
        // The dataset field is cast to DynamicObject, so a dataset must be selected before saving.
        curScheme.set("bizmodel", ((DynamicObject) getModel().getValue("dataset")).getLong("id"));

        // 设置其他属性
        curScheme.set("type", getModel().getValue("type"));
        curScheme.set("status", getModel().getValue("status"));
        curScheme.set("desc", getModel().getValue("desc"));

        SchemeDimension schemeDimension = getSchemeDimension();
        updateSchemeDimension(schemeDimension);  // 从模型中重新获取参数，更新维度
        cacheSchemeDimension(schemeDimension);
        curScheme.set("memberjson", SerializationUtils.serializeToBase64(schemeDimension));

        // Creator and modifier are both set to the current user on every save, including saves of
        // an existing scheme.
        Long userId = getUserId();
        curScheme.set("creater", userId);
        curScheme.set("creater_id", userId);
        curScheme.set("modifier", userId);
        curScheme.set("modifier_id", userId);

        // 用于存储配置信息
        updateConfigJson(curScheme);

        // 1 保存方案数据
        SaveServiceHelper.save(new DynamicObject[]{curScheme});
        // The success tip shows before afterSave updates caches and quotes, which can still throw.
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
            "ExecuteAnalyseSchemeEditPlugin_6", "epm-eb-formplugin", new Object[0]));

        // 主键ID及其他信息更新
        afterSave(curScheme, schemeDimension, modelId);

    }

    /**
     * 配置信息写入configJson中
     *
     * @param curScheme
     */
    private void updateConfigJson(DynamicObject curScheme) {

        // configjson is written only when the page cache holds metric settings, and it is then
        // replaced by a map holding only that key; otherwise the stored value is left as it is.
        String metricDisplayStr = getPageCache().get("metricdisplay");
        if (StringUtils.isNotEmpty(metricDisplayStr)) {
            Map<String, String> configMap = new HashMap<>(1);
            configMap.put("metricdisplay", metricDisplayStr);
            curScheme.set("configjson", SerializationUtils.toJsonString(configMap));
        }

    }

    /**
     * 保存后更新数据
     *
     * @param curScheme
     * @param schemeDimension
     * @param modelId
     */
    private void afterSave(DynamicObject curScheme, SchemeDimension schemeDimension, Long modelId) {

        // Cache first, so that later steps see the saved scheme and cleared flags.
        updateCache(curScheme, modelId);
        setControlEnable();  // 置灰方案编号及业务模型
        updateQuote(curScheme, schemeDimension);
        writeLog(ResManager.loadKDString("保存", "ExecuteAnalyseSchemeEditPlugin_38",
            "epm-eb-formplugin", new Object[0]),
            ResManager.loadResFormat("保存方案【%1】成功",
                "ExecuteAnalyseSchemeEditPlugin_39", "epm-eb-formplugin",
                new Object[]{curScheme.getString("number")}));
    }

    /**
     * 更新引用关系
     *
     * @param curScheme
     * @param schemeDimension
     */
    private void updateQuote(DynamicObject curScheme, SchemeDimension schemeDimension) {

        // Quotes are keyed by scheme id, so an id of 0 stops with an error.
        long schemeId = curScheme.getLong("id");
        if (schemeId == 0) {
            throw new KDBizException(ResManager.loadKDString("方案主键获取失败，请检查",
                "ExecuteAnalyseSchemeEditPlugin_7", "epm-eb-formplugin", new Object[0]));
        }

        // 2 删除原有关联关系
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
            "delete",
            new Object[]{MemberQuoteResourceEnum.ExecAnalyseScheme.getType(),
                Sets.newHashSet(schemeId)});

        // 3 重建关联关系
        List<MemberQuoteDao> quotes = new LinkedList<>();
        quotes.addAll(getQuotes(schemeDimension.getPageDimensions(), schemeId));
        quotes.addAll(getQuotes(schemeDimension.getRowDimensions(), schemeId));
        quotes.addAll(getQuotes(schemeDimension.getColDimensions(), schemeId));
        // With no quotable members, the save call is skipped and the scheme is left with no
        // quotes.
        if (quotes.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",
                new Object[]{quotes});
        }

    }

    /**
     * 构建成员对应的MemberQuote实体
     *
     * @param dimensions
     * @param schemeId
     * @return
     */
    private List<MemberQuoteDao> getQuotes(List<Dimension> dimensions, long schemeId) {

        // One quote per selected member across all dimensions. Members whose number equals their
        // dimension's number, the root that setAllMember stores, produce no quote, and dimensions
        // without members are skipped.
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        Long modelId = getModelId();
        // The dataset id is read from the form field, not from the scheme row.
        Long datasetId = (Long) getValue("dataset", "id");

        for (Dimension dimension : dimensions) {

            Long dimensionId = dimension.getId();
            List<Member> members = dimension.getMembers();
            if (members == null || members.size() == 0) {
                continue;
            }
            String dimensionNumber = dimension.getNumber();
            for (Member member : members) {

                if (member.getNumber().equals(dimensionNumber)) {
                    continue;
                }
                quotes.add(new MemberQuoteDao(modelId, datasetId,
                    dimensionId, member.getId(),
                    MemberQuoteResourceEnum.ExecAnalyseScheme, schemeId));
            }
        }

        return quotes;
    }

    /**
     * 缓存方案数据，并更新缓存
     */
    private void updateCache(DynamicObject curScheme, Long modelId) {

        // changeModel is set when the saved model differs from the model the form was opened with;
        // beforeClosed then returns the model id to the parent.
        cacheCurScheme(curScheme);
        // 1 为方案主体设置标志，关闭时刷新数据
        if (!modelId.equals(getModelByFormShow())) {
            getPageCache().put("changeModel", "true");
        } else {
            getPageCache().remove("changeModel");
        }

        // 2 页面缓存更新
        getPageCache().remove("isNew");

        // 3 从其他方案另存时，保存传入的列设置
        if (getPageCache().get("isOtherSave") != null) {
            // In save-as mode, the column settings passed in are copied under the new scheme id,
            // and the flag is cleared so this happens only once.
            saveSchemeSettings(curScheme.getLong("id"));
            getPageCache().remove("isOtherSave");
        }
        // The save has just stored the full layout, so no automatic save is needed before viewing.
        getPageCache().remove("needAutoSave");
    }

    private void setControlEnable() {

        // Once saved, the scheme's identity and its dataset can no longer change in this form.
        getView().setEnable(false, "number");
        getView().setEnable(false, "model");
        getView().setEnable(false, "dataset");
    }

    /**
     * 保存从页面参数中获取的分析模版
     *
     * @param schemeId
     */
    private void saveSchemeSettings(Long schemeId) {

        // Copies the column settings passed for save-as onto the new scheme. Each copied setting
        // gets a fresh id and is marked new. Settings whose scheme id is 0 keep their values.
        List<SchemeColSetting> schemeSettings = getSchemeSettingFromParam();
        if (schemeSettings.size() == 0) {
            return;
        }
        // One id is generated per setting, and ids for skipped settings go unused.
        long[] pkIds = DB.genGlobalLongIds(schemeSettings.size());
        int index = 0;

        // 更新数据
        for (SchemeColSetting schemeSetting : schemeSettings) {

            Long schemeId1 = schemeSetting.getSchemeId();
            if (schemeId1 == 0L) {
                continue;
            }
            schemeSetting.setSchemeId(schemeId);

            long pkId = pkIds[index++];
            SchemeColType colType = schemeSetting.getColType();
            if (SchemeColType.FORMULA == colType) {
                String settingNumber = schemeSetting.getNumber();
                // A formula setting's number embeds its own id, so every occurrence of the old id
                // is replaced with the new one. For example, id 111 with number "F_111" and new id
                // 999 becomes "F_999".
                schemeSetting.setNumber(settingNumber.replace(String.valueOf(schemeSetting.getId()), String.valueOf(pkId)));
            }

            schemeSetting.setId(pkId);
            schemeSetting.setNew(true);
        }

        List<DynamicObject> dynamicObjects = executeAnalyseUtil.convertSchemeSettingToDyn(schemeSettings);
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));

    }

    /**
     * 更新方案维度信息
     *
     * @param schemeDimension
     */
    private void updateSchemeDimension(SchemeDimension schemeDimension) {

        // 更新维度值
        updateDimensionMembers(schemeDimension.getPageDimensions(), "page");
        // Clears members of every dimension whose panel field is empty, on all three panels.
        updateDimensionMembers(schemeDimension.getRowDimensions(), "row");
        updateDimensionMembers(schemeDimension.getColDimensions(), "col");

    }

    /**
     * A field with text keeps the dimension's members. An empty field means the user cleared it,
     * so the members become an empty list and the member cache is updated to match. System
     * dimensions use the number as it stands in the field key.
     */
    private void updateDimensionMembers(List<Dimension> dimensions, String panel) {

        Map<String, String> customKeyMap = getCustomKeyMap();
        for (Dimension dimension : dimensions) {

            String number = dimension.getNumber();

            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(number);
            String fieldKey = null;
            if (dimensionEnum != null) {
                fieldKey = panel + "_" + number;
            } else {

                // getCustomKey returns the dimension number when no slot maps to it.
                String customKey = getCustomKey(customKeyMap, number);
                if (customKey == null) {
                    throw new KDBizException(ResManager.loadKDString("获取自定义维度映射失败",
                        "ExecuteAnalyseSchemeEditPlugin_8", "epm-eb-formplugin", new Object[0]));
                }
                fieldKey = panel + "_" + customKey;
            }

            // Only the field's text is tested; its content is not compared with the member list.
            Object memberInfo = getModel().getValue(fieldKey);
            if (memberInfo != null && !StringUtils.isEmpty(memberInfo.toString())) {
                continue;
            }

            List<Member> members = new ArrayList<>(16);
            dimension.setMembers(members);
            executeAnalyseUtil.cacheMemberInfo(getPageCache(), number, members);
        }

    }

    private String getCustomKey(Map<String, String> customKeyMap, String number) {

        // A reverse lookup from number to slot key; with several slots holding one number,
        // whichever the map yields first wins.
        for (Map.Entry<String, String> entry : customKeyMap.entrySet()) {
            String value = entry.getValue();
            if (number.equals(value)) {
                return entry.getKey();
            }
        }

        return number;
    }

    private void cacheCurScheme(DynamicObject scheme) {
        // Field and page cache are updated together, so a later request reads the same scheme.
        curScheme = scheme;
        getPageCache().put("curScheme", SerializationUtils.serializeToBase64(scheme));
    }

    private boolean checkBeforeSave(String number, String name) {

        // Checks run in order and stop at the first failure: number rule, a non-blank name, at
        // least one row and one column dimension, and a number unique within the model.
        String result = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotEmpty(result)) {
            getView().showTipNotification(result);
            return true;
        }

        if (name == null || StringUtils.isEmpty(name.trim())) {
            getView().showTipNotification(ResManager.loadKDString("保存失败，名称不能为纯空格。",
                "ExecuteAnalyseSchemeEditPlugin_32", "epm-eb-formplugin", new Object[0]));
            return true;
        }

        SchemeDimension schemeDimension = getSchemeDimension();
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();

        if (rowDimensions.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("保存失败，请设置行维度",
                "ExecuteAnalyseSchemeEditPlugin_9", "epm-eb-formplugin", new Object[0]));
            return true;
        }

        if (colDimensions.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("保存失败，请设置列维度",
                "ExecuteAnalyseSchemeEditPlugin_10", "epm-eb-formplugin", new Object[0]));
            return true;
        }

        Long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObject curScheme = getCurScheme();
        // The current scheme is left out of the uniqueness check, so re-saving with its own number
        // passes.
        if (curScheme != null && curScheme.get("id") != null) {
            qFilter.and("id", "!=", curScheme.getLong("id"));
        }
        qFilter.and("number", "=", number);

        if (QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{qFilter})) {
            getView().showErrorNotification(ResManager.loadKDString("保存失败，存在相同编码方案",
                "ExecuteAnalyseSchemeEditPlugin_11", "epm-eb-formplugin", new Object[0]));
            return true;
        }

        return false;
    }

    /**
     * 维度成员点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Dimension clicks are blocked for a deleted scheme, and a shared scheme throws before any
        // change is made.
        super.click(evt);
        if (checkSchemeNotExist(null)) {
            openTipPage();
            return;
        }

        // 已分享的方案不允许修改维度设置
        DynamicObject curScheme = getCurScheme();
        // The sharing check applies only to a stored scheme outside save-as mode, since a copy
        // becomes a new scheme.
        if (curScheme != null && curScheme.getLong("id") != 0 && getPageCache().get("isOtherSave") == null) {
            long schemeId = curScheme.getLong("id");
            if (ReportShareHelper.checkSingleEnjoyed(schemeId)) {
                throw new KDBizException(ResManager.loadKDString("该方案已被分享，不允许修改维度设置", "ExecuteAnalyseSchemeEditPlugin_12", "epm-eb-formplugin", new Object[0]));
            }
        }

        String key = ((Control)evt.getSource()).getKey();
        if ("rowdimprop_setting".equals(key)) {
            setDimProperty();
        } else {
            dimMemberSelect(evt);
        }
    }

    private void dimMemberSelect(EventObject evt) {

        // The F7 callback id is the clicked control key, so closedCallBack finds it among
        // getAllDims and knows which dimension to update.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Dimension dimension = getDimension(key);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度信息失败",
                "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        Object dataset = getModel().getValue("dataset");
        // Without a selected dataset the click does nothing.
        if (!(dataset instanceof DynamicObject)) {
            return;
        }

        String number = dimension.getNumber();
        long datasetId = ((DynamicObject) dataset).getLong("id");
        Long bizModelId = getBizModelId(datasetId);
        Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizModelId, number);
        Long modelId = getModelId();

        RangeF7Param param = new RangeF7Param();
        param.setEnableView(false);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        param.setCloseCallBack(closeCallBack);
        param.setNeedPermCheck(true);
        param.setBizModelId(bizModelId);
        param.setSign(number);
        // Account choices are limited to the selected dataset, and Metric choices to the data
        // types listed in AnalyseReportUtil.dataTypes.
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {  // 科目单独处理
            param.setqFilters(Collections.singletonList(new QFilter("dataset", "=", datasetId)));
        } else if (SysDimensionEnum.Metric.getNumber().equals(number)) {
            param.setqFilters(Collections.singletonList(new QFilter("datatype", "in", AnalyseReportUtil.dataTypes)));
        }

        CustomF7utils.openCustomF7Range(modelId, number, viewId, getView(), param);

    }

    private Dimension getDimension(String key) {
        // Keys have the form panelPrefix_dimKey. For example, "row_account" becomes panel
        // "rowpanel" and dimension key "account".
        String[] split = key.split("_");
        SchemeDimension schemeDimension = getSchemeDimension();
        List<Dimension> dimensionList = getDimensionList(schemeDimension, getPanelKey(split[0]));
        if (dimensionList == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度信息失败",
                "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        return getDimension(dimensionList, getCustomKeyMap(), split[1]);
    }

    /**
     * 引用程序自定义事件处理
     *
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        // translateMessage yields the target panel key first and the dragged control key second,
        // for example ["rowpanel", "page_custom1"].
        if ("drop".equals(e.getEventName())) {

            String eventArgs = e.getEventArgs();
            String[] msg = DiffAnalyzeHelper.translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            if (StringUtils.isEmpty(source)) {
                return;
            }

            String[] split = source.split("_");
            // Only keys with exactly two parts are handled, which keeps the dimension key free of
            // "_" for the callback id built below.
            if (split.length != 2) {
                return;
            }
            String panelKey = getPanelKey(split[0]);
            // Dropping onto the source panel changes nothing.
            if (target.equals(panelKey)) {
                return;
            }

            String dimControlKey = split[1];
            // The seven page-only dimensions cannot leave the page panel, and the tip text differs
            // between old- and new-style forms.
            if (this.pageDim.contains(dimControlKey)) {
                if (!NewEbAppUtil.isNewEbApp(getView()) && !NewEbAppUtil.isNewEbModel(getModelId())) {
                    getView().showTipNotification(ResManager.loadKDString("数据类型、版本、线索、变动类型、度量、币别、往来组织只能在页面维",
                        "ExecuteAnalyseSchemeEditPlugin_15", "epm-eb-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("数据类型、版本、线索、变动类型、度量、币别只能在页面维",
                        "ExecuteAnalyseSchemeEditPlugin_31", "epm-eb-formplugin", new Object[0]));
                }
                return;
            }

            // 行维度控制
            SchemeDimension schemeDimension = getSchemeDimension();
            if ("rowpanel".equals(target)) {
                List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
                // The row panel holds at most five dimensions and the column panel at most one.
                if (rowDimensions.size() >= 5) {
                    getView().showTipNotification(ResManager.loadKDString("行维不能多于5个",
                        "ExecuteAnalyseSchemeEditPlugin_16", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            } else if ("colpanel".equals(target)) {
                List<Dimension> colDimensions = schemeDimension.getColDimensions();
                if (colDimensions.size() >= 1) {
                    getView().showTipNotification(ResManager.loadKDString("列维不能多于1个",
                        "ExecuteAnalyseSchemeEditPlugin_17", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }

            DynamicObject curScheme = getCurScheme();
            // A stored scheme that is shared throws. When report filter schemes exist for it, the
            // move waits for the user's confirmation, because those filter schemes are deleted.
            if (curScheme != null && curScheme.getLong("id") != 0 && getPageCache().get("isOtherSave") == null) {
                long schemeId = curScheme.getLong("id");
                if (ReportShareHelper.checkSingleEnjoyed(schemeId)) {
                    throw new KDBizException(ResManager.loadKDString("该方案已被分享，不允许修改维度设置", "ExecuteAnalyseSchemeEditPlugin_18", "epm-eb-formplugin", new Object[0]));
                }
                FilterModel filterModel = new FilterModel();
                filterModel.setFormId("eb_execanalysereport");
                List<FilterScheme> filterSchemes = filterModel.getSchemeList();
                List<FilterScheme> curFilterSchemes = executeAnalyseUtil.filterSchemeByPkId(filterSchemes, schemeId);
                if (curFilterSchemes.size() == 0) {
                    changeDimAndUpdate(schemeDimension, panelKey, dimControlKey, target);
                    return;
                }

                // The callback id packs the move, for example
                // "clearFilterpagepanel_custom1_rowpanel"; confirmCallBack splits it back into
                // three parts.
                String callBackId = "clearFilter" + panelKey + "_" + dimControlKey + "_" + target;
                getView().showConfirm(ResManager.loadKDString("更改维度设置将会重置报表过滤方案，是否继续？",
                    "ExecuteAnalyseSchemeEditPlugin_19", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, this));
                return;
            }

            changeDimAndUpdate(schemeDimension, panelKey, dimControlKey, target);
        }

    }

    private void changeDimAndUpdate(SchemeDimension schemeDimension, String panelKey, String dimControlKey,
                                    String target) {

        // The column order is captured before clearDimOrders sets it to null on the layout. The
        // move then edits the captured list, and the list is written back afterwards.
        final Map<String, String> customKeyMap = getCustomKeyMap();
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        clearDimOrders(schemeDimension);

        Dimension dimension = removePanelControl(schemeDimension, panelKey, customKeyMap, dimControlKey, dimColOrder);

        // 面板中添加控件
        addNewPanelControl(schemeDimension, target, dimension, dimControlKey, dimColOrder);

        schemeDimension.setDimColOrder(dimColOrder);
        // 缓存方案信息
        cacheSchemeDimension(schemeDimension);

        // 重新设置列
        updateGridColumns(schemeDimension);
    }

    /**
     * 移除面板上的控件
     *
     * @param schemeDimension
     * @param panelKey
     * @param customKeyMap
     * @param dimControlKey
     */
    private Dimension removePanelControl(SchemeDimension schemeDimension,
                                         String panelKey, Map<String, String> customKeyMap, String dimControlKey, List<String> dimColOrder) {

        // Removes the dimension from its panel list, hides its control and empties its text.
        // Leaving the row panel also drops its properties and order entries.
        List<Dimension> dimensionList = getDimensionList(schemeDimension, panelKey);
        if (dimensionList == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度列表信息失败",
                "ExecuteAnalyseSchemeEditPlugin_20", "epm-eb-formplugin", new Object[0]));
        }

        Dimension dimension = getDimension(dimensionList, customKeyMap, dimControlKey);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度信息失败",
                "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        // 维度移除
        dimensionList.remove(dimension);
        // 控制隐藏
        String controlKey = getControlPreKey(panelKey) + "_" + dimControlKey;
        // The control key is built from the panel prefix and the dimension key, for example
        // "row_account".
        getView().setVisible(false, controlKey);
        getModel().setValue(controlKey, "");
        // 维度属性移除 修改维度顺序
        if ("rowpanel".equals(panelKey)) {
            // The dimension's property controls and order entries are dropped here, before the
            // caller adds it to its new panel.
            removeDimRelPropertiesAndOrder(schemeDimension, dimension, dimColOrder);
        }

        return dimension;

    }

    private Dimension getDimension(List<Dimension> dimensionList, Map<String, String> customKeyMap,
                                   String dimControlKey) {

        // The dimension key is either a system name matched ignoring case, such as "account", or a
        // custom slot such as "custom2" resolved through the map. An unmapped slot throws. Returns
        // null when the resolved number is not in the given list.
        String dimKey = null;
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimControlKey);
        if (dimensionEnum == null) {
            dimKey = customKeyMap.get(dimControlKey);
            if (StringUtils.isEmpty(dimKey)) {
                throw new KDBizException(ResManager.loadKDString("获取维度编码失败",
                    "ExecuteAnalyseSchemeEditPlugin_22", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            dimKey = dimensionEnum.getNumber();
        }

        Dimension retDimension = null;
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            if (number.equals(dimKey)) {
                retDimension = dimension;
                break;
            }
        }

        return retDimension;
    }

    private List<Dimension> getDimensionList(SchemeDimension schemeDimension, String panelKey) {

        // Returns null for a null or unknown panel key, and callers turn that into an error.
        if (StringUtils.isEmpty(panelKey)) {
            return null;
        }

        if ("pagepanel".equals(panelKey)) {
            return schemeDimension.getPageDimensions();
        } else if ("rowpanel".equals(panelKey)) {
            return schemeDimension.getRowDimensions();
        } else if ("colpanel".equals(panelKey)) {
            return schemeDimension.getColDimensions();
        } else {
            return null;
        }
    }

    private void addNewPanelControl(SchemeDimension schemeDimension, String panelKey,
                                    Dimension dimension, String dimControlKey, List<String> dimColOrder) {

        // The dimension is appended at the end of the target panel; on the row panel its number is
        // also appended to the column order when one exists.
        List<Dimension> dimensionList = getDimensionList(schemeDimension, panelKey);
        if (dimensionList == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度列表信息失败",
                "ExecuteAnalyseSchemeEditPlugin_20", "epm-eb-formplugin", new Object[0]));
        }

        dimensionList.add(dimension);
        String controlKey = getControlPreKey(panelKey) + "_" + dimControlKey;
        getView().setVisible(true, controlKey);
        setDimMemberValue(dimension, controlKey);

        // 修改维度顺序
        if ("rowpanel".equals(panelKey) && dimColOrder != null) {
            dimColOrder.add(dimension.getNumber());
        }
    }

    /**
     * Maps a control prefix to its panel key; unknown prefixes give null.
     */
    private String getPanelKey(String controlPreKey) {

        if (controlPreKey == null) {
            return null;
        }
        String panelKey = null;

        switch (controlPreKey) {
            case "page":
                panelKey = "pagepanel";
                break;
            case "row":
                panelKey = "rowpanel";
                break;
            case "col":
                panelKey = "colpanel";
                break;
            default:
                break;
        }

        return panelKey;
    }

    /**
     * Inverse of getPanelKey; an unknown panel key gives null.
     */
    private String getControlPreKey(String panelKey) {

        if (panelKey == null) {
            return null;
        }
        String controlPreKey = null;

        switch (panelKey) {
            case "pagepanel":
                controlPreKey = "page";
                break;
            case "rowpanel":
                controlPreKey = "row";
                break;
            case "colpanel":
                controlPreKey = "col";
                break;
            default:
                break;
        }

        return controlPreKey;
    }

    @Override
    public Long getModelId() {

        // Returns 0 when no model is selected; beforeF7Select tests for 0.
        Object model = getModel().getValue("model");
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        }

        return 0L;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the first change is read. Apart from a failed dataset switch or an exception, any
        // property change ends by setting isNew, which blocks viewing and column settings until
        // saved and makes closing ask for confirmation.
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();

        if ("dataset".equals(name)) {

            // 隐藏所有维度控件
            setAllDimUnVisible();
            // A new dataset rebuilds the default layout; a cleared dataset drops the layout and
            // resets the grid to an empty entry.
            if (newValue instanceof DynamicObject) {

                // 重新处理业务模型改变
                boolean success = dealBusModelChange(((DynamicObject) newValue).getLong("id"));
                if (!success) {
                    return;
                }
                SchemeDimension schemeDimension = getSchemeDimension();

                // 缓存维度信息
                cacheSchemeDimension(schemeDimension);
                // Removing the custom-key map after caching the layout makes initDimInfos number
                // the new dataset's custom dimensions from custom1 again.
                getPageCache().remove("customKeyMap");

                // 页面展示信信息
                initDimInfos(schemeDimension);

            } else {  // 业务模型被清空之后，清空维度，清空成员缓存

                // Clears the field and the page cache, so getSchemeDimension() returns null until
                // a dataset is picked.
                removeCurSchemeDimension();
                EntryAp entryAp = new EntryAp();
                entryAp.setKey("entryentity");
                entryAp.setPageRow(10000);
                executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity");

            }
        } else if ("model".equals(name)) {

            // New-style forms choose the model's first dataset and keep the field hidden.
            // Old-style forms clear the dataset and show the field for a manual choice.
            if (NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(getModelId())) {

                if (newValue instanceof DynamicObject) {

                    List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(((DynamicObject) newValue).getLong("id"));
                    if (datasets.size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("未查询到数据集信息", "ExecuteAnalyseSchemeEditPlugin_24", "epm-eb-formplugin", new Object[0]));
                    }
                    getModel().setValue("dataset", datasets.get(0).getId());

                } else {
                    getModel().setValue("dataset", null);
                }

                getView().setVisible(false, "dataset");

            } else {
                getModel().setValue("dataset", null);
                getView().setVisible(true, "dataset");
            }
        }

        getPageCache().put("isNew", "true");
    }

    private void removeCurSchemeDimension() {
        schemeDimension = null;
        getPageCache().remove("schemeDimension");
    }

    /**
     * 过滤数据集和体系
     *
     * @param event
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {

        // Adds filters to the F7 list before it opens: datasets by model, and models by
        // permission.
        String name = event.getProperty().getName();
        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();

        if ("dataset".equals(name)) {

            Long modelId = getModelId();
            // Without a model, the dataset list is not opened at all.
            if (modelId == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "ExecuteAnalyseSchemeEditPlugin_25", "epm-eb-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }

            qs.add(new QFilter("model", "=", modelId));

            Object bizModel = getView().getFormShowParameter().getCustomParam("bizModel");
            Long bizModelId = ConvertUtils.toLong(bizModel);
            // The business-model filter applies only while the chosen model is still the one the
            // form opened with.
            if (bizModelId != 0L && modelId.equals(getModelByFormShow())) {
                qs.add(new QFilter("businessmodel", "=", bizModelId));
            }

        } else if ("model".equals(name)) {

            IFormView parentView = getView().getParentView();
            addSpecialParam(showP);

            String entityId = parentView.getEntityId();
            ApplicationTypeEnum application;
            if (existSpecialParam()) {
                // With the special parameter present, the application comes from the parent view.
                // Otherwise the current business application index is used and passed to the list
                // as "special_appId".
                application = ModelUtil.queryApp(parentView);
            } else {

                String curBizAppIndex = executeAnalyseUtil.getCurBizAppIndex(getView());
                showP.setCustomParam("special_appId", curBizAppIndex);
                application = ApplicationTypeEnum.getEnumByIndex(curBizAppIndex);
            }
            Set<Long> ids = ModelUtil.getModelIdsWithPerm(entityId, application);

            qs.add(new QFilter("id", "in", ids));

        }

        event.setFormShowParameter(showP);
    }

    private Long getModelByFormShow() {

        // The model parameter may arrive as a Long or a numeric String; anything else gives 0.
        Object model = getView().getFormShowParameter().getCustomParam("model");
        if (model instanceof Long) {
            return ConvertUtils.toLong(model);
        } else if (model instanceof String) {
            return Long.parseLong(model.toString());
        } else {
            return 0L;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionId = closedCallBackEvent.getActionId();

        // Dimension F7 callbacks use the control key as their action id. A return value that is
        // not a collection, such as a cancelled dialog, changes nothing.
        if (getAllDims().contains(actionId)) {

            Dimension dimension = getDimension(actionId);
            if (dimension == null) {
                throw new KDBizException(ResManager.loadKDString("获取维度信息失败",
                    "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            }

            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof DynamicObjectCollection) {

                DynamicObjectCollection retData = (DynamicObjectCollection) returnData;
                // An empty selection clears the dimension's members.
                if (retData.size() == 0) {
                    dimension.setMembers(new ArrayList<>(16));
                } else {

                    List<Member> members = new ArrayList<>(16);
                    retData.forEach(e -> {
                        Member member = Member.loadFromDynamicObject(e);
                        // 扩展属性设置
                        updateMemberInfo(member, e);
                        members.add(member);
                    });

                    dimension.setMembers(members);
                }

                // Display text, cached layout and member cache are all refreshed, so a later
                // request rebuilds the same state.
                setDimMemberValue(dimension, actionId);
                cacheSchemeDimension(getSchemeDimension());
                executeAnalyseUtil.cacheMemberInfo(getPageCache(),
                    dimension.getNumber(),
                    dimension.getMembers());
            }

        } else if ("openColSetting".equals(actionId)) {  // 分析模板设置页面关闭，更新ap

            // The column-setting dialog saves settings itself, so the grid is rebuilt from the
            // cached layout and the column settings held in this instance.
            updateGridColumns(null);

        } else if ("closeTip".equals(actionId)) {

            // isNew is removed first so that beforeClosed does not ask again for a deleted scheme.
            getPageCache().remove("isNew");
            getView().close();

        } else if ("openDimOrder".equals(actionId)) {

            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // The dialog returns the order as a JSON list of dimension numbers and property signs.
            List<String> dimOrders = (List<String>) SerializationUtils.fromJsonString(
                returnData.toString(), ArrayList.class);

            SchemeDimension schemeDimension = getSchemeDimension();
            // Only SchemeOrderDimension keeps a column order, so other layouts are wrapped first.
            if (!(schemeDimension instanceof SchemeOrderDimension)) {
                schemeDimension = new SchemeOrderDimension(schemeDimension);
            }
            schemeDimension.setDimColOrder(dimOrders);

            updateGridColumns(schemeDimension);
            cacheSchemeDimension(schemeDimension);
        } else if ("metricdisplay".equals(actionId)) {
            // Stored as returned; it is written into configjson at the next save or automatic
            // save.
            if (closedCallBackEvent.getReturnData() instanceof String) {
                getPageCache().put("metricdisplay", (String) closedCallBackEvent.getReturnData());
            }
        } else if ("callback_propertysetting".equals(actionId)) {
            propertySettingCloseCallBack(closedCallBackEvent.getReturnData());
        }

    }

    private void updateMemberInfo(Member member, DynamicObject memberDyn) {

        // The id comes from the "mid" column. The level is the number of segments in longnumber
        // split on "!", so "A!B!C" gives 3. The range is the stored scope index of RangeEnum.
        String mid = memberDyn.getString("mid");
        member.setId(ConvertUtils.toLong(mid));
        String longNumber = memberDyn.getString("longnumber");
        String[] split = longNumber.split("!");
        member.setLevel(split.length);
        int scope = memberDyn.getInt("scope");
        member.setRange(scope);  // 数据库中为枚举中定义的index
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Operations are cancelled when the scheme was deleted elsewhere, just as clicks and
        // toolbar items are blocked.
        if (checkSchemeNotExist(null)) {
            openTipPage();
            args.setCancel(true);
            return;
        }

        FormOperate formOperate = (FormOperate) args.getSource();
        if ("colsetting".equals(formOperate.getOperateKey())) {
            openColSettingPage();
        } else if ("colorder".equals(formOperate.getOperateKey())) {
            openColOrderPage();
        }

    }

    /**
     * 打开分析模板维度排序页面
     */
    private void openColOrderPage() {

        // The dataset field must be set, because the order dialog works on the dataset's
        // dimensions.
        Object dataset = getModel().getValue("dataset");
        if (dataset == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据集",
                "ExecuteAnalyseSchemeEditPlugin_28", "epm-eb-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_dimcolorder");

        SchemeDimension schemeDimension = getSchemeDimension();
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        // Without a saved order, the helper's default order for the current layout is offered.
        if (CollectionUtils.isEmpty(dimColOrder)) {
            dimColOrder = executeAnalyseUtil.getSchemeDefaultDimColOrder(schemeDimension);
        }

        formShowParameter.setCustomParam("dimColOrders",
            SerializationUtils.toJsonString(dimColOrder));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openDimOrder"));
        getView().showForm(formShowParameter);
    }

    private void clearDimOrders(SchemeDimension schemeDimension) {

        // Sets the order to null on the layout only; changeDimAndUpdate still holds the old list
        // and restores it.
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        if (dimColOrder != null) {
            schemeDimension.setDimColOrder(null);
        }
    }

    /**
     * 打开设置页面
     */
    private void openColSettingPage() {

        DynamicObject curScheme = getCurScheme();
        // Column settings are stored under the scheme id, so the scheme must be saved first.
        if (curScheme == null || curScheme.getLong("id") == 0 || getPageCache().get("isNew") != null) {
            getView().showTipNotification(ResManager.loadKDString("请先保存方案",
                "ExecuteAnalyseSchemeEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Object dataset = getModel().getValue("dataset");
        if (dataset == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据集",
                "ExecuteAnalyseSchemeEditPlugin_28", "epm-eb-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_execcolsetting");
        formShowParameter.setCustomParam("schemeId", curScheme.getLong("id"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openColSetting"));
        getView().showForm(formShowParameter);

    }

    private void cacheAllMemberInfos(SchemeDimension schemeDimension) {
        // Member info is cached for every dimension on all three panels, so later F7 picks and
        // saves find it.
        cacheDimMemberInfos(schemeDimension.getRowDimensions());
        cacheDimMemberInfos(schemeDimension.getColDimensions());
        cacheDimMemberInfos(schemeDimension.getPageDimensions());
    }

    private void cacheDimMemberInfos(List<Dimension> dimensions) {
        dimensions.forEach(e -> executeAnalyseUtil.cacheMemberInfo(getPageCache(),
            e.getNumber(), e.getMembers()));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // The model id is returned to the parent before the unsaved check, even when closing is
        // then cancelled.
        if (getPageCache().get("changeModel") != null) {
            getView().returnDataToParent(getModelId());
        }

        if (getPageCache().get("isNew") != null) {
            // Closing is cancelled and a confirm is shown; the "closeConfirm" branch of
            // confirmCallBack closes the form after removing isNew.
            e.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("分析方案存在修改未保存内容，是否退出？",
                "ExecuteAnalyseSchemeEditPlugin_29", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeConfirm", this));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // Cancel does nothing for either callback.
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Cancel == result) {
            return;
        }
        String callBackId = event.getCallBackId();
        if ("closeConfirm".equals(callBackId)) {

            getPageCache().remove("isNew");
            getView().close();
        } else if (callBackId.startsWith("clearFilter")) {

            // Filter schemes are deleted before the move; if deletion throws, the layout stays as
            // it was.
            clearAllFilterSchemes();
            // For example, "clearFilterrowpanel_account_colpanel" splits into ["rowpanel",
            // "account", "colpanel"].
            String[] split = callBackId.replace("clearFilter", "").split("_");
            if (split.length != 3) {
                return;
            }
            changeDimAndUpdate(getSchemeDimension(), split[0], split[1], split[2]);

        }

    }

    private void clearAllFilterSchemes() {

        // Deletes every report filter scheme linked to this scheme. Errors are collected across
        // all deletions and thrown together, and in that case the share records are not cleared.
        DynamicObject curScheme = getCurScheme();
        if (curScheme == null) {
            return;
        }

        FilterModel filterModel = new FilterModel();
        filterModel.setFormId("eb_execanalysereport");
        List<FilterScheme> filterSchemes = filterModel.getSchemeList();
        long schemeId = curScheme.getLong("id");

        List<FilterScheme> curFilterSchemes = executeAnalyseUtil.filterSchemeByPkId(filterSchemes, schemeId);
        StringBuilder errMessage = new StringBuilder();
        curFilterSchemes.forEach(e -> filterModel.deleteScheme(e.getId(), errMessage));

        if (errMessage.length() != 0) {
            throw new KDBizException(errMessage.toString());
        }

        updateShareRecord(schemeId);
    }

    /**
     * 更新报表共享记录，清空其中的分析方案信息
     *
     * @param schemeId
     */
    private void updateShareRecord(long schemeId) {

        // Share records hold the scheme id as text in reportid.
        QFilter qf = new QFilter("reportid", "=", String.valueOf(schemeId));
        List<DynamicObject> updateRecords = new ArrayList<>(16);

        Map<Object, DynamicObject> records = BusinessDataServiceHelper.loadFromCache("eb_reportshare", new QFilter[]{qf});
        if (records.size() == 0) {
            return;
        }
        records.values().forEach(e -> {
            // The data column of each matching share record is emptied, and the records are saved
            // together.
            e.set("data", "");
            updateRecords.add(e);
        });

        SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[0]));
    }

    /**
     * 判断方案是否存在，如果不存在则跳转提示页面
     *
     * @param itemKey 根据itemKey判断是否是关闭按钮的点击
     * @return
     */
    private boolean checkSchemeNotExist(String itemKey) {

        // Close is never blocked. Unsaved, id-0 and save-as schemes count as existing, and only a
        // stored scheme missing from the database counts as deleted.
        if ("btn_close".equals(itemKey)) {
            return false;
        }

        DynamicObject curScheme = getCurScheme();
        if (curScheme == null || curScheme.getLong("id") == 0 || getPageCache().get("isOtherSave") != null) {
            return false;
        }

        return !QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{new QFilter("id", "=", curScheme.getLong("id"))});
    }

    private void openTipPage() {

        // The tip page calls back with "closeTip", which closes this form.
        String tipInfo = ResManager.loadKDString("该方案已被删除", "ExecuteAnalyseSchemeEditPlugin_30", "epm-eb-formplugin", new Object[0]);
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
        executeAnalyseUtil.openTipPage(tipInfo, getView(), closeCallBack);

    }

    /**
     * 删除行维度的关联属性信息和维度排序
     *
     * @param schemeDimension
     * @param dimension
     * @param dimColOrder
     */
    private void removeDimRelPropertiesAndOrder(SchemeDimension schemeDimension,
                                                Dimension dimension,
                                                List<String> dimColOrder) {

        // Collects the dimension number and one "rowdimprop_<id>" sign per property and removes
        // them all from the order. The mapped property controls are also emptied and hidden. For
        // example, Account with property 7 removes "Account" and "rowdimprop_7".
        Set<String> orderSigns = Sets.newHashSet(dimension.getNumber());
        List<PropertyObj> dimProperties = schemeDimension.getDimProperties()
            .get(dimension.getNumber());
        if (CollectionUtils.isNotEmpty(dimProperties)) {

            Map<String, String> propToControlKeys = getPropToControlKeys();
            List<String> propControlKeys = new ArrayList<>(dimProperties.size());
            for (PropertyObj dimProperty : dimProperties) {
                orderSigns.add("rowdimprop_" + dimProperty.getId());
                String controlKey = propToControlKeys.get("rowdimprop_" + dimProperty.getId());
                if (StringUtils.isNotEmpty(controlKey) && getControl(controlKey) != null) {
                    propControlKeys.add(controlKey);
                    getModel().setValue(controlKey, null);
                }
            }
            // The list is cleared in place, so the map entry stays with an empty list.
            dimProperties.clear();
            getView().setVisible(false, propControlKeys.toArray(new String[0]));
        }

        if (dimColOrder != null) {
            dimColOrder.removeAll(orderSigns);
        }

    }

    /**
     * 页面点击按钮展示性设置行维属性页面
     */
    private void setDimProperty() {
        // Only row dimensions can carry properties, and the dialog result returns under
        // "callback_propertysetting".
        SchemeDimension schemeDimension = getSchemeDimension();
        if (schemeDimension == null) {
            return;
        }
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        // 构建提供属性设置维度的id集合
        List<Map<String, String>> dimMaps = getDimMapsUseOfSetProperty(rowDimensions);
        if (CollectionUtils.isEmpty(dimMaps)) {
            getView().showTipNotification(ResManager.loadKDString("没有可以设置属性的行维度。",
                "ExecuteAnalyseSchemeEditPlugin_35", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 构建设置好的维度属性集合
        List<Map<String, String>> selectedPropertyMap = getSelectedPropertyMap(schemeDimension);
        FormShowParameter showParam = new FormShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_dimpropertysetting");
        showParam.setCustomParam("model", getModelId());
        showParam.setCustomParam("dimMaps", SerializationUtils.toJsonString(dimMaps));
        showParam.setCustomParam("propertyMaps", SerializationUtils.toJsonString(selectedPropertyMap));
        showParam.setCloseCallBack(new CloseCallBack(this, "callback_propertysetting"));
        showParam.setCaption(ResManager.loadKDString("行维度属性设置",
            "ExecuteAnalyseSchemeEditPlugin_36", "epm-eb-formplugin", new Object[0]));
        getView().showForm(showParam);
    }

    private List<Map<String, String>> getDimMapsUseOfSetProperty(List<Dimension> rowDimensions) {

        if (CollectionUtils.isEmpty(rowDimensions)) {
            return new ArrayList<>(0);
        }
        List<Map<String, String>> dimMaps = new ArrayList<>(rowDimensions.size());
        for (Dimension rowDimension : rowDimensions) {
            String dimensionNumber = rowDimension.getNumber();
            // Entity and Account always qualify. Any other dimension qualifies only when
            // SysDimensionEnum.include(number, true) is false.
            if (!"Entity".equals(dimensionNumber) && !"Account".equals(dimensionNumber) && SysDimensionEnum.include(dimensionNumber, true)) {
                continue;
            }
            Map<String, String> dimMap = new HashMap<>(3);
            dimMap.put("id", String.valueOf(rowDimension.getId()));
            dimMap.put("number", String.valueOf(dimensionNumber));
            dimMap.put("name", String.valueOf(rowDimension.getName()));
            dimMaps.add(dimMap);
        }

        return dimMaps;
    }

    /**
     * Rebuilds the selection already made as F7 items keyed "dimId#propertyId", for example
     * "101#202", for row dimensions that have properties.
     */
    private List<Map<String, String>> getSelectedPropertyMap(SchemeDimension schemeDimension) {
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        Map<String, List<PropertyObj>> dimProperties = schemeDimension.getDimProperties();
        if (CollectionUtils.isEmpty(dimProperties)) {
            return new ArrayList<>(0);
        }
        List<Map<String, String>> propItemsMap = new ArrayList<>(10);
        for (Dimension rowDimension : rowDimensions) {
            List<PropertyObj> propertyObjs = dimProperties.get(rowDimension.getNumber());
            if (CollectionUtils.isEmpty(propertyObjs)) {
                continue;
            }
            for (PropertyObj propertyObj : propertyObjs) {
                String keyStr = rowDimension.getId() + "#" + propertyObj.getId();
                String id = String.valueOf(propertyObj.getId());
                String name = propertyObj.getName();
                String number = propertyObj.getNumber();
                String dseq = String.valueOf(propertyObj.getDseq());
                String dimId = String.valueOf(rowDimension.getId());
                String dimName = rowDimension.getName();
                String dimNum = rowDimension.getNumber();
                propItemsMap.add(TemplateHelper.getF7ItemMap(keyStr, id, name, number, dimId, dimName, dimNum, dseq));
            }
        }
        return propItemsMap;
    }

    private void propertySettingCloseCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            List<Map<String, String>> f7items = (List<Map<String, String>>) data.get("f7items");
            if (f7items == null) {
                return;
            }
            // Ten matches the controls rowdimprop_0 to rowdimprop_9 that reloadRowDimPanelProp
            // fills; extra items are cut off with a tip.
            int limitCount = 10;
            if (f7items.size() > limitCount) {
                f7items = f7items.subList(0, limitCount);
                getView().showTipNotification(ResManager.loadResFormat("行维度最多设置%1个维度属性,默认取前%1个。", "ExecuteAnalyseSchemeEditPlugin_37", "epm-eb-formplugin", new Object[]{limitCount}));
            }
            Map<String, List<PropertyObj>> dimProperties = new HashMap<>(16);
            for (Map<String, String> f7item : f7items) {
                // Items are grouped by their "dimnum" entry, and a new list is made for the first
                // item of each dimension.
                List<PropertyObj> propertyObjs = dimProperties.computeIfAbsent(f7item.get("dimnum"), e -> new ArrayList<>(10));
                PropertyObj propertyObj = new PropertyObj(IDUtils.toLong(f7item.get("id")), f7item.get("name"), f7item.get("number"));
                propertyObjs.add(propertyObj);
            }
            SchemeDimension schemeDimension = getSchemeDimension();
            // 设置页面展示性控件
            reloadRowDimPanelProp(dimProperties);
            schemeDimension.setDimProperties(dimProperties);
            // 处理顺序问题
            adjustDimOrders(schemeDimension);
            updateGridColumns(schemeDimension);
            cacheSchemeDimension(schemeDimension);
        }
    }

    /**
     * 调整维度顺序问题
     *
     * @param schemeDimension 维度信息
     */
    private void adjustDimOrders(SchemeDimension schemeDimension) {
        // Only a saved custom order needs adjusting. Each new property sign is inserted after its
        // dimension and that dimension's existing properties, and signs no longer selected are
        // removed. For example, [Account, rowdimprop_5, Entity] plus property 7 on Account gives
        // [Account, rowdimprop_5, rowdimprop_7, Entity].
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        if (dimColOrder == null) {
            return;
        }
        Set<String> orderSet = new HashSet<>(dimColOrder);

        Map<String, List<PropertyObj>> dimProperties = schemeDimension.getDimProperties();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        Set<String> newPropertySigns = new HashSet<>(16);
        for (Map.Entry<String, List<PropertyObj>> entry : dimProperties.entrySet()) {
            String dimNumber = entry.getKey();
            List<PropertyObj> value = entry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            if (dimension == null) {
                continue;
            }
            for (PropertyObj propertyObj : value) {
                String propSign = "rowdimprop_" + propertyObj.getId();
                newPropertySigns.add(propSign);
                if (orderSet.contains(propSign)) {
                    continue;
                }
                int insetIndex = findInsertIndex(dimColOrder, dimension, memberPropCache);
                // An index that lies outside the list leaves the new sign unplaced.
                if (insetIndex < 0 || insetIndex >= dimColOrder.size()) {
                    continue;
                }
                dimColOrder.add(insetIndex + 1, propSign);
            }
        }
        // 剔除不在设置属性维度中存在的属性
        dimColOrder.removeIf(e -> e.startsWith("rowdimprop_") && !newPropertySigns.contains(e));
    }

    /**
     * Finds the dimension's position, then steps over the following property signs whose property
     * belongs to that dimension in the property cache, and returns the last such position. When
     * the dimension is not in the order it returns 0, so the sign is inserted at position 1.
     */
    private int findInsertIndex(List<String> dimColOrder, kd.epm.eb.common.cache.impl.Dimension dimension, MemberPropCache memberPropCache) {
        int index = 0;
        for (int i = 0; i < dimColOrder.size(); i++) {
            String order = dimColOrder.get(i);
            if (StringUtils.equals(order, dimension.getNumber())) {
                index = i;
                for (int i1 = i + 1; i1 < dimColOrder.size(); i1++) {
                    String _order = dimColOrder.get(i1);
                    if (!_order.startsWith("rowdimprop_")) {
                        return index;
                    }
                    // The property id is the part after "_" in a sign such as "rowdimprop_123".
                    CustomProperty _property = memberPropCache.getProperty(IDUtils.toLong(_order.split("_")[1]));
                    if (_property != null && IDUtils.equals(_property.getDimId(), dimension.getId())) {
                        index = i1;
                        continue;
                    }
                    return index;
                }
            }
        }
        return index;
    }


    /**
     * 页面上根据方案展示维度属性控制
     *
     * @param dimProperties 维度属性数据
     */
    private void reloadRowDimPanelProp(Map<String, List<PropertyObj>> dimProperties) {
        // All ten property controls are hidden first. Properties are then assigned to rowdimprop_0
        // upward in the map's iteration order, each showing "dimension name_property name". The
        // mapping from property sign to control key is cached for removeDimRelPropertiesAndOrder.
        List<String> dimPropControlKeys = new ArrayList<>(0);
        for (int i = 0; i < 10; i++) {
            dimPropControlKeys.add("rowdimprop_" + i);
        }
        getView().setVisible(false, dimPropControlKeys.toArray(new String[0]));
        Map<String, String> propToControlKeyMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(dimProperties)) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            int i = 0;
            List<String> propControlKeys = new ArrayList<>(10);
            for (Map.Entry<String, List<PropertyObj>> entry : dimProperties.entrySet()) {
                // The limit is tested only between dimensions; within one dimension, missing
                // controls beyond the tenth are skipped by the null check below.
                if (i >= 10) {
                    break;
                }
                String dimNumber = entry.getKey();
                List<PropertyObj> propertyObjs = entry.getValue();
                kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                if (dimension == null || CollectionUtils.isEmpty(propertyObjs)) {
                    continue;
                }
                for (PropertyObj propertyObj : propertyObjs) {
                    String controlKey = "rowdimprop_" + i;
                    if (getControl(controlKey) == null) {
                        continue;
                    }
                    propControlKeys.add(controlKey);
                    propToControlKeyMap.put("rowdimprop_" + propertyObj.getId(), controlKey);
                    String propShowValue = dimension.getName() + "_" + propertyObj.getName();
                    getModel().setValue(controlKey, propShowValue);
                    i++;
                }
            }
            getView().setVisible(true, propControlKeys.toArray(new String[0]));
        }
        // 缓存维度属性和控制信息对应
        cachePropToControlKeys(propToControlKeyMap);
    }

    private void cachePropToControlKeys(Map<String, String> propToControlKeyMap) {
        // Uses the base class cache accessors rather than getPageCache(), and getPropToControlKeys
        // reads through the same accessor.
        putCache("propToControlKeyMap", SerializationUtils.toJsonString(propToControlKeyMap));
    }

    private Map<String, String> getPropToControlKeys() {
        // Returns an empty map when nothing is cached, so callers find no control for any
        // property.
        String cache = (String) getCache("propToControlKeyMap", String.class);
        if (StringUtils.isNotEmpty(cache)) {
            return SerializationUtils.fromJsonString(cache, Map.class);
        }
        return new HashMap<>(0);
    }

    /**
     * 校验方案共享权限
     *
     * @return boolean
     */
    private boolean checkSharePerm() {
        String appId = getBizAppId();
        Long modelId = getModelId();
        String formId = "eb_execanalysereport";
        // The permission is checked against the report form, with the "_nbg" suffix on new-style
        // forms, just as viewReportPage does.
        if(NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(modelId)){
            formId += "_nbg";
        }
        return FunPermissionHelper.checkPageModelFunPerm(getUserId(),modelId,appId,formId,"16/IQBV3L=/T",true);
    }
}
