/*
 * Generates a budget execution analysis report from a saved scheme. The scheme's row, column and
 * page dimensions become query-panel controls and grid columns at runtime, tied together by a
 * DynamicKeyMapping that loadCustomControlMetas stores before getEntityType, onGetControl and
 * registerListener rebuild properties and controls from it. A search turns the panel selections,
 * kept as JSON in schemefilter_tag, into member ranges and keeps the members that have data and
 * read rights. It then queries the analysis data and fills grid rows in groups of 5000 on worker
 * threads, awaited through a CountDownLatch. Row dimension cells expand or collapse members in
 * place, and a breadcrumb path, paging keys and ExpandRow trees in the page cache record where
 * each expansion sits.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.filter.FilterSchemeUIProxy;
import kd.bos.filter.SchemeCodeType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import java.util.Comparator;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.formop.Reset;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import com.google.common.collect.Lists;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.report.filter.ReportFilter;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.utils.convert.Convert;
import java.util.UUID;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import kd.bos.form.IPageCache;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.report.events.SearchEvent;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.util.Iterator;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import com.google.common.collect.Sets;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.lang.Lang;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.base.LanguageUtils;

/**
 * 预执行分析 查询结果列表页面
 *
 * 预算执行分析
 *
 * description:执行分析报表插件
 *
 * Report plugin for budget execution analysis that builds query ranges, paging keys and fill
 * parameters, and keeps expanded row positions in step with the entry grid.
 *
 * 执行分析表单插件
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    /**
     * The scheme being analysed, filled lazily by getCurScheme from the Base64 "scheme" show
     * parameter or, when that is empty, loaded by "schemeId"; once set it is not reloaded by this
     * instance.
     */
    private DynamicObject scheme = null;

    /**
     * Row, column and page dimensions of the scheme, filled lazily by getSchemeDimension from the
     * page cache, or from the scheme's memberjson plus the extra data-set page dimensions that
     * addNewCustomDim appends.
     */
    private SchemeDimension schemeDimension = null;

    /**
     * Links generated control keys to dimension numbers (panel fields) and to column settings
     * (grid columns). Restored from the page cache entry "dimKeyMap" or the show parameter of the
     * same name, and replaced whenever the grid columns are rebuilt.
     */
    private DynamicKeyMapping dynamicKeyMapping = null;

    // 方案配置的列
    private final List<SchemeColSetting> schemeColSettings  = new ArrayList<>(16);

    /**
     * Shared helper that builds panel and grid metadata, path items, control keys and column
     * settings for the methods here.
     */
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    /**
     * Memo of real grid row numbers, keyed by an expand row (its hash code or member) plus "!" and
     * a child index. It is filled while getFilterRelRow and countRelRow walk the expansion tree
     * and read by getRelRow and getCurStartRow. It lives only in this instance, not in the page
     * cache.
     */
    private final Map<String, Integer> rowCountMap = new HashMap<>(16);

    /**
     * Child index inside the expand row that getFilterRelRow last matched to the focus row.
     * updateCachedExpandRowsByExpand reads it right after calling getFilterRow, so those two calls
     * must stay in that order.
     */
    private int position;

    /**
     * Expansion tree loaded lazily from the Base64 page cache entry "expandRows". Key "baseRow"
     * lists top-level expanded rows and "relRow" lists nested ones that point to a parent; the
     * whole map is written back by updateCachedExpandRows after every change.
     */
    private Map<String, List<ExpandRow>> expandRows;

    /**
     * Grid row last clicked for expand or collapse. It is the insertion point for same-dimension
     * expansions and the focus row when path items are rebuilt; a null value is read as row 0.
     */
    private Integer cellClickRow;

    /**
     * Level count of the row last expanded or collapsed on the same dimension.
     * Passed to the fill threads; it is reassigned only on the "show more" path, otherwise the
     * previous value carries over.
     */
    private int baseLevel = 0;

    /**
     * Runs when the form's custom control metadata is requested, before data binding. It builds
     * the query panel items and grid columns from the current scheme and hands them to the client
     * as maps keyed by control id. The fresh DynamicKeyMapping filled here is stored as the
     * "dimKeyMap" show parameter; getDynamicKeyMapping restores it later, and without it no
     * generated control could be resolved.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();

        // A missing scheme stops the load, since every later step needs its model, data set and
        // memberjson.
        DynamicObject curScheme = getCurScheme(formShowParameter);
        if (curScheme == null) {
            throw new KDBizException(ResManager.loadKDString("获取当前方案失败", "ExecuteAnalyseReportPlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        // memberjson to schemeDimension
        SchemeDimension schemeDimension = getSchemeDimension(curScheme.getString("memberjson"));

        // Appends the data-set dimensions that the scheme leaves out as page dimensions, so the
        // generated panel offers them too.
        this.addNewCustomDim(schemeDimension, curScheme, formShowParameter);

        Long modelId = curScheme.getLong("model.id");

        // 处理不存在的属性维度成员
        executeAnalyseUtil.dealNoExistPropertyObjs(schemeDimension, modelId);

        DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
        // The mapping is passed in so the panel's generated control keys are recorded against
        // their dimension numbers; registerContainerDynamicProps reads the panel key mapping back
        // the same way.
        FlexPanelAp panelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, schemeDimension);

        // A container item is a map holding the control "id" and its generated "items"; the grid
        // entry below uses "columns" instead of "items".
        Map<String, Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id", panelAp.getKey());
        mapEntry.put("items", panelAp.createControl().get("items"));
        e.getItems().add(mapEntry);

        // Passing the mapping makes getEntryAp store the column key map and the ordered column key
        // list that later fill, export and cell-click steps read.
        EntryAp entryAp = getEntryAp(modelId, dynamicKeyMapping, schemeDimension,
                getSchemeColSettings(formShowParameter));
        mapEntry= new HashMap<>(2);
        mapEntry.put("id", entryAp.getKey());
        mapEntry.put("columns", entryAp.createControl().get("columns"));

        e.getItems().add(mapEntry);

        // 缓存动态控件映射
        cacheDimKeyToFormShowParameter(formShowParameter, dynamicKeyMapping);

        // 过滤方案
        FilterModel filterModel = new FilterModel();
        // Filter schemes are stored per form, so the filter model is bound to this form id before
        // its schemes are listed.
        filterModel.setFormId(formShowParameter.getFormId());
        List<FilterScheme> allFilterScheme = filterModel.getAllSchemeList();
        FilterScheme defaultFilterScheme = getDefaultFilterScheme(allFilterScheme);
        // Only a scheme flagged as default is applied; with none, the filter model stays as it is.
        if (defaultFilterScheme != null) {
            filterModel.updateScheme(defaultFilterScheme.getId(), false, new StringBuilder());
        }
    }

    /**
     * 维度未指定成员时，用维度根成员替换
     * @param schemeDimension
     */
    private void replaceEmptyDimensionMembers(SchemeDimension schemeDimension) {
        // All three axes are handled so every dimension has at least one member before ranges are
        // expanded from it. The member lists are changed in place inside the given
        // SchemeDimension, so callers see the roots afterwards.
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        this.replaceMembers(schemeDimension.getPageDimensions(), modelCacheHelper);
        this.replaceMembers(schemeDimension.getRowDimensions(), modelCacheHelper);
        this.replaceMembers(schemeDimension.getColDimensions(), modelCacheHelper);

    }

    /**
     * Gives each dimension that has no members its root member, found by using the dimension
     * number as the member number, with the ALL_EXCLUDE range, so range expansion always has a
     * starting member. A root missing from the model cache raises a business exception instead of
     * leaving the dimension empty.
     */
    private void replaceMembers(List<Dimension> dimensions, IModelCacheHelper modelCacheHelper) {

        for (Dimension dimension : dimensions) {
            List<Member> members = dimension.getMembers();
            if (members.size() == 0) {
                String number = dimension.getNumber();
                Member member = Member.loadFormCache(modelCacheHelper.getMember(number, number));
                if(member == null) {
                    throw new KDBizException(ResManager.loadKDString("获取成员信息失败", "ExecuteAnalyseReportPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                member.setRange(RangeEnum.ALL_EXCLUDE.getIndex());
                members.add(member);
                dimension.setMembers(members);
            }
        }
    }

    /**
     * Builds the grid entry metadata: row-dimension columns and a "spec_level_count" column
     * holding each row's level, then data columns from the first column dimension and the scheme's
     * column settings. When a mapping is passed, the column key map and ordered key list collected
     * along the way are stored on it. Page rows are set to 10000, the same cap collectInsertRowKey
     * puts on loaded rows.
     */
    private EntryAp getEntryAp(Long modelId, DynamicKeyMapping dynamicKeyMapping, SchemeDimension schemeDimension,
                               List<SchemeColSetting> schemeColSettings) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity1");
        entryAp.setPageRow(10000);
        Map<String, String> colKeyMap = new HashMap<>(16);
        List<String> colKeyList = new ArrayList<>(16);
        List<Dimension> colDimensions = schemeDimension.getColDimensions();

        // 行维度下的查询关联列
        List<BaseColumn> rowDimCols = executeAnalyseUtil.createRowDimRelCols(modelId, colKeyMap, colKeyList, schemeDimension);
        // The level column's visibility follows the default value of the "showlevel" field, read
        // by isShowLevel.
        rowDimCols.add(executeAnalyseUtil.createTextColumn("spec_level_count", "spec_level_count", "", isShowLevel()));

        // With no column dimension the bare entry built above is returned, without the row columns
        // and without touching the mapping.
        if (colDimensions.size() == 0) { // 没有列维度
            return entryAp;
        }
        // 列维度下的数据列
        Dimension dimension = colDimensions.get(0);
        // Only the first column dimension produces data columns; any further column dimension adds
        // none.
        List<BaseColumn> dataCols = executeAnalyseUtil.convertSettingToCols(schemeColSettings, dimension, colKeyMap, colKeyList, this.getView());

        // 总计列
        Boolean showTotal = true;
        String totalShowName =  ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]);
        // If several settings carry the AMOUNT_TOTAL number, the last one decides the total
        // column's visibility and caption.
        for (SchemeColSetting schemeColSetting:schemeColSettings) {
            if(AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                showTotal = schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
            }
        }

        // The range total column is added only when the column dimension is the budget period, the
        // setting shows it, and either no view exists yet (metadata phase) or the page cache holds
        // "needTotal". For example, period columns with "needTotal" removed by a search that
        // turned the total off leave the column out.
        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) && (getView() == null || getView().getPageCache().get("needTotal") != null) && showTotal) {
            executeAnalyseUtil.addColumn(colKeyMap, colKeyList, schemeColSettings, dataCols, "amountrange", null, totalShowName);
        }

        entryAp = getEntryAp(rowDimCols, dataCols);
        // registerListener passes null, so rebuilding runtime controls leaves the cached key
        // mapping untouched.
        if (dynamicKeyMapping != null) {
            dynamicKeyMapping.setEntryKeyMapping(colKeyMap);
            dynamicKeyMapping.setColKeyList(colKeyList);
        }
        return entryAp;
    }

    /**
     * Builds the entry from ready columns. Row-dimension columns go in first and their field
     * groups are frozen so member names stay in view while scrolling; then data columns and the
     * budget occupation tip are added and the sequence column is switched on. Used by the
     * scheme-based overload and by registerEntryDynamicProps.
     */
    private EntryAp getEntryAp(List<BaseColumn> rowDimCols, List<BaseColumn> dataCols) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity1");
        entryAp.setPageRow(10000);

        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), rowDimCols, false, null);
        for(ControlAp<?> item : entryAp.getItems()) {
            if(item instanceof EntryFieldGroupAp) {
                ((EntryFieldGroupAp)item).setFreeze(true);
            }
        }

        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, false, null);
        executeAnalyseUtil.addBudOccupyCtrlTip(entryAp);

        entryAp.setShowSeq(true);

        return entryAp;
    }

    /**
     * Prefers the "dimKeyMap" page cache entry, written by cacheDimKeyToMap whenever columns are
     * rebuilt, over the show parameter written while loading metadata. The final call returns the
     * field directly because it is non-null by then; if neither source holds a mapping, the
     * overload throws.
     */
    private DynamicKeyMapping getDynamicKeyMapping() {
        if (dynamicKeyMapping == null) {
            String dimKeyMapObj = this.getPageCache().get("dimKeyMap");
            if (StringUtils.isNotEmpty(dimKeyMapObj)) {
                dynamicKeyMapping = SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
            } else {
                dynamicKeyMapping = this.getDynamicKeyMapping(this.getView().getFormShowParameter());
            }
        }
        return this.getDynamicKeyMapping(this.getView().getFormShowParameter());
    }

    /**
     * Reads only the "dimKeyMap" show parameter. When the field is still null and the parameter is
     * empty, a business exception is thrown, since no generated control could be resolved without
     * the mapping.
     */
    private DynamicKeyMapping getDynamicKeyMapping(FormShowParameter formShowParameter) {
        if (dynamicKeyMapping == null) {
            String dimKeyMapObj = (String) formShowParameter.getCustomParam("dimKeyMap");
            if (StringUtils.isNotEmpty(dimKeyMapObj)) {
                dynamicKeyMapping = SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
            } else {
                throw new KDBizException(ResManager.loadKDString("获取控件映射失败。", "ExecuteAnalyseReportPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
        }
        return dynamicKeyMapping;
    }

    /** 获得当前列key */
    private Map<String, String> getCurColKeyMap(){
        // Keeps the grid columns that belong to the current query: range total columns,
        // row-dimension columns, and data columns whose key contains one of the selected column
        // members. The result is cached under "curColKeyMap" only if some column member matched,
        // so an empty match is rebuilt on the next call. Code that changes column members or the
        // total switch removes the entry.
        Map<String, String> curColKeyMap = (Map) this.getCache("curColKeyMap", HashMap.class, () -> new HashMap<>(16));
        if (curColKeyMap.size() == 0) {
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

            Set<String> colMembers = getAllColMembers();
            boolean containColMember = false;
            for(Map.Entry<String, String>entry : colKeys.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Keys starting with "entryentity_amountrange" are the range total columns, kept
                // whichever members are chosen.
                if(key.startsWith("entryentity_amountrange") || AnalyseBudgetQueryService.getInstance().isDimensionCol(value, modelCacheHelper)) {
                    curColKeyMap.put(key, value);
                } else if (contains(key, colMembers)) {
                    // A key is matched by substring against the normalised member numbers; for
                    // example a key containing "a_b" is kept when member "A.B" is selected.
                    containColMember = true;
                    curColKeyMap.put(key, value);
                }
            }

            if(containColMember) {
                this.putCache("curColKeyMap", curColKeyMap);
            }
        }
        return curColKeyMap;
    }

    /**
     * Lists the selected members of the first column dimension as lower-case numbers with dots
     * turned into underscores, the form they take inside column keys; for example "A.B" becomes
     * "a_b". Members missing from the model cache are dropped, and no saved condition gives an
     * empty set.
     */
    private  Set<String> getAllColMembers() {
        String dimensionNumber = getSchemeDimension().getColDimensions().get(0).getNumber();
        List<MemberCondition> memberConditions = getDimMemberQueryFilter(dimensionNumber);
        if(CollectionUtils.isNotEmpty(memberConditions)) {
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            Set<String> memNumbers = new HashSet<>(memberConditions.size());
            for(MemberCondition memberCondition : memberConditions) {
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimensionNumber, IDUtils.toLong(memberCondition.getId()));
                if(member != null) {
                    memNumbers.add(member.getNumber().replace(".", "_").toLowerCase());
                }
            }
            return memNumbers;
        }

        return new HashSet<>(0);
    }

    /**
     * Keeps the mapping on this instance and as JSON in the show parameter, so later requests can
     * restore it before any page cache entry exists.
     */
    private void cacheDimKeyToFormShowParameter(FormShowParameter formShowParameter, DynamicKeyMapping dynamicKeyMapping) {
        this.dynamicKeyMapping = dynamicKeyMapping;
        formShowParameter.setCustomParam("dimKeyMap", SerializationUtils.toJsonString(dynamicKeyMapping));
    }

    /**
     * Caches the mapping in the page cache, which getDynamicKeyMapping() reads before the show
     * parameter; called after grid columns are rebuilt so the new column keys take effect.
     */
    private void cacheDimKeyToMap(DynamicKeyMapping dynamicKeyMapping) {
        this.dynamicKeyMapping = dynamicKeyMapping;
        this.putCache("dimKeyMap", dynamicKeyMapping);
    }

    /**
     * After binding, the report filter's saved schemes for this analysis scheme are loaded and the
     * first one is applied.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.initFilterScheme();
    }

    /**
     * The grid starts locked and empty; rows only appear after a search, a shared default query or
     * a path action.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 锁住表格
        this.getView().setEnable(false, new String[]{"entryentity1"});
        this.getModel().deleteEntryData("entryentity1");
    }

    /**
     * Loads the report filter's own and shared schemes, keeps those tied to the current analysis
     * scheme id, selects the first and writes its member ranges to the panel fields and
     * schemefilter_tag. A "loadScheme" flag set by dealQueryString skips one run and is removed
     * here, so the following bind runs normally.
     */
    private void initFilterScheme() {
        String loadScheme = getPageCache().get("loadScheme");
        if (StringUtils.isNotEmpty(loadScheme)) {
            getPageCache().remove("loadScheme");
            return;
        }
        DynamicObject curScheme = getCurScheme(null);
        long pkId = curScheme.getLong("id");
        String entityId = this.getView().getEntityId();
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(entityId);
        List<FilterScheme> initFilterSchemes = filterModel.getSchemeList();
        List<FilterScheme> filterSchemes = executeAnalyseUtil.filterSchemeByPkId(initFilterSchemes, pkId);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        List<FilterScheme> initSharedSchemeList = filterModel.getSharedSchemeList();
        List<FilterScheme> sharedSchemes = executeAnalyseUtil.filterSchemeByPkId(initSharedSchemeList, pkId);
        FilterSchemeUIProxy filterSchemeUIProxy = new FilterSchemeUIProxy(this.getView(),
                filterModel, entityId, "reportfilterap", new HashMap<>(16), entityId);
        filterSchemeUIProxy.loadSchemeList(filterSchemes, sharedSchemes, true, SchemeCodeType.JSON);

        // With no matching scheme the lists stay loaded but nothing is selected or applied.
        if (filterSchemes.size() == 0) {
            return;
        } else {
            FilterScheme filterScheme = filterSchemes.get(0);
            clientViewProxy.invokeControlMethod("reportfilterap", "selectScheme",
                    new Object[]{filterScheme.getId()});

            Map<String, List<MemberCondition>> queryRangeFromFilterScheme = executeAnalyseUtil.getQueryRangeFromFilterScheme(filterScheme);
            // A null FilterInfo sends the values to the model fields rather than to a query
            // filter.
            this.setSavedMembers(queryRangeFromFilterScheme, null);
            setSchemeFilterJson(queryRangeFromFilterScheme , null);
            this.getView().updateView("querypanel");
        }
    }

    /**
     * Builds the report's first query filter. When the metric panel field already has a value the
     * filter only carries a "reload" item; otherwise default member values are computed into it.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    	FilterInfo filter = new FilterInfo();

        Object metricMember = getModel().getValue("panel_metric");
        if(metricMember == null) {
            this.setDefaultQueryValue(filter);
        } else {
            filter.addFilterItem("reload", "true");
        }

        queryParam.setFilter(filter);
    }

    /**
     * 构造默认查询参数
     * @param filter
     */
    private void setDefaultQueryValue(FilterInfo filter) {
        // Shared report data, when present, wins over scheme defaults: its conditions are written
        // into the filter and stored as schemefilter_tag as they are. Otherwise defaults come from
        // the scheme: column and row dimensions take up to 100 members each, page dimensions a
        // single member, and the period total range is set up when allowed.
        Map<String, List<MemberCondition>> dimRanges = this.getEnjoyDimRange();
        if(dimRanges.size() != 0) {// 打开共享报告
            this.setSavedMembers(dimRanges, filter);
            this.setValue(filter, "schemefilter_tag", SerializationUtils.toJsonString(dimRanges));
        } else {
            SchemeDimension schemeDimension = this.getSchemeDimension();
            // Empty dimensions get their root member first, and the result is cached so later
            // requests use the same member lists.
            this.replaceEmptyDimensionMembers(schemeDimension);
            this.cacheSchemeDimension(schemeDimension);


            // 列维度
            List<Dimension> colDimensions = schemeDimension.getColDimensions();

            long dataSetId = this.getDataSetId();

            Map<String, List<String>> specialMemberMap = this.getSpecialMemberMap();

            // Each call records the chosen conditions in dimRanges; the period entry written here
            // is the one showTotal checks below.
            this.setDefaultValue(colDimensions, filter, specialMemberMap, dataSetId, true, 100, dimRanges);

            List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
            this.setDefaultValue(rowDimensions, filter, specialMemberMap, dataSetId, false, 100, dimRanges);

            // 页面维度
            this.setDefaultValue(schemeDimension.getPageDimensions(), filter, specialMemberMap,
                    dataSetId, false, 1, dimRanges);

            // 过滤金额范围
            Boolean showTotal = true;
            String totalShowName = null;
            List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings(null);
            for (SchemeColSetting schemeColSetting : schemeColSettings) {
                if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                    showTotal = schemeColSetting.getShow();
                    totalShowName = schemeColSetting.getShowName();
                }
            }
            // The total needs the chosen periods to fall in one year (showTotal) and the
            // AMOUNT_TOTAL setting to be shown, the last matching setting winning.
            if (this.showTotal(dimRanges.get(SysDimensionEnum.BudgetPeriod.getNumber())) && showTotal) {
                Dimension periodDimension = this.getPeriodDimension(colDimensions);
                // Must run after setDefaultValue for the period dimension, which stashes the
                // minimum period member this call reads.
                this.setDefaultBudgetValue(periodDimension, filter, dimRanges);
                if (StringUtils.isNotEmpty(totalShowName)) {
                    Label comboItem = (Label) this.getControl("amountlabel");
                    // The caption is the setting's display name followed by a localised suffix.
                    comboItem.setText(totalShowName + ResManager.loadKDString("范围：", "", "", new Object[0]));
                }
            } else {
                this.getView().setVisible(false, new String[]{"totalpanel"});
                filter.addFilterItem("amountrange", false);

                // Condition id 0 records in the saved filter that the total is off, mirroring the
                // 1 written when it is on.
                dimRanges.put("amountrange", Collections.singletonList(new MemberCondition(0L)));

            }

            this.setSchemeFilterJson(dimRanges, filter);
        }
    }

    /**
     * Returns the first scheme flagged as default, or null when none is.
     */
    private FilterScheme getDefaultFilterScheme(List<FilterScheme> initFilterScheme) {
        FilterScheme scheme = null;

        for (FilterScheme filterScheme : initFilterScheme) {
            if (filterScheme.isDefault()) {
                scheme = filterScheme;
                break;
            }
        }
        return scheme;
    }

    /**
     * True when key contains any of the given fragments as a substring; an empty collection gives
     * false.
     */
    private boolean contains(String key, Collection<String> specKeys) {
        for(String specKey : specKeys) {
            if(key.contains(specKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the conditions as JSON to schemefilter_tag, through the filter while the default
     * query is built and to the model otherwise. An empty map falls back to the conditions already
     * in the field. Only the model path appends the total range ends from the form, and both paths
     * add the scheme id under "pkId".
     */
    private void setSchemeFilterJson(Map<String, List<MemberCondition>> memberConditions, FilterInfo filterInfo) {

        if(CollectionUtils.isEmpty(memberConditions)) {
            memberConditions = this.getSchemeFilterMap();
        }

        if(filterInfo == null) {// 加入累计信息
            this.addTotalInfos(memberConditions);
        }
        this.addSchemeId(memberConditions);
        this.setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(memberConditions));
    }

    /**
     * 加入当前报表的方案ID
     * @param queryDimRange
     */
    private void addSchemeId(Map<String, List<MemberCondition>> queryDimRange) {

        // Stored as a one-element list under "pkId"; setSavedMembers skips that key when writing
        // fields back.
        DynamicObject curScheme = getCurScheme(null);
        queryDimRange.put("pkId", Collections.singletonList(new MemberCondition(curScheme.getLong("id"))));
    }
    /**
     * Returns the conditions of a shared report, taken from the "data" show parameter or, when
     * "shareId" is given, from that eb_reportshare record's data, which replaces the parameter.
     * The text is upgraded to the current format by the helper. With no data an empty map is
     * returned, which tells setDefaultQueryValue to use scheme defaults.
     */
    private Map<String, List<MemberCondition>> getEnjoyDimRange() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String data = (String) formShowParameter.getCustomParam("data");
        String shareId = (String)formShowParameter.getCustomParam("shareId");
        if(StringUtils.isNotEmpty(shareId)) {
            Long recordId = ConvertUtils.toLong(shareId);
            DynamicObject query = QueryServiceHelper.queryOne("eb_reportshare", "data", new QFilter[]{new QFilter("id", "=", recordId)});
            if(query != null) {
                data = query.getString("data");
            }
        }

        if(StringUtils.isEmpty(data)) {
            return new HashMap<>(16);
        }

        return executeAnalyseUtil.upgradeCurScheme(data);
    }

    /**
     * 回填已保存的成员条件
     *
     * @param dimRanges 维度成员条件
     */
    private void setSavedMembers(Map<String, List<MemberCondition>> dimRanges, FilterInfo filterInfo) {
        // Writes saved conditions back to the panel fields. Each dimension's list is filtered in
        // place to readable members, so the caller's map loses the others too; a null permission
        // set means no restriction. Range keys, "pkId" and empty lists are skipped in the loop and
        // the range ends handled after it.
        Long bizModelId = this.getBizModelId();
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Dimension colDimension = getSchemeDimension().getColDimensions().get(0);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // 处理维度成员
        for (Map.Entry<String, List<MemberCondition>> dimRange : dimRanges.entrySet()) {
            String key = dimRange.getKey();
            List<MemberCondition> memberList = dimRange.getValue();
            if ("pkId".equals(key)) {
                continue;
            }
            if(CollectionUtils.isEmpty(memberList)){
                continue;
            }
            if ("range_pre".equals(key)||"range_after".equals(key)||"amountrange".equals(key)){
                continue;
            }

            Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(key, modelId, bizModelId, true);
            if(permIds!=null){
                memberList.removeIf(e ->
                        !permIds.contains(IDUtils.toLong(e.getId()))
                );
            }

            // 可能全部没有查看权限的，这时不赋值
            if(memberList.isEmpty()){
                continue;
            }

            // Panel fields are named "panel_" plus the lower-case dimension number, the same rule
            // colDimOtherDeal checks.
            String fieldKey = "panel_" + key.toLowerCase();
            // 期间特殊处理
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(key)){
                // For the period dimension the total range and cached column members are
                // recomputed from the saved periods before the field is written.
                colDimOtherDeal(fieldKey,SysDimensionEnum.BudgetPeriod.getNumber(),modelCacheHelper,memberList);
            }

            // Text fields receive a display string of every condition; base data fields are
            // single-select and receive the first member id only.
            Control control = getControl(fieldKey);
            // 多选文本控件
            if (control instanceof TextEdit) {
                setValue(filterInfo,fieldKey, memberConditionToString(memberList, modelCacheHelper, memberPropCache, key));

                // 存储列维度成员
                if (key.equals(colDimension.getNumber())) {
                    // Saved column members go to "colMembers_change"; dealQueryString copies them
                    // to "colMembers" when the next search request arrives, so grid columns change
                    // only on search.
                    this.getPageCache().put("colMembers_change", SerializationUtils.serializeToBase64(getColMembers(memberList, key)));
                }

                continue;
            }

            // 单选
            setValue(filterInfo,fieldKey, IDUtils.toLong(memberList.get(0).getId()));
        }

        // 处理数值范围
        List<MemberCondition> periodAmountRangeConditions = dimRanges.get("amountrange");
        List<MemberCondition> periodPreConditions = dimRanges.get("range_pre");
        List<MemberCondition> periodAfterConditions = dimRanges.get("range_after");

        // 默认开始结束期间，没有的话，不赋值
        if (CollectionUtils.isNotEmpty(periodAmountRangeConditions)) {
            setValue(filterInfo,"amountrange", IDUtils.toLong(periodAmountRangeConditions.get(0).getId()));
        }
        if (CollectionUtils.isNotEmpty(periodPreConditions)) {
            setValue(filterInfo,"range_pre", IDUtils.toLong(periodPreConditions.get(0).getId()));
        }
        if (CollectionUtils.isNotEmpty(periodAfterConditions)) {
            setValue(filterInfo,"range_after", IDUtils.toLong(periodAfterConditions.get(0).getId()));
        }
        // 处理显示合计
        Boolean showTotal = Boolean.TRUE;
        String totalShowName = null;
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                showTotal = schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
            }
        }
        // The total panel stays visible only when the saved periods lie in one year and the
        // AMOUNT_TOTAL setting (last one winning) is shown.
        showTotal = showTotal(dimRanges.get(SysDimensionEnum.BudgetPeriod.getNumber())) && showTotal;

        this.getView().setVisible(showTotal, "totalpanel");
        if (showTotal && StringUtils.isNotEmpty(totalShowName)) {
            Label comboItem = (Label) getControl("amountlabel");
            comboItem.setText(totalShowName + ResManager.loadKDString("范围：", "", "", new Object[0]));
        }

    }

    /**
     * Sends a value to the query filter when one is given and to the form model otherwise, so the
     * same code serves default query building and later updates.
     */
    private void setValue(FilterInfo filterInfo,String property,Object value){

        if(filterInfo!=null){
            filterInfo.addFilterItem(property,value);
        }else{
            getModel().setValue(property,value);
        }
    }

    /**
     * Turns conditions into Member objects of the given dimension, dropping ids missing from the
     * cache and, when a permission set exists, members without read permission.
     */
    private List<Member> getColMembers(List<MemberCondition> memberConditions, String number) {
        List<Member> tmp = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

        for (MemberCondition memberCondition : memberConditions) {
            kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(number, IDUtils.toLong(memberCondition.getId()));
            if (cacheMember != null) {
                Member member = Member.loadFormCache(cacheMember);
                tmp.add(member);
            }
        }

        Set<Long> permMemberIds = DimMembPermHelper.getReadPermMembIds(number, getModelId(), getBizModelId(), true);
        if(permMemberIds!=null){
            tmp.removeIf(e ->
                    !permMemberIds.contains(e.getId())
            );
        }
        return tmp;
    }

    /**
     * 获取业务模型id
     */
    private Long getBizModelId() {
        // Business model id resolved from the data set in the "dataset" show parameter.
        return executeAnalyseUtil.getBizModelId(getDataSetId());
    }

    /**
     * Picks default members per dimension and writes them to the panel field and to
     * dimMemberQueryFilter. amount caps the members taken (0 means no cap), and amount 1 marks a
     * single-select page dimension. For the period dimension, the smallest member in the model's
     * preset years, or in all members when none match, is stored Base64 under "minPeriodMember".
     * Column dimensions also store their chosen members under "colMembers" for column building.
     */
    private void setDefaultValue(List<Dimension> dimensions,
                                 FilterInfo filterInfo,
                                 Map<String, List<String>> specialMemberMap,
                                 Long dataSetId, boolean isCol, int amount,
                                 Map<String, List<MemberCondition>> dimMemberQueryFilter) {
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();

        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());

        for (Dimension dimension : dimensions) {
            List<Member> members = dimension.getMembers();
            String dimNumber = dimension.getNumber();
            List<Member> mergeMembers = mergeMembers(members, specialMemberMap, dimNumber, dataSetId);
            // The panel control key for the dimension is looked up through the panel key mapping.
            String controlKey = executeAnalyseUtil.getControlKey(dimNumber, queryParam);

            Member minPeriodMember = null;
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)){
                List<String> preSetYears = getPreSetYears();
                List<Member> filteredMembers = filterMembersByYear(mergeMembers, preSetYears);
                if (filteredMembers.size()==0) {
                    minPeriodMember = getMinPeriodMember(mergeMembers);
                }else{
                    minPeriodMember = getMinPeriodMember(filteredMembers);
                }
                // Stored even when null; setDefaultBudgetValue removes the entry after reading it.
                this.getPageCache().put("minPeriodMember",SerializationUtils.serializeToBase64(minPeriodMember));
            }

            // 单选只取一个默认成员
            if (amount == 1) {
                if (mergeMembers.size() != 0) {
                    // mergeMembers sorts by long number, so the first member is the first in that
                    // order.
                    Member member = mergeMembers.get(0);

                    // 默认取第一个成员
                    Long memberId = member.getId();;
                    // 期间取最小期间成员
                    if(minPeriodMember!=null){
                        memberId = minPeriodMember.getId();
                    }else {
                        // For the data type dimension the first member whose number is not
                        // "Actual" is preferred, unless only one member exists. Example: [Actual,
                        // Budget] picks Budget; [Actual] alone keeps Actual.
                        if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                            if (mergeMembers.size() != 1) {
                                for (Member mergeMember : mergeMembers) {
                                    // 排除实际
                                    if ("Actual".equals(mergeMember.getNumber())) {
                                        continue;
                                    } else {
                                        memberId = mergeMember.getId();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    setValue(filterInfo,controlKey,memberId);
                    // A single-select dimension is saved as one condition holding the chosen id.
                    dimMemberQueryFilter.put(dimNumber, Collections.singletonList(new MemberCondition(memberId)));
                }
                continue;
            }

            int size = mergeMembers.size();
            List<MemberCondition> memberConditions = new ArrayList<>(16);
            for (int i = 0; i < size; i++) {
                // Example: amount 100 with 250 merged members keeps the first 100; amount 0 keeps
                // all 250.
                if (i >= amount && amount != 0) {
                    break;
                }
                Member member = mergeMembers.get(i);
                // Each condition carries the fixed range code "10" and is not a property
                // condition.
                memberConditions.add(new MemberCondition(member.getId(), "10", false));
            }
            setValue(filterInfo,controlKey, memberConditionToString(memberConditions,
                    modelCacheHelper, memberPropCache, dimNumber));
            dimMemberQueryFilter.put(dimNumber, memberConditions);

            if (isCol) {
                List<Member> members_col = new ArrayList<>(16);
                for (int i = 0; i < size; i++) {
                    if (i >= amount && amount != 0) {
                        break;
                    }
                    Member member = mergeMembers.get(i);
                    members_col.add(member);
                }
                this.getPageCache().put("colMembers", SerializationUtils.serializeToBase64(members_col));
            }
        }
    }

    /**
     * Lists the model's preset fiscal year numbers. The year sequence "startfy" counts from 1997,
     * so sequence n means year 1996 + n, and "presetyear" years follow. Example: startfy "28" and
     * presetyear 3 give FY2024, FY2025 and FY2026.
     */
    private List<String> getPreSetYears() {
        List<String> preSetYears = new ArrayList<>(16);
        // 模型预置年度
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "startfy, presetyear", new QFilter[]{new QFilter("id", "=", this.getModelId())});
        String startYearSeq = model.getString("startfy");
        int firstYear = 1997;
        int startYear = Integer.parseInt(startYearSeq) + firstYear -1;
        int presetYear = model.getInt("presetyear");
        for (int i=0;i<presetYear;i++){
            preSetYears.add("FY"+(startYear+i));
        }
        return preSetYears;
    }

    /**
     * Keeps members whose number, up to the first dot, is one of the preset years; for example
     * "FY2025.x" and "FY2025" both match FY2025.
     */
    private List<Member> filterMembersByYear(List<Member> mergeMembers, List<String> preSetYears) {
        List<Member> filterMembers = new ArrayList<>(16);
        // 按预置年度过滤成员
        for (Member mergeMember : mergeMembers) {
            String number = mergeMember.getNumber();
            String[] split = number.split("\\.");
            if (preSetYears.contains(split[0])){
                filterMembers.add(mergeMember);
            }
        }

        return filterMembers;
    }

    /**
     * Returns the member with the lexicographically smallest number, keeping the earlier one on
     * ties, or null for an empty list. Example: "FY2024.x" is chosen over "FY2025".
     */
    private Member getMinPeriodMember(List<Member> filteredMembers) {
        String minMemberNumber = null;
        Member minMember = null;
        for (Member filteredMember : filteredMembers) {
            String number = filteredMember.getNumber();
            if (minMemberNumber==null){
                minMemberNumber = number;
                minMember = filteredMember;
                continue;
            }
            if (minMemberNumber.compareTo(number)>0){
                minMemberNumber = number;
                minMember = filteredMember;
            }
        }
        return minMember;
    }

    /**
     * @param members          全部成员
     * @param specialMemberMap 指定成员
     * @param dimNumber        当前维度编码
     * @param dataSetId        数据集id
     * @return 合并后的成员
     */
    private List<Member> mergeMembers(List<Member> members,
                                      Map<String, List<String>> specialMemberMap,
                                      String dimNumber, Long dataSetId) {
        // Expands every scheme member by its range in the dimension's view, limits accounts to the
        // data set and sorts by level. It then skips members that are unreadable, outside the
        // dimension's special list, or below a kept member at another level. Example: with "A!B"
        // kept, "A!B!C" starts with it and is skipped. The result is ordered by long number.
        List<Member> memberList = new ArrayList<>(16);

        Long bizModelId = executeAnalyseUtil.getBizModelId(dataSetId);
        Long viewIdByDim = executeAnalyseUtil.getViewIdByDim(dimNumber, bizModelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Long modelId = getModelId();
        Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModelId, true);
        List<String> specMemberList = null;
        if (specialMemberMap != null) {
            specMemberList = specialMemberMap.get(dimNumber);
        }
        List<kd.epm.eb.common.cache.impl.Member> memberCache = new ArrayList<>(16);
        members.forEach(e -> memberCache.addAll(modelCacheHelper.getMemberSort(dimNumber, viewIdByDim, e.getNumber(), e.getRange())));
        // 根据数据集过滤科目维度成员
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            filterByDataSet(memberCache, dataSetId);
        }
        // Sorting by level lets the ancestor check below see parents before their descendants.
        memberCache.sort(Comparator.comparing(kd.epm.eb.common.cache.impl.Member::getLevel));
        for (kd.epm.eb.common.cache.impl.Member member : memberCache) {
            // 特殊处理授权的，过滤掉非授权的成员
            if (permIds != null && !permIds.contains(member.getId())) {
                continue;
            }
            // 只保留指定的成员
            if (specMemberList != null && !specMemberList.contains(member.getNumber())) {
                continue;
            }
            // 已有上级成员的下级成员不取
            if (!memberList.stream().noneMatch(e -> member.getLevel() != e.getLevel()
                    && member.getLongNumber().startsWith(e.getLongNumber()))) {
                continue;
            }

            memberList.add(Member.loadFormCache(member));
        }
        memberList.sort(Comparator.comparing(Member::getLongNumber));

        return memberList;
    }

    /**
     * 根据数据集过滤科目维度成员
     *
     * @param memberCache 科目维度成员
     * @param dataSetId   数据集id
     */
    private void filterByDataSet(List<kd.epm.eb.common.cache.impl.Member> memberCache, Long dataSetId) {
        QFilter qFilter1 = new QFilter("model", "=", this.getModelId());
        QFilter qFilter = new QFilter("dataset", "=", dataSetId);
        DynamicObjectCollection members = QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), "id", new QFilter[]{qFilter, qFilter1});
        if (members.size() == 0) {
            memberCache.clear();
        }
        Set<Long> memberIds = members.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        List<kd.epm.eb.common.cache.impl.Member> tmp = new ArrayList<>(memberCache);
        memberCache.clear();
        for (kd.epm.eb.common.cache.impl.Member member : tmp) {
            Long id = member.getId();
            if (memberIds.contains(id)) {
                memberCache.add(member);
            }
        }
    }

    /**
     * 设置默认期间范围
     */
    private void setDefaultBudgetValue(Dimension dimension, FilterInfo filterInfo, Map<String, List<MemberCondition>> dimRanges) {
        // Switches the total on (condition 1) and sets its range to the year of the minimum period
        // member stored by setDefaultValue: the largest detail member by number is the end, and
        // the same number ending in "01" is the start. Example: end "X.12" gives start "X.01". It
        // also sets "needTotal" and "needTotal_change" so the total column shows now and after the
        // next search.
        String number = dimension.getNumber();
        setValue(filterInfo,"amountrange", true);
        dimRanges.put("amountrange", Collections.singletonList(new MemberCondition(1L)));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        String minPeriodMemberJson = this.getPageCache().get("minPeriodMember");
        // The entry is single-use and is only written by setDefaultValue for the period dimension,
        // which must run first.
        this.getPageCache().remove("minPeriodMember");
        Member minPeriodMember = (Member) SerializationUtils.deSerializeFromBase64(minPeriodMemberJson);
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(number, minPeriodMember.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
        // 取编码最大的成员
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);

        if(maxMember==null){
            throw new KDBizException(ResManager.loadKDString("获取最上层成员失败","ExecuteAnalyseReportPlugin_6","epm-eb-formplugin",new Object[0]));
        }

        String maxMemberNumber = maxMember.getNumber();
        // The last two characters of the number are taken as the period within the year and
        // replaced by "01".
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(number, minMemberNumber);
        if (minMember == null) {
            throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", minMemberNumber ));
        }

        setValue(filterInfo,"range_pre", minMember.getId());
        setValue(filterInfo,"range_after", maxMember.getId());
        dimRanges.put("range_pre", Collections.singletonList(new MemberCondition(minMember.getId())));
        dimRanges.put("range_after", Collections.singletonList(new MemberCondition(maxMember.getId())));
        this.getPageCache().put("needTotal", Boolean.TRUE.toString());
        this.getPageCache().put("needTotal_change", Boolean.TRUE.toString());
    }

    /**
     * Returns the member with the largest number by string comparison; on equal numbers the later
     * one wins, and an empty list gives null.
     */
    private kd.epm.eb.common.cache.impl.Member getMaxMember(List<kd.epm.eb.common.cache.impl.Member> members) {
        kd.epm.eb.common.cache.impl.Member retMember = null;
        for (kd.epm.eb.common.cache.impl.Member member : members) {
            if(retMember==null){
                retMember = member;
                continue;
            }
            String number = retMember.getNumber();
            if(number.compareTo(member.getNumber())<=0){
                retMember = member;
            }
        }
        return retMember;
    }

    /**
     * Panel fields are generated at runtime, so before binding they are built again from the
     * scheme dimensions and attached, with this view, to the "querypanel" container so their
     * values bind.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 把动态生成的查询控件加入查询面板
        Container container = (Container) this.getControl("querypanel");
        FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(null, this.getSchemeDimension());

        List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            container.getItems().add(fieldEdit);
        }
    }

    /**
     * Every operation first checks that the scheme still exists and is still shared; if not, a tip
     * page opens and the operation is cancelled. The reset operation is replaced by clearing every
     * generated panel field.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (check(null)) {
            args.setCancel(true);
            return;
        }

        Object source = args.getSource();

        if (source instanceof Reset) {
            // 拦截重置操作
            args.setCancel(true);
            Set<String> allF7Keys = getAllF7Keys();
            // 清空所有 F7 控件的值
            allF7Keys.forEach(e -> this.getModel().setValue(e, null));
            // Clears the flag registerListener set for a reset request, so afterSetModelValue does
            // not reload rows for this reset.
            this.getPageCache().remove("isReset");
        }
    }

    /**
     * Wires runtime listeners on each request: search on the report filter, click or F7 hooks for
     * every panel field and the two range fields, toolbar clicks, and cell clicks on the grid.
     * Generated grid columns are rebuilt as runtime controls and attached to the grid so cell
     * events and values reach them.
     */
    @Override
    public void registerListener(EventObject e) {
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.addSearchListener(this::search);
        reportFilter.addClickListener(this);

        Set<String> allF7Keys = getAllF7Keys();
        allF7Keys.add("range_pre");
        allF7Keys.add("range_after");
        for (String f7Key : allF7Keys) {
            Control control = getControl(f7Key);
            // Text fields hold multi-member ranges and open the range F7 through click; base data
            // fields use the single-select F7 through beforeF7Select.
            if (control instanceof TextEdit) {
                addClickListeners(f7Key);
            } else if (control instanceof BasedataEdit) {
                addF7SelectListener(this::beforeF7Select, f7Key);
            }
        }
        addItemClickListeners("toolbarap");

        EntryGrid entryGrid = this.getView().getControl("entryentity1");
        // A reset request sets "isReset", which afterSetModelValue uses to reload the rows for the
        // current path.
        if (isFilterSchemeLoadOp()) {
            getPageCache().put("isReset", "true");
        }
        // A null mapping rebuilds the column controls without overwriting the cached key mapping.
        EntryAp dynamicEntryAp = getEntryAp(getModelId(), null, getSchemeDimension(), getSchemeColSettings(null));
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
            // Field groups are containers whose inner fields also need the view.
            if (fieldEdit instanceof Container) {
                Container container = (Container) fieldEdit;
                List<Control> items = container.getItems();
                for (Control item : items) {
                    item.setView(this.getView());
                }
            }
        }

        entryGrid.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                String fieldKey = cellClickEvent.getFieldKey();
                // Cells with field key "0" are ignored.
                if ("0".equals(fieldKey)) {
                    return;
                }
                EntryGrid control = getView().getControl("entryentity1");
                int[] selectRows = control.getSelectRows();
                // A click while several rows are selected is ignored, so expansion does not fight
                // with multi-row selection.
                if (selectRows != null && selectRows.length > 1) {
                    return;
                }
                // Row -1 means the click was not on a data row.
                int rowIndex = cellClickEvent.getRow();
                if (rowIndex == -1) {
                    return;
                }
                // Row-dimension cells show text in a "_text" companion field; removing the suffix
                // gives the key of the field holding the member id.
                String controlKey = fieldKey.replace("_text", "");
                Map<String, String> colKeyMap = getCurColKeyMap();
                List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance()
                        .getRowDimControlKeys(getRowDimKeys(), colKeyMap);
                // A row dimension cell expands or collapses the row
                if (rowDimControlKeys.contains(controlKey)) {
                    expandOrShrinkRow(rowDimControlKeys, controlKey, rowIndex, true);
                } else {
                    String colKey = colKeyMap.get(controlKey);
                    if (StringUtils.isNotEmpty(colKey)) {
                        AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKey);
                        // Data column keys look like "entryentity_<member>_<colKey>"; removing the
                        // prefix and the "_<colKey>" suffix leaves the member fragment, whose
                        // mapped value goes to the drill page. Only column types listed in
                        // canClickRows open it.
                        String colMember = controlKey.replace("entryentity_", "");
                        colMember = colMember.replace("_" + colKey, "");
                        if (preColType != null && ExecAnalyseConstant.canClickRows.contains(preColType)) {
                            openQueryAnalysePage(colKeyMap.get(colMember), true);
                        }
                    }
                }
            }

            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {
            }
        });
    }

    /**
     * Expand or collapse a row
     */
    private void expandOrShrinkRow(List<String> rowDimControlKeys, String controlKey, int rowIndex, boolean updatePath) {
        // Save the expanded or collapsed row
        cellClickRow = rowIndex;
        // The row's display text gives the action: "+" expands, "-" collapses, anything else only
        // updates the path. The query is narrowed to the clicked row's member on every row
        // dimension, with the clicked member's direct children added when expanding, and saved as
        // "curQueryParam". A same-dimension click keeps paging and takes the base level from the
        // row; another dimension clears paging. initRows then inserts or removes the rows.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity1", rowIndex);
        String showName = entryRowEntity.getString(controlKey + "_text").trim();
        int type = getExpandOrShrinkType(showName);
        // Reuses the range periods and maximum month map cached by the last search, plus the
        // current page index and empty-row switch.
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(),
                getDataSetId(),
                getCache("amountPeriods", HashSet.class,
                        () -> new HashSet<>(16)),
                getCache("maxMonthMap", HashMap.class,
                        () -> new HashMap<>(16)), getRowDimKeys(), getPageIndex(),
                isShowEmpty());
        List<String> rowDimKeys = getRowDimKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        // This first pass ignores leaf status, so the path is updated even when the clicked member
        // is a leaf.
        List<String> memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex, false);
        Map<String, List<String>> curQueryParam = getCache("curQueryParam", HashMap.class,
                () -> new HashMap<>(16));
        int dimIndex = rowDimControlKeys.indexOf(controlKey);
        String dimKey = rowDimKeys.get(dimIndex);
        List<PathItem> pathItems = getPathItems();
        boolean isSameDim = isSameDim(pathItems, dimKey);
        // Row path optimization
        if (updatePath && (isSameDim || type != 0) && memberList.size() > dimIndex) {
            // The path changes only when asked, when the click continues the same dimension or the
            // row can expand or collapse, and when the row gave a member for that dimension.
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, memberList.get(dimIndex));
            updatePathPanel_new(member, dimKey, memberList, controlKey);
        }

        // Second pass with checkLeaf: a leaf on the clicked dimension or a blank cell yields an
        // empty list and ends the method.
        memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex, true);
        // Leaf members and rows with empty dimension values cannot be expanded
        if (memberList.size() == 0) {
            return;
        }
        // The row is neither expandable nor collapsible
        if (type == 0) {
            return;
        }

        boolean isExpand = (1 == type);
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        loadRowParameter.setExpand(isExpand);
        // Verify whether the path pattern is the same
        loadRowParameter.setSameDim(isSameDim);

        // Set query conditions
        replaceQueryParam(curQueryParam, modelCacheHelper, rowDimKeys, memberList, loadRowParameter, dimIndex);
        putCache("curQueryParam", curQueryParam);
        queryParameter.setQueryParam(curQueryParam);

        if (isExpand) {
            // Set up the map for queried periods
            if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
                // For each queried period the maximum detail month is recorded, which the analysis
                // query uses for period values.
                Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
                if (maxMonthMap == null) {
                    maxMonthMap = new HashMap<>(16);
                    queryParameter.setMaxMonthMap(maxMonthMap);
                }
                List<String> bPeriods = curQueryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
                for (String bPeriod : bPeriods) {
                    maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, modelCacheHelper, false));
                }
            }
        }

        if (isSameDim) {
            // spec_level_count holds the row's level as text; missing or non-numeric text gives 0.
            baseLevel = Convert.toInt(entryRowEntity.getString("spec_level_count"), 0);
        } else {
            clearPageRowCache();
        }

        initRows(queryParameter, loadRowParameter);
        if (isExpand && isSameDim) {
            // Recorded so isSameDim and loadMoreRows treat later actions on this dimension as
            // continuing the same expansion.
            putCache("preExpandDim", dimKey);
        }
    }

    /**
     * Drops the entries that let "load more" continue an expansion: expanded dimension, cached
     * expansion tree, last inserted row, expanded member and focus row.
     */
    private void removeExpandOptimizationCaches() {
        removeCache("preExpandDim");
        removeCache("expandRows");
        removeCache("insertMaxLimitRow");
        removeCache("expandMember");
        removeCache("expandFocusRow");
    }

    /**
     * Verify whether the dimension and path are of the same pattern
     */
    private boolean isSameDim(List<PathItem> pathItems, String dimKey) {
        // With only the default path item, the dimension is compared with "preExpandDim", and no
        // recorded dimension counts as the same; with more items, the last item's dimension is
        // compared. An empty path or blank key is never the same. Example: path [default] and no
        // prior expansion gives true.
        if (pathItems.size() == 0 || StringUtils.isEmpty(dimKey)) {
            return false;
        }
        String _dimKey;
        if (pathItems.size() == 1) {
            _dimKey = getCache("preExpandDim", String.class);
            if (StringUtils.isEmpty(_dimKey)) {
                return true;
            }
        } else {
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            _dimKey = pathItem.getDimKey();
        }
        return dimKey.equals(_dimKey);
    }

    /**
     * Overwrites each row dimension's entry with the row's member alone, adding that member's
     * direct children on the clicked dimension when expanding. Example: row dims [Entity,
     * Account], members [E1, A1], dimIndex 1 give Entity [E1] and Account [A1 followed by A1's
     * children]. memberList must hold one member per row dimension in the same order.
     */
    private void replaceQueryParam(Map<String, List<String>> curQueryParam, IModelCacheHelper modelCacheHelper,
                                   List<String> rowDimKeys, List<String> memberList,
                                   LoadRowParameter loadRowParameter, int dimIndex) {
        for (int i = 0; i < rowDimKeys.size(); i++) {
            String rowDimKey = rowDimKeys.get(i);
            List<String> tmp = new ArrayList<>(16);
            String member = memberList.get(i);
            tmp.add(member);
            if (dimIndex == i && loadRowParameter.getExpand()) {
                tmp.addAll(getDirectSortMember(modelCacheHelper, rowDimKey, member));
            }
            curQueryParam.put(rowDimKey, tmp);
        }
    }

    /**
     * 1 for a "+" prefix, -1 for "-", 0 for anything else.
     */
    private int getExpandOrShrinkType(String showName) {
        int type = 0;
        if (showName.startsWith("+")) {
            type = 1;
        } else if (showName.startsWith("-")) {
            type = -1;
        }
        return type;
    }

    /**
     * Reads the member id stored in each row-dimension cell of the row and turns it into a member
     * number, in row-dimension order. A blank cell returns an empty list, and so does a leaf on
     * the clicked dimension when checkLeaf is set; callers read an empty list as "cannot expand".
     */
    private List<String> getRowMemberList(List<String> rowDimControlKeys, IModelCacheHelper modelCacheHelper,
                                          List<String> rowDimKeys, String controlKey, int rowIndex, boolean checkLeaf) {
        List<String> memberList = new ArrayList<>(16);
        for (int i = 0; i < rowDimControlKeys.size(); i++) {
            String rowDimControlKey = rowDimControlKeys.get(i);
            Object value = getModel().getValue(rowDimControlKey, rowIndex);
            if (value == null || StringUtils.isEmpty(value.toString())) {
                return new ArrayList<>(16);
            }
            String dimKey = rowDimKeys.get(i);
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, ConvertUtils.toLong(value));
            if (controlKey.equals(rowDimControlKey) && checkLeaf) {
                if (member.isLeaf()) {
                    return new ArrayList<>(16);
                }
            }
            memberList.add(member.getNumber());
        }
        return memberList;
    }

    /**
     * Handles clicks on member panels and path items
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Panel fields start with "panel_" and open the range F7; labels drawn by refreshPathPanel
        // end with "_path" and navigate the breadcrumb.
        String controlKey = ((Control) evt.getSource()).getKey();
        if (controlKey.startsWith("panel_")) {
            memberF7Select(controlKey);
        } else if (controlKey.endsWith("_path")) {
            pathItemClick(controlKey);
        }
    }

    /**
     * Navigates to a breadcrumb item. The default item reloads the full query saved by the last
     * search. Any other item truncates the path after it, reloads from its parent item (or itself
     * when it has none) with the grid cleared, and re-expands rows level by level down to the
     * item's member. Paging is reset first.
     */
    private void pathItemClick(String pathKey) {
        clearPageRowCache();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(),
                getDataSetId(),
                getCache("amountPeriods", HashSet.class,
                        () -> new HashSet<>(16)),
                getCache("maxMonthMap", HashMap.class,
                        () -> new HashMap<>(16)), getRowDimKeys(), getPageIndex(),
                isShowEmpty());
        // When clicking on the default path, obtain all
        if (executeAnalyseUtil.isDefaultPathItem(pathKey)) {
            HashMap<String, List<String>> params = getCache("initQueryParam", HashMap.class,
                    () -> new HashMap<>(16));
            queryParameter.setQueryParam(params);
            LoadRowParameter loadRowParameter = new LoadRowParameter();
            removeExpandOptimizationCaches();
            initRows(queryParameter, loadRowParameter);
            putCache("curQueryParam", params);
            updateDefaultPathPanel();
            return;
        }

        List<PathItem> pathItems = getPathItems();
        int index = executeAnalyseUtil.getPathItemIndex(pathKey, pathItems);
        // Clear the elements after the click path
        if (pathItems.size() > index + 1) {
            // Items after the clicked one are removed; getPathItems returns a copy, so the
            // shortened list is cached again below.
            pathItems.subList(index + 1, pathItems.size()).clear();
        }
        refreshPathPanel(pathItems);

        PathItem pathItem = pathItems.get(index);
        clickPathItem(queryParameter, pathItem.getParentPath() == null ? pathItem : pathItem.getParentPath());
        cachePathItems(pathItems);
        // Expand down to the member of the path item
        expandToSpecMember(pathItem);
    }

    /**
     * Expands the rows level by level from the parent path's member down to the path item's member.
     */
    private void expandToSpecMember(PathItem pathItem) {
        // A main item has no parent and its rows were already loaded directly. Otherwise the
        // members between the parent's and the item's long numbers are expanded in order. Example:
        // parent "A!B" and item "A!B!C!D" expand C and then D, each row found below the previous
        // one.
        if (pathItem.getParentPath() == null) {
            return;
        }
        String dimKey = pathItem.getDimKey();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        List<String> rowDimKeys = getRowDimKeys();
        int dimIndex = rowDimKeys.indexOf(dimKey);
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, getCurColKeyMap());
        String controlKey = rowDimControlKeys.get(dimIndex);

        List<String> members = Lists.newArrayList(dimension.getMember(pathItem.getMember()).getLongNumber().split("!"));
        kd.epm.eb.common.cache.impl.Member _member = dimension.getMember(pathItem.getParentPath().getMember());
        List<String> _members = Lists.newArrayList(_member.getLongNumber().split("!"));
        members.removeAll(_members);
        int baseRow = 0;
        for (String member : members) {
            baseRow = getRowIndex(_member, member, controlKey, baseRow);
            if (baseRow == -1) {
                return;
            }
            _member = dimension.getMember(member);
            // Expand row
            expandOrShrinkRow(rowDimControlKeys, controlKey, baseRow, false);
        }
    }

    /**
     * Walks the parent's children in order while comparing them with the next grid row, stepping
     * baseRow forward on each match, and returns the row of the child named member. Example:
     * parent at row 0, children C1 and C2 at rows 1 and 2, target C2 gives 2. Running past the
     * last grid row gives -1, which stops expandToSpecMember.
     */
    private int getRowIndex(kd.epm.eb.common.cache.impl.Member parent, String member, String controlKey, int baseRow) {
        List<kd.epm.eb.common.cache.impl.Member> children = parent.getChildren();
        for (kd.epm.eb.common.cache.impl.Member child : children) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity1", baseRow + 1);
            if (entryRowEntity == null) {
                return -1;
            }
            Long memberId = ConvertUtils.toLong(entryRowEntity.getString(controlKey));
            if (memberId.equals(child.getId())) {
                baseRow++;
            }
            if (child.getNumber().equals(member)) {
                return baseRow;
            }
        }
        return baseRow;
    }

    /**
     * Click on the path in the top area
     */
    private void clickPathItem(AnalyseQueryParameter queryParameter, PathItem pathItem) {
        // Starts from the query saved by the last search ("initQueryParam"), narrows each row
        // dimension to the item's members with the item's direct children added, and saves it as
        // "curQueryParam". The grid is cleared and the expansion caches are dropped, so the path
        // item becomes the new top of the grid.
        String dimKey = pathItem.getDimKey();
        List<String> rowDimKeys = getRowDimKeys();
        Map<String, List<String>> queryParam = getCache("initQueryParam", HashMap.class,
                () -> new HashMap<>(16));

        List<String> memberList = pathItem.getMemberList();
        int dimIndex = rowDimKeys.indexOf(dimKey);
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        loadRowParameter.setClearAll(true);
        loadRowParameter.setExpand(true);

        replaceQueryParam(queryParam, queryParameter.getModelCacheHelper(),
                rowDimKeys, memberList, loadRowParameter, dimIndex);
        queryParameter.setQueryParam(queryParam);

        // Set up the map for queried periods
        if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            List<String> bPeriods = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod,
                        queryParameter.getModelCacheHelper(), false));
            }
        }

        putCache("curQueryParam", queryParam);
        removeExpandOptimizationCaches();
        initRows(queryParameter, loadRowParameter);
    }

    /**
     * Opens the range F7 for a multi-select panel field, preloaded with the field's saved
     * conditions and limited to the scheme's members in the dimension's view plus any special
     * member list. The callback's action id is the control key, which closedCallBack routes to
     * memberRangeF7SelectCallBack. Fields outside the panel mapping are ignored.
     */
    private void memberF7Select(String controlKey) {
        Map<String, String> panelKeyMapping = getDynamicKeyMapping().getPanelKeyMapping();
        if (panelKeyMapping == null || panelKeyMapping.get(controlKey) == null) {
            return;
        }
        Long bizModelId = getBizModelId();
        String dimNumber = panelKeyMapping.get(controlKey);
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(new CloseCallBack(this, controlKey));
        param.setBizModelId(getBizModelId());
        param.setDatasetId(getDataSetId());
        param.setEnableView(false);
        // Permission check
        param.setNeedPermCheck(true);
        param.setCon_list(getDimMemberQueryFilter(dimNumber));
        param.setLockRangeSelect(true);
        param.setOpenProperty(true);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", getViewDimMembers(dimNumber, bizModelId)));
        addSpecialQFilter(filters, dimNumber);
        param.setqFilters(filters);
        Long viewId = executeAnalyseUtil.getViewIdByDim(dimNumber, bizModelId);
        CustomF7utils.openCustomF7Range(getModelId(), dimNumber, viewId, this.getView(), param);
    }

	/**
	 * Toolbar item that opens the drill page for the selected rows.
	 */
	private final static String BTN_QUERYANALYSE = "btn_queryanalyse";

	/**
	 * Toolbar item that opens the scheme editor with a copy of the current scheme.
	 */
	private final static String BTN_SAVESCHEME = "btn_savescheme";

	/**
	 * Toolbar item that starts sharing the report with other users.
	 */
	private final static String BTN_ENJOY = "btn_enjoy";

	/**
	 * Prefix of the three member display buttons; the digit after it selects the MemberShowType.
	 */
	private final static String BTN_SHOWNUMBER = "btn_shownumber";

	/**
	 * Entity holding analysis schemes; scheme copies are numbered within it.
	 */
	private final static String SCHEME_ENTITY = "eb_execschemeentity";

	//隐藏空行
	private final static String BTN_CHANGESHOWEPMTY = "btn_changeshowepmty";

	/**
	 * Prefix of row-dimension column keys, as in "entryentity_" plus the lower-case dimension
	 * number.
	 */
	private final static String ENTRYENTITY = "entryentity";

	private final static String ENTRYENTITY1 = "entryentity1";

	/**
	 * Prefix of the unit buttons; the digits after it are stored as the unit code.
	 */
	private final static String BTN_UNIT = "btn_unit";

	/**
	 * Toolbar item that loads the next block of rows after the row cap was reached.
	 */
	private final static String BTN_LOADMORE = "btn_loadmore";

	private final static String BTN_EXPORTALL = "exportall";

	private final static String BTN_EXPORTEXCEL = "exportexcel";

	/**
	 * Dispatches toolbar items after the scheme and share check. Member display and unit changes
	 * rewrite the existing rows; empty-row switches rebuild from the base query; exports start
	 * background jobs; "load more" continues the current expansion from the cached page start row.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if(check(itemKey)) {
			return;
		}
		switch (itemKey) {
			case BTN_QUERYANALYSE:
				// 打开查询分析页面
				openQueryAnalysePage(null, false);
				break;
			case BTN_SAVESCHEME:
				viewSchemePage();
				break;
			case BTN_ENJOY:
				selectShareUsers();
				break;
			case "btn_shownumber0":
			case "btn_shownumber1":
			case "btn_shownumber2":
				// Example: "btn_shownumber2" gives "2".
				String showTypeNumber = itemKey.replace(BTN_SHOWNUMBER, "");
				Boolean success = updateCurEntryEntityMembers(MemberShowType.getEnumByValue(showTypeNumber));
				// Display setting, button text and columns change only when the rows were really
				// rewritten.
				if (success) {
					this.setShowType(showTypeNumber);
					String show = executeAnalyseUtil.getMemberShowTypeShow(showTypeNumber);
					if (show != null) {
						this.updateBtnShow(BTN_SHOWNUMBER, show);
					}
					updateGridColumns();
				}
				break;
			case "btn_showemptyrow":
				if (!this.isShowEmpty()) {
					this.setShowEmpty(true);
					showEmptyRowStatusChange();
					this.updateBtnShow(BTN_CHANGESHOWEPMTY, executeAnalyseUtil.getEmptyTypeShow(true));
					// Showing or hiding empty rows moves rows, so the cached expansion positions
					// are dropped.
					removeExpandOptimizationCaches();
				}
				break;
			case "btn_notshowemptyrow":
				if (this.isShowEmpty()) {
					this.setShowEmpty(false);
					showEmptyRowStatusChange();
					this.updateBtnShow(BTN_CHANGESHOWEPMTY, executeAnalyseUtil.getEmptyTypeShow(false));
					removeExpandOptimizationCaches();
				}
				break;
			case BTN_EXPORTALL:
				if (!existQueryData()) {
					this.getView().showTipNotification(ResManager.loadKDString("未查询获得数据", "ExecuteAnalyseReportPlugin_7", "epm-eb-formplugin", new Object[]{}));
					return;
				}
				export(false);
				break;
			case BTN_EXPORTEXCEL:
				EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY1);
				int[] selectRows = control.getSelectRows();

				if (selectRows == null || selectRows.length == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ExecuteAnalyseReportPlugin_33", "epm-eb-formplugin", new Object[]{}));
					return;
				}
				export(true);
				break;
			case "btn_unit0":
			case "btn_unit2":
			case "btn_unit3":
			case "btn_unit4":
			case "btn_unit6":
			case "btn_unit8":
				// Example: "btn_unit4" gives "4". Rows are converted before the new unit is saved,
				// because the conversion compares against the saved one.
				String unit = itemKey.replace(BTN_UNIT, "");
				this.updateCurEntryEntityData(unit);
				this.setUnit(unit);
				break;
			case BTN_LOADMORE:
				List<PathItem> pathItems = this.getPathItems();
				if (pathItems.size() == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请先查询数据。", "ExecuteAnalyseReportPlugin_27", "epm-eb-formplugin", new Object[]{}));
					return;
				}
				// An empty start row means the last load fitted under the row cap, so there is
				// nothing more to load.
				String nextPageStartRow = getNextPageStartRow();
				if (StringUtils.isEmpty(nextPageStartRow)) {
					this.getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。", "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin", new Object[]{}));
					return;
				}
				try {
					this.loadMoreRows(pathItems);
				} catch (Exception ex) {
					// Any failure reaches the user as a business exception carrying the same
					// message.
					throw new KDBizException(ex.getMessage());
				}
				break;
		}
	}

	/**
	 * 导出
	 */
	private void export(boolean isSelExport) {
		// Exports through a background job rather than from the grid. The job gets the full search
		// query from "initQueryParam", page 1 with empty rows hidden, the scheme dimensions, the
		// cached period range and the display type. A selection export also sends the selected
		// grid rows as ready values. The result returns through closedCallBack under
		// "analyseExportData".
		DynamicObject curScheme = this.getCurScheme(null);
		String schemeName = curScheme.getString("name");
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), this.getDataSetId(),
				(Set<String>) this.getCache("amountPeriods", HashSet.class, () -> new HashSet<String>(16)),
				(Map<String, String>) this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<String, String>(16)),
				this.getRowDimKeys(), 1, false);
		this.preDealExportParameter(queryParameter);
		queryParameter.setQueryParam((Map<String, List<String>>) this.getCache("initQueryParam", HashMap.class, () -> new HashMap<String, List<String>>(16)));
		AnalyseExportParameter exportParameter = new AnalyseExportParameter(queryParameter,
				this.getSchemeDimension(), (Map) this.getCache("periodRange", HashMap.class, () -> new HashMap<>(16)),
				this.getShowType(), schemeName);
		AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
		AnalyseColTypeGroup analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
		queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
		queryParameter.setColSettings(getSchemeColSettings(null));

		//设置导出已选的行数据
		if (isSelExport) {
			exportParameter.setSelExport(true);
			exportParameter.setSelExportData(getSelExportData(queryParameter));
		}
		exportParameter.setShowTotal(needShowTotal());
		JobFormInfo jobFormInfo = getJobFormInfo(exportParameter);
		jobFormInfo.setCloseCallBack(new CloseCallBack(this, "analyseExportData"));
		JobForm.dispatch(jobFormInfo, this.getView());
	}

	/**
	 * 选择行的导出数据
	 * @param queryParameter
	 * @return
	 */
	private List<Object[]> getSelExportData(AnalyseQueryParameter queryParameter) {
		// Copies each selected row into an array aligned with the query's column key list; keys
		// that are not grid properties stay null, as do empty values. Dimension columns with
		// display text get the row's level in front, for example level 2 and stored value 100 give
		// "2_100".
		AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
		IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
		Map<String, String> entryKeyMapping = this.getDynamicKeyMapping().getEntryKeyMapping();
		List<String> colKeyList = queryParameter.getColKeyList();
		DataEntityPropertyCollection properties = this.getModel().getEntryEntity(ENTRYENTITY1).getDynamicObjectType().getProperties();
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY1);
		int[] selectRows = entryGrid.getSelectRows();
		List<Object[]> selExportData = new ArrayList<>(selectRows.length);
		for (int selectRow : selectRows) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY1, selectRow);
			Object[] data = new Object[colKeyList.size()];
			for (int j = 0; j < colKeyList.size(); j++) {
				String colKey = colKeyList.get(j);
				if (properties.containsKey(colKey)) {
					String value = rowEntity.getString(colKey);
					//处理维度列特殊导出,导出需要增加层级如 2_XXX
					if (instance.isDimensionCol(entryKeyMapping.get(colKey), modelCacheHelper)) {
						String dimMemText = rowEntity.getString(colKey + "_text");
						if (StringUtils.isNotEmpty(dimMemText)) {
							String pre = rowEntity.getString("spec_level_count");
							value = pre + "_" + value;
						}
					}
					if (StringUtils.isNotEmpty(value)) {
						data[j] = value;
					}
				}
			}
			selExportData.add(data);
		}
		return selExportData;
	}

	/**
	 * Wraps the export in a real-time job run as the current user under the form's app, with a
	 * random id so repeated exports never share one. The job form is tied to this page so its
	 * close callback returns here.
	 */
	private JobFormInfo getJobFormInfo(AnalyseExportParameter exportParameter) {
		JobInfo jobInfo = new JobInfo();
		String name = ResManager.loadResFormat("报表%1导出数据", "ExecuteAnalyseReportPlugin_32", "epm-eb-formplugin", exportParameter.getSchemeName());
		jobInfo.setName(name);
		//指定后台服务中分析导出的任务类
		jobInfo.setTaskClassname("kd.epm.eb.formplugin.executeanalyse.ExecAnalyseExportTask");
		//指定一个任务执行的编号（不能重复）
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setCanStop(true);
		jobInfo.setCaption(name);
		jobInfo.setFailNotify(true);
		jobInfo.setTimeout(1800000);//30分钟后超时
		//定时任务的类型
		jobInfo.setJobType(JobType.REALTIME);
		//以当前用户身份执行
		jobInfo.setRunByUserId(UserUtils.getUserId());
		//跟随当前应用id
		jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
		//参数设置
		jobInfo.setParams(exportParameter.toMapValues());
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setJobInfo(jobInfo);
		//20s超时
		jobFormInfo.setTimeout(20000);
		//设置父页面，VIEW
		jobFormInfo.setParentPageId(getView().getFormShowParameter().getPageId());
		jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
		return jobFormInfo;
	}

	/**
	 * Reapplies the query from the last search ("baseQueryParam") with the new empty-row switch:
	 * row members are trimmed again, saved as both initial and current query, and the grid reloads
	 * from the default path. Before any search the base query is empty and only paging is reset.
	 */
	private void showEmptyRowStatusChange() {
		this.clearPageRowCache();
		Map<String, List<String>> queryParam = (Map<String, List<String>>) this.getCache("baseQueryParam", HashMap.class, () -> new HashMap<String, List<String>>(16));
		if (queryParam.size() == 0) {
			return;
		}
		long dataSetId = this.getDataSetId();
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), dataSetId,
				(Set<String>) this.getCache("amountPeriods", HashSet.class, () -> new HashSet<String>(16)),
				(Map<String, String>) this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<String, String>(16)),
				this.getRowDimKeys(), this.getPageIndex(), this.isShowEmpty());
		List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));
		this.updateRowDims(queryParam, queryParameter, datasets);

		this.putCache("initQueryParam", queryParam);
		this.putCache("curQueryParam", queryParam);

		this.initRows(queryParameter, new LoadRowParameter());

		this.updateDefaultPathPanel();

	}

	/**
	 * 加载更多行
	 *
	 * @param pathItems
	 */
	private void loadMoreRows(List<PathItem> pathItems) {
		// Loads the next block of up to 10000 rows for "curQueryParam" without clearing the grid.
		// The expansion is identified by the last path item, or by "preExpandDim" on the default
		// path; for a same-dimension expansion the cached "expandMember" replaces the item's
		// member so the expansion key and fill target match the earlier block. Rows go in after
		// the last inserted row.
		List<String> rowDimKeys = this.getRowDimKeys();
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), this.getDataSetId(),
				(Set<String>) this.getCache("amountPeriods", HashSet.class, () -> new HashSet<String>(16)),
				(Map<String, String>) this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<String, String>(16)),
				rowDimKeys, this.getPageIndex(), this.isShowEmpty());
		Map<String, List<String>> queryParam = (Map<String, List<String>>) this.getCache("curQueryParam", HashMap.class, () -> new HashMap<String, List<String>>(16));
		queryParameter.setQueryParam(queryParam);
		List<String> memberList = null;
		int dimIndex = 0;
		if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
			Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
			if (maxMonthMap == null) {
				maxMonthMap = new HashMap<>(16);
				queryParameter.setMaxMonthMap(maxMonthMap);
			}
			List<String> bPeriods = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
			for (String bPeriod : bPeriods) {
				String minOrMaxPeriodNumber = this.getMinOrMaxPeriodNumber(bPeriod, queryParameter.getModelCacheHelper(), false);
				maxMonthMap.put(bPeriod, minOrMaxPeriodNumber);
			}
		}
		String dimKey;
		if (pathItems.size() != 1) {
			PathItem pathItem = pathItems.get(pathItems.size() - 1);
			dimKey = pathItem.getDimKey();
			memberList = pathItem.getMemberList();
			dimIndex = rowDimKeys.indexOf(dimKey);
		} else {
			dimKey = (String) this.getCache("preExpandDim", String.class);
		}
		boolean sameDim = this.isSameDim(pathItems, dimKey);
		if (sameDim && memberList != null) {
			String expandMember = (String) this.getCache("expandMember", String.class);
			if (StringUtils.isNotEmpty(expandMember)) {
				memberList.set(dimIndex, expandMember);
			}
		}
		LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
		loadRowParameter.setClearAll(false);
		loadRowParameter.setSameDim(sameDim);
		loadRowParameter.setLoadMore(true);
		this.initRows(queryParameter, loadRowParameter);
	}

	/**
	 * True when the grid holds any rows.
	 */
	private boolean existQueryData() {
		int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY1);
		return rowCount != 0;
	}

	/**
	 * Opens the scheme editor in a new tab with a copy of the current scheme, so saving creates a
	 * new scheme instead of overwriting. The copy keeps the original number and name with a copy
	 * index appended and is marked not preset; its column settings, data set and model travel as
	 * show parameters.
	 */
	private void viewSchemePage() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_execanalysescheme");
		// 当前选择方案信息
		DynamicObject curScheme = this.getCurScheme(null);
		// 方案另存为时，新增方案，而不是覆盖原来的方案
		DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject(SCHEME_ENTITY);
		Set<String> ignoreKeys = new HashSet<>(16);
		ignoreKeys.add("number");
		ignoreKeys.add("name");
		DynamicObjectUtils.copy(curScheme, scheme_copy, ignoreKeys);
		//复制方案时，编码和名称加上序号
		String number = curScheme.getString("number");
		String indexStr = executeAnalyseUtil.getCopyIndex(number,SCHEME_ENTITY,this.getModelId());

		scheme_copy.set("number", number + indexStr);
		// Uses the scheme field, which getCurScheme above has just filled.
		scheme_copy.set("name", scheme.getString("name") + indexStr);

		//引用方案肯定是非预设方案
		scheme_copy.set("ispreset", false);

        formShowParameter.setCustomParam("curScheme", SerializationUtils.serializeToBase64(scheme_copy));
		// 当前选择方案列设置
		List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings(null);
		formShowParameter.setCustomParam("schemeSettings", SerializationUtils.serializeToBase64(schemeColSettings));
		formShowParameter.setCustomParam("busModel", this.getDataSetId());
		formShowParameter.setCustomParam("model", this.getModelId());
		if(NewEbAppUtil.isNewEbApp(this.getView())){
			formShowParameter.setCustomParam("newEbForm","true");
		}
		// 支持到页面的时候，增加特殊的参数
		addSpecialParam(formShowParameter);

		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "openSchemePage"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Opens the execution-record drill page for the selected rows: panel ranges of non-row
	 * dimensions as ids plus the row members of the selected rows, optionally with the column
	 * dimension replaced. Nothing opens without a selection. New-style apps or models use the
	 * "_nbg" form variant.
	 */
	private void openQueryAnalysePage(String colMember, boolean needReplace) {
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY1);
		if (entryGrid.getSelectRows().length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查数据。",
					"ExecuteAnalyseReportPlugin_8", "epm-eb-formplugin", new Object[]{}));
			return;
		}
		Map<String, List<Long>> queryDimRange = getQueryDimRangeUseOfQueryExecuteRecord(entryGrid.getSelectRows());
		if(needReplace){
			this.replaceDimRange(queryDimRange, colMember);
		}
		FormShowParameter formShowParameter = new ReportShowParameter();
		String formId = "eb_relexecuterecord";
		formShowParameter.setCustomParam("model", this.getModelId());
		formShowParameter.setCustomParam("dataset", this.getDataSetId());
		formShowParameter.setCustomParam("dimKeyValueMap", SerializationUtils.serializeToBase64(queryDimRange));
		if(NewEbAppUtil.isNewEbApp(this.getView()) || NewEbAppUtil.isNewEbModel(this.getModelId())){
			formShowParameter.setCustomParam("newEbForm","true");
			formId += "_nbg";
		}
		// 支持到页面的时候，增加特殊的参数
		addSpecialParam(formShowParameter);

		formShowParameter.setFormId(formId);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCloseCallBack(new CloseCallBack(this,"eb_relexecuterecord"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * With a column member the first column dimension is narrowed to it; without one the budget
	 * period is set to the periods of the cached total range.
	 */
	private void replaceDimRange(Map<String, List<Long>> queryDimRange, String colMember) {
		//设置列维度对应的成员
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		if (StringUtils.isNotEmpty(colMember)) {
			Dimension dimension = this.getSchemeDimension().getColDimensions().get(0);
			this.replaceFixMembers(modelCacheHelper, dimension.getNumber(), queryDimRange, colMember);
		} else {
			// 金额日期范围数据
			Set<String> amountRange = (Set<String>) this.getCache("amountPeriods", HashSet.class, () -> new HashSet<String>(16));
			this.replaceFixMembers(modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(), queryDimRange, amountRange.toArray(new String[0]));
		}

	}

	/**
	 * Replaces the dimension's ids with those of the given numbers in order; every number must
	 * exist in the model cache.
	 */
	private void replaceFixMembers(IModelCacheHelper modelCacheHelper, String dimKey, Map<String, List<Long>> queryDimRange, String... members) {
		List<Long> memberIds = new ArrayList<>(16);
		for (String memberNumber : members) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, memberNumber);
			memberIds.add(member.getId());
		}
		queryDimRange.put(dimKey, memberIds);
	}

	/**
	 * Collects, for each row dimension, the member ids held by the selected rows in column
	 * "entryentity_" plus the lower-case dimension number; rows without that column or with an
	 * empty id add nothing. The list replaces any earlier range for that dimension.
	 */
	private void rebuildRowDimensionRange(Map<String, List<Long>> queryDimRange, int[] selectRows) {
		List<Dimension> rowDimensions = this.getSchemeDimension().getRowDimensions();
		for (Dimension dimension : rowDimensions) {
			String number = dimension.getNumber();
			List<Long> memberIds = new ArrayList<>();
			for (int row : selectRows) {
				DynamicObject rowEntry = this.getModel().getEntryRowEntity(ENTRYENTITY1, row);
				String key = ENTRYENTITY + "_" + number.toLowerCase();
				DataEntityPropertyCollection properties = rowEntry.getDataEntityType().getProperties();
				if (properties != null && properties.containsKey(key)) {
					Long memberId = IDUtils.toLong(rowEntry.getString(key));
					if (IDUtils.isNotEmptyLong(memberId)) {
						memberIds.add(memberId);
					}
				}
			}
			queryDimRange.put(number, memberIds);
		}
	}

    /**
     * 更新当前行的金额单位
     *
     * @param unit
     */
    private void updateCurEntryEntityData(String unit) {
        // Converts the amounts shown in the grid to another unit without a new query. The rows of
        // the current expansion are rebuilt from cached analysis data: on the default path, or
        // with three path items, from every page of the current key plus all cached keys;
        // otherwise by walking the cached expansion tree. Worker threads rewrite the rows in
        // groups of 5000. Without a cached expansion key only the button style changes.
        if (unit == null) {
            return;
        }

        int toUnit = Integer.parseInt(unit);
        int curUnit = getUnit();

        if (toUnit == curUnit) {
            // 相同不需要转换
            return;
        }

        int rowCount = getModel().getEntryRowCount("entryentity1");

        // Groups hold 5000 rows: 12000 rows give groups 0 to 2 (three latch counts), while exactly
        // 10000 gives groups 0 and 1 because a zero remainder removes one.
        int groupSize = rowCount / 5000;
        int retainSize = rowCount % 5000;

        if (retainSize == 0) {
            groupSize--;
        }

        List<String> rowDimKeys = getRowDimKeys();
        // 获取展开缓存数据
        String curCachedExpandKey = getCurCachedExpandKey();

        if (StringUtils.isNotEmpty(curCachedExpandKey)) {
            AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(),
                    getDataSetId(),
                    getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                    getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                    rowDimKeys,
                    getPageIndex(),
                    isShowEmpty());

            List<PathItem> pathItems = getPathItems();

            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            PathItem parentPath = pathItem.getParentPath();

            Map<String, List<String>> curQueryParam = getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
            Map<String, Object[]> curShowDataMap = new HashMap<>(16);

            if (parentPath == null || pathItems.size() == 3) {
                List<String> curExpandKeys = getExpandKeys(curCachedExpandKey, pathItem);

                //获取展开层级及之下的数据
                String cachedExpandKeys = getCachedExpandKeys();
                String[] split = cachedExpandKeys.split("&");
                curExpandKeys.addAll(Arrays.asList(split));

                curExpandKeys.forEach(e -> {
                    Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap(e);

                    if (analyseExpandDataMap != null) {
                        curShowDataMap.putAll(analyseExpandDataMap);
                    }
                });

            } else {
                List<ExpandRow> expandRows = getCachedExpandRows();
                List<String> tmp = new ArrayList<>(parentPath.getMemberList());

                String dimKey = parentPath.getDimKey();
                int index = rowDimKeys.indexOf(dimKey);

                List<String> members = new ArrayList<>(16);

                sortCachedRelExpandRows();
                for (ExpandRow expandRow : expandRows) {
                    getRelExpandedData(expandRow, tmp, curShowDataMap, curCachedExpandKey, index);
                    addRelExpandInLoop(expandRow, tmp, curShowDataMap, dimKey, members, curCachedExpandKey, index);
                }

                // Members gathered in display order become the expanded dimension's query list, so
                // converted rows line up with the cached data.
                curQueryParam.put(dimKey, members);

                // The default path's first page is added too, covering rows outside the walked
                // expansions.
                Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap("all_!1");

                if (analyseExpandDataMap != null) {
                    curShowDataMap.putAll(analyseExpandDataMap);
                }
            }

            // No cached data means there are no rows to convert.
            if (curShowDataMap.size() == 0) {
                ReportHelper.refreshBtnUnitStyle(toUnit, getView(), "btn_unit");
                return;
            }

            queryParameter.setQueryParam(curQueryParam);

            UpdateRowUnitParameter updateRowUnitParameter = fillParams(queryParameter, curShowDataMap, toUnit);

            CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);

            ExecAnalyseThreadService.getInstance().createUpdateRowUnitProcessThread(getView(), countDownLatch, updateRowUnitParameter, rowCount, groupSize);

            boolean isNotTimeOut;

            try {
                // Waits up to 10 minutes for all groups; a timeout is only logged and the grid is
                // refreshed with whatever was written.
                isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                throw new KDBizException(e.getMessage());
            }

            if (!isNotTimeOut) {
                log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowUnitProcessTask is timeout");
            }

            DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");
            getModel().updateEntryCache(entity);
            getView().updateView("entryentity1");

            setEntryGridColor(null);
        }

        ReportHelper.refreshBtnUnitStyle(toUnit, getView(), "btn_unit");
    }

    /**
     * Walks the expansion tree depth first from expandRow: each direct child of its member is
     * added to members in display order, and a child that was itself expanded (a nested expand row
     * with that member number) adds its cached data and recurses.
     */
    private void addRelExpandInLoop(ExpandRow expandRow, List<String> tmp, Map<String, Object[]> curShowDataMap, String dimKey,
                                    List<String> members, String curCachedExpandKey, int index) {
        List<ExpandRow> relExpandRows = getCachedRelExpandRows();
        Map<String, ExpandRow> collect = relExpandRows.stream().collect(Collectors.toMap(ExpandRow::getMember, e -> e));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<kd.epm.eb.common.cache.impl.Member> memberSort = modelCacheHelper.getMemberSort(dimKey, expandRow.getMember(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        List<String> memberList = memberSort.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        for (String member : memberList) {
            members.add(member);

            ExpandRow relExpandRow = collect.get(member);
            if (relExpandRow != null) {
                getRelExpandedData(relExpandRow, tmp, curShowDataMap, curCachedExpandKey, index);
                addRelExpandInLoop(relExpandRow, tmp, curShowDataMap, dimKey, members, curCachedExpandKey, index);
            }
        }
    }

    /**
     * Puts member at position index of memberList, changing the list in place, and gathers cached
     * data for expansions under that member list. If the current expansion key starts with the
     * prefix, all its pages are used; otherwise the greatest cached key with the prefix by string
     * order is used. Example: with "E1!A1!1!1" and "E1!A1!1!2" cached, prefix "E1!A1!1!" picks the
     * second.
     */
    private void getRelExpandedData(ExpandRow expandRow, List<String> memberList, Map<String, Object[]> curShowDataMap, String curCachedExpandKey, int index) {
        String member = expandRow.getMember();
        memberList.set(index, member);
        String expandKey = String.join("!", memberList) + "!" + index + "!";
        List<String> curExpandKeys;

        if (curCachedExpandKey.startsWith(expandKey)) {
            curExpandKeys = getExpandKeys(curCachedExpandKey, memberList);
        } else {
            //如果不是当前展开优先的, 找到一个
            curExpandKeys = new ArrayList<>(16);
            String cachedExpandKeys = getCachedExpandKeys();
            String[] split = cachedExpandKeys.split("&");
            String filterKey = null;

            for (String s : split) {
                if (s.startsWith(expandKey)) {
                    if (filterKey == null) {
                        filterKey = s;
                    } else {
                        if (filterKey.compareTo(s) < 0) {
                            filterKey = s;
                        }
                    }
                }
            }

            if (filterKey != null) {
                curExpandKeys.add(filterKey);
            }
        }

        curExpandKeys.forEach(e -> {
            Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap(e);

            if (analyseExpandDataMap != null) {
                curShowDataMap.putAll(analyseExpandDataMap);
            }
        });
    }

    /**
     * Column settings by id; two settings sharing an id make Collectors.toMap throw.
     */
    private Map<Long, SchemeColSetting> getSchemeColSettingMap() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        return schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e));
    }

    /**
     * 切换显示信息
     *
     * @param showType
     */
    private Boolean updateCurEntryEntityMembers(MemberShowType showType) {

        // Switches how row members are displayed on the rows already in the grid, in groups of
        // 5000 on worker threads. Returns false when the type is unknown or unchanged, and true
        // once the grid is refreshed, even after the 10-minute wait timed out.
        if (showType == null) {
            return false;
        }

        MemberShowType curShowType = getShowType();
        if (showType == curShowType) {
            // 不需要转换
            return false;
        }

        Map<String, String> rowDimKeyMap = AnalyseBudgetQueryService.getInstance().getRowDimControlKeyMap(getRowDimKeys(), getCurColKeyMap());

        // 总行数
        int rowCount = getModel().getEntryRowCount("entryentity1");

        // 分组数
        int groupSize = rowCount / 5000;
        int retainSize = rowCount % 5000;

        if (retainSize == 0) {
            groupSize--;
        }

        CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);

        ExecAnalyseThreadService.getInstance().createUpdateRowShowTypeProcessThread(getView(), ModelCacheContext.getOrCreate(getModelId()), countDownLatch,
                rowDimKeyMap, getSchemeDimension().getDimProperties(), curShowType, showType, rowCount, groupSize, 5000);

        boolean isNotTimeOut;

        try {
            isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            throw new KDBizException(e.getMessage());
        }

        if (!isNotTimeOut) {
            log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowShowTypeProcessTask is timeout");
        }

        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");
        getModel().updateEntryCache(entity);
        getView().updateView("entryentity1");
        setEntryGridColor(null);
        return true;
    }

    /**
     * Returns a new mutable set of all panel control keys; registerListener adds the two range
     * fields to its copy.
     */
    private Set<String> getAllF7Keys() {
        Set<String> allF7Keys = new HashSet<>(16);
        DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        allF7Keys.addAll(queryParam.keySet());
        return allF7Keys;
    }

    /**
     * Runs a search: checks the scheme, reads the members of every panel dimension, computes the
     * total period range, drops cached analysis data and rebuilds the grid columns. Row members
     * are trimmed to top-most members with data and stored as both initial and current query. The
     * analysis data is queried once and passed to initRows for the default path, and the
     * breadcrumb is reset.
     */
    public void search(SearchEvent evt) {
        //1. 获取参数
        if (check(null)) {
            return;
        }

        long dataSetId = getDataSetId();

        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), dataSetId, isShowEmpty());

        List<String> errDimInput = new ArrayList<>(16);
        Map<String, List<String>> queryParam = getQueryDimRange(errDimInput, queryParameter);

        // 存在无有效成员的维度
        if (errDimInput.size() != 0) {
            // Any panel dimension without valid members blocks the search; the tip lists those
            // dimensions.
            getView().showTipNotification(ResManager.loadResFormat("维度[%1]不能为空或含有根成员或成员无权，请重新选择", "ExecuteAnalyseReportPlugin_9",
                    "epm-eb-formplugin", new Object[]{String.join("]、[", errDimInput)}));
            return;
        }

        // Kept as the base that showEmptyRowStatusChange trims again when the empty-row switch
        // changes.
        putCache("baseQueryParam", queryParam);

        getAmountPeriods(queryParameter);
        putCache("maxMonthMap", queryParameter.getMaxMonthMap());

        //清除缓存的指标数据
        clearCacheAnalyseData();

        //更新表头
        updateGridColumns();

        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));

        updateRowDims(queryParam, queryParameter, datasets);
        putCache("initQueryParam", queryParam);
        putCache("curQueryParam", queryParam);

        // Queried here and passed through the load parameter, so initRows uses it instead of
        // querying and caches it under the default expansion key.
        Map<String, Object[]> analyseDataMap = getAnalyseDataMap(queryParameter, datasets);

        //清除展开优化缓存
        removeExpandOptimizationCaches();
        LoadRowParameter loadRowParameter = new LoadRowParameter(analyseDataMap, null, 0);

        //4. 初始化行
        initRows(queryParameter, loadRowParameter);

        //6. 更新行维快捷面板
        updateDefaultPathPanel();
    }

    /**
     * Queries the analysis data for the current query. Page and column members, reference periods
     * and total periods are first trimmed to those with cube data. If some dimension has no member
     * left and no reference period remains, or every column lacks permission, or the column list
     * is empty, an empty map is returned. Otherwise convertMap maps row keys to value arrays.
     */
    private Map<String, Object[]> getAnalyseDataMap(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();

        SchemeDimension schemeDimension = getSchemeDimension();
        preDealParameter(schemeDimension, queryParameter);

        //过滤掉不存在的数据
        filterExistData(queryParameter.getQueryParam(), schemeDimension.getPageDimensions(), queryParameter.getModelCacheHelper(), datasets);
        filterExistData(queryParameter.getQueryParam(), schemeDimension.getColDimensions(), queryParameter.getModelCacheHelper(), datasets);

        filterRefPeriod(queryParameter.getRefPeriods(), queryParameter.getModelCacheHelper(), datasets);
        filterRangeData(queryParameter, datasets);

        if (!instance.isAllDimExistMember(queryParameter)) {
            if (queryParameter.getRefPeriods() == null || queryParameter.getRefPeriods().size() == 0) {
                return new HashMap<>(16);
            }
        }

        // Column permissions are filtered only when the page dimension check returns false.
        if (!instance.filterPageDimPerm(queryParameter)) {
            instance.filterColDimPerm(queryParameter, needShowTotal());
        }

        if (!instance.isAllColNotHasPerm("#", queryParameter)) {
            if ((queryParameter.getQueryParam().get(queryParameter.getColDimKey())).size() != 0) {
                List<Object[]> analyseData;
                try {
                     analyseData = instance.getAnalyseData(queryParameter);
                } catch (Exception ex) {
                    String errMessage = ex.getMessage();
                    // A server error ending in "#ComputingContext100" is shown as a request to
                    // narrow the range; other errors keep their own message.
                    if (ex instanceof OlapServerRuntimeException && errMessage.endsWith("#ComputingContext100")) {
                        errMessage = ResManager.loadKDString("查询的数据范围过大，请缩小范围后再尝试。", "ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin", new Object[0]);
                    }
                    log.error(ex);
                    throw new KDBizException(errMessage);
                }
                return instance.convertMap(analyseData, queryParameter);
            }
        }

        return new HashMap<>(16);
    }

    /**
     * Keeps only reference periods with data; null means there are none and nothing is done.
     */
    private void filterRefPeriod(List<String> refPeriods, IModelCacheHelper modelCacheHelper, List<Dataset> datasets) {
        if (refPeriods == null) {
            return;
        }

        Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, refPeriods, SysDimensionEnum.BudgetPeriod.getNumber());
        refPeriods.retainAll(existMembers);

    }

    /**
     * Narrows the total range periods to those holding data in the column dimension, unless
     * reference range periods are set, in which case they stay as they are. Null means no total.
     */
    private void filterRangeData(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        Set<String> amountPeriods = queryParameter.getAmountPeriods();

        if (amountPeriods == null) {
            return;
        }


        if (queryParameter.getReferAmountPeriods() != null
                && queryParameter.getReferAmountPeriods().size() != 0) {
            return;
        }

        Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(
                queryParameter.getModelCacheHelper().getModelobj(),
                datasets,
                queryParameter.getColDimKey(),
                amountPeriods);

        queryParameter.setAmountPeriods(existDataMember);
    }

    /**
     * Fills the query from the scheme and view: row, page and column dimension numbers (first
     * column dimension only), paging state, current column keys, scheme and business model ids,
     * column types, row control keys, the split and permission switches, column settings and
     * metric display.
     */
    private void preDealParameter(SchemeDimension schemeDimension, AnalyseQueryParameter queryParameter) {
        List<String> rowDimKeys = schemeDimension.getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> pageDimKeys = schemeDimension.getPageDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> colDimKeys = schemeDimension.getColDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());

        queryParameter.setRowDimKeys(rowDimKeys);
        queryParameter.setPageDimKeys(pageDimKeys);
        queryParameter.setColDimKey(colDimKeys.get(0));
        queryParameter.setNextPageStartRow(getNextPageStartRow());
        queryParameter.setPageIndex(getPageIndex());
        // 维度和key的对应关系
        Map<String, String> curColKeyMap = getCurColKeyMap();
        queryParameter.setColKeys(curColKeyMap);

        queryParameter.setSchemeId(getSchemeId());
        // 使用业务模型id
        java.lang.Long bizModelId = queryParameter.getModelCacheHelper().getBusModelByDataSet(queryParameter.getDatasetId());
        queryParameter.setBizModelId(bizModelId);

        //设置选择的所有F7的key
        queryParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());

        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        AnalyseColTypeGroup analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
        queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
        queryParameter.setRowDimControlKeys(instance.getRowDimControlKeys(rowDimKeys, curColKeyMap));
        Boolean needSplit = (Boolean) getValue("splitquery", null);
        queryParameter.setNeedSplit(needSplit);
        Boolean checkDimPerm = (Boolean) getValue("checkdimperm", null);
        queryParameter.setCheckDimPerm(checkDimPerm);

        queryParameter.setColSettings(getSchemeColSettings(null));
        getMetricDisplay(queryParameter);
    }

    /**
     * Sets only what the export job needs beyond the base parameter: column keys and list, scheme
     * id and the split and permission switches.
     */
    private void preDealExportParameter(AnalyseQueryParameter queryParameter) {
        //维度和key的对应关系
        queryParameter.setColKeys(getCurColKeyMap());

        queryParameter.setSchemeId(getSchemeId());

        //设置选择的所有F7的key
        queryParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());

        Boolean needSplit = (Boolean) getValue("splitquery", null);
        queryParameter.setNeedSplit(needSplit);

        Boolean checkDimPerm = (Boolean) getValue("checkdimperm", null);
        queryParameter.setCheckDimPerm(checkDimPerm);
    }

    /**
     * Key of the first row not loaded yet, "m0!m1!…" over the row dimensions, written by
     * collectInsertRowKey when the 10000-row cap is reached.
     */
    private String getNextPageStartRow() {
        return getPageCache().get("nextPageStartRow");
    }

    private void cacheNextPageStartRow(String nextPageStartRow) {
        getPageCache().put("nextPageStartRow", nextPageStartRow);
    }

    /**
     * Advanced each time a block fills up; getPageIndex reads page 1 when nothing is stored.
     */
    private void increasePageIndex() {
        int index = getPageIndex();
        IPageCache pageCache = getPageCache();
        index++;
        pageCache.put("pageIndex", String.valueOf(index));
    }

    /**
     * Page index of the next block, 1 when none is stored.
     */
    private int getPageIndex() {
        int index = 1;
        String pageIndex = getPageCache().get("pageIndex");

        if (StringUtils.isNotEmpty(pageIndex)) {
            index = Integer.parseInt(pageIndex);
        }

        return index;
    }

    /**
     * 过滤掉不存在的数据
     *
     * @param queryParam
     * @param pageDimensions
     * @param modelCacheHelper
     */
    private void filterExistData(Map<String, List<String>> queryParam, List<Dimension> pageDimensions, IModelCacheHelper modelCacheHelper, List<Dataset> datasets) {
        // Trims each listed dimension's members in place to those with data, except dimensions in
        // NOT_REMOVE_PAGE_DIMS; the map needs a list for every dimension passed.
        for (Dimension pageDimension : pageDimensions) {

            String number = pageDimension.getNumber();

            if (ExecAnalyseConstant.NOT_REMOVE_PAGE_DIMS.contains(number)) {
                continue;
            }

            List<String> memberList = queryParam.get(number);
            Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, memberList, number);

            memberList.retainAll(existMembers);
        }
    }

    //获取指定维度指定成员范围内存在数据的成员
    private Set<String> getExistDataMembers(IModelCacheHelper modelCacheHelper, List<Dataset> datasets,
                                            List<String> memberList, String dimNumber) {
        // Returns which given members have cube data: leaves are checked together in one call,
        // while each parent counts when any of its detail descendants has data. The returned
        // numbers are those passed in, so parents keep their own number. An empty list returns an
        // empty set.
        Model model = modelCacheHelper.getModelobj();
        Set<String> existDataMembers = new HashSet<>(16);
        if (memberList.size() == 0) {
            return existDataMembers;
        }
        Set<String> detailMembers = new HashSet<>(16);
        for (String memberNumber : memberList) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
            if (member.isLeaf()) {
                detailMembers.add(member.getNumber());
                continue;
            }

            //明细范围下成员
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(dimNumber, memberNumber,
                    RangeEnum.ALL_DETAIL.getIndex());

            Set<String> collect = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            if (ShrekOlapServiceHelper.existCubeData(model, datasets, dimNumber, collect)) {
                existDataMembers.add(memberNumber);
            }
        }
        if (detailMembers.size() != 0) {
            existDataMembers.addAll(ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimNumber, detailMembers));
        }
        return existDataMembers;
    }

    /**
     * Breadcrumb items from the Base64 page cache entry "pathItems"; the list is a deserialized
     * copy, so changes must be cached again through cachePathItems. An empty list when none are
     * cached.
     */
    private List<PathItem> getPathItems() {
        String pathItems = getPageCache().get("pathItems");
        if (pathItems != null) {
            return (List<PathItem>) SerializationUtils.deSerializeFromBase64(pathItems);
        }

        return new ArrayList<>(16);
    }

    private void cachePathItems(List<PathItem> pathItems) {
        getPageCache().put("pathItems", SerializationUtils.serializeToBase64(pathItems));
    }

    //更新默认路径
    private void updateDefaultPathPanel() {

        // Resets the breadcrumb to the single default item and redraws it.
        List<PathItem> pathItems = new ArrayList<>(16);
        pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        cachePathItems(pathItems);
        refreshPathPanel(pathItems);
    }

    //更新路径面板
    private void updatePathPanel(Member member, String dimKey, List<String> memberList, String controlKey) {
        // Appends a main item for member unless the last item already stands for it; an empty path
        // gets only the default item.
        List<PathItem> pathItems = getPathItems();
        int size = pathItems.size();
        if (size == 0) {
            pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        } else {
            String number = member.getNumber();
            PathItem lastPathItem = pathItems.get(size - 1);
            if (executeAnalyseUtil.isPathItemEquals(lastPathItem, number, size - 1)) {
                return;
            }

            pathItems.add(executeAnalyseUtil.createPathItem(member, dimKey, memberList, controlKey,
                    size, true));
        }

        cachePathItems(pathItems);
        refreshPathPanel(pathItems);
    }

    /**
     * Updates the breadcrumb after a row click. An empty path gets only the default item, and
     * clicking the last item's member changes nothing. After the default item a main item is
     * appended. A click on another row dimension first settles the previous dimension's path,
     * removes a duplicate end item and appends a main item; a click on the same dimension goes to
     * updateDimPathPanel.
     */
    private void updatePathPanel_new(kd.epm.eb.common.cache.impl.Member member, String dimKey,
                                     List<String> memberList, String controlKey) {
        List<PathItem> pathItems = getPathItems();
        int size = pathItems.size();
        Member curMember = Member.loadFormCache(member);
        if (size == 0) {
            pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        } else {
            String number = member.getNumber();
            PathItem lastPathItem = pathItems.get(size - 1);
            if (executeAnalyseUtil.isPathItemEquals(lastPathItem, number, size - 1)) {
                return;
            }
            if (executeAnalyseUtil.isDefaultPathItem(lastPathItem.getKey())) {
                //默认路径，新增下级
                pathItems.add(executeAnalyseUtil.createPathItem(curMember, dimKey, memberList, controlKey,
                        pathItems.size(), true));
            } else {
                List<String> rowDimKeys = getRowDimKeys();

                String _dimKey = lastPathItem.getDimKey();

                int index = rowDimKeys.indexOf(_dimKey);
                if (!_dimKey.equals(dimKey)) {
                    //判断是路径切换
                    updateDimPathPanel(pathItems, _dimKey, index, memberList);
                    lastPathItem = pathItems.get(pathItems.size() - 1);
                    // updateDimPathPanel can leave two equal items at the end; one is dropped
                    // before the new dimension's item is added.
                    if (lastPathItem.equals(pathItems.get(pathItems.size() - 2))) {
                        pathItems.remove(pathItems.size() - 1);
                    }
                    pathItems.add(executeAnalyseUtil.createPathItem(curMember, dimKey, memberList,
                            controlKey, pathItems.size(), true));
                } else {
                    updateDimPathPanel(pathItems, dimKey, index, memberList);
                }
            }
        }
        cachePathItems(pathItems);
        refreshPathPanel(pathItems);
    }

    /**
     * Adjusts the path inside one dimension using the clicked member and its ancestors (its long
     * number split by "!"). Under a main item a descendant adds a branch pointing to it; otherwise
     * the main item is replaced by the member, or by the top expanded member holding the focus row
     * plus a branch. Under a branch, the branch is replaced when its parent is an ancestor, or
     * both items are rebuilt.
     */
    private void updateDimPathPanel(List<PathItem> pathItems, String dimKey, int index, List<String> memberList) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(dimKey, getCurColKeyMap());

        PathItem lastPathItem = pathItems.get(pathItems.size() - 1);
        String memberNumber = memberList.get(index);
        // The focus row locates the expand row that holds the clicked member.
        int focusRow = cellClickRow == null ? 0 : cellClickRow;
        //当前点击行的成员
        kd.epm.eb.common.cache.impl.Member member = dimension.getMember(memberNumber);
        //当前点击行的各级父级成员
        List<String> parentList = Arrays.asList(member.getLongNumber().split("!"));
        if (lastPathItem.isMainPath()) {
            if (memberNumber.equals(lastPathItem.getMember())) {
                //点击的是主路径
                return;
            }

            if (parentList.contains(lastPathItem.getMember())) {
                //上一个点击的是父级成员
                //保存搜索节点，且新增分支路径
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                        controlKey, pathItems.size(), false);
                pathItem.setParentPath(lastPathItem);
                pathItems.add(pathItem);
            } else {
                //上一个点击的是子级成员
                //根据当前路径获取主节点
                List<ExpandRow> expandRows = getCachedExpandRows();
                List<ExpandRow> relExpandRows = getCachedRelExpandRows();
                Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
                ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);

                pathItems.remove(pathItems.size() - 1);

                if (filterRow == null) {
                    //当前行为顶级行
                    //替换当前维度路径
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                            controlKey, pathItems.size(), true));
                    return;
                }
                String _memberNum = filterRow.getMember();

                if (memberNumber.equals(_memberNum)) {
                    //替换当前维度路径
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                            controlKey, pathItems.size(), true));
                } else {
                    List<String> _memberList = new ArrayList<>(memberList);
                    _memberList.set(index, _memberNum);
                    PathItem parentPath = executeAnalyseUtil.createPathItem(Member.loadFormCache(dimension.getMember(_memberNum)),
                            dimKey, _memberList, controlKey, pathItems.size(), true);
                    pathItems.add(parentPath);

                    PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                            controlKey, pathItems.size(), false);
                    pathItem.setParentPath(parentPath);
                    pathItems.add(pathItem);
                }
            }
        } else {
            if (memberNumber.equals(lastPathItem.getMember())) {
                //点击的是上一级分支路径
                //仅显示历史节点
                return;
            }

            PathItem parentPath = lastPathItem.getParentPath();
            if (parentPath == null) {
                return;
            }

            //判断上一级分支路径是否是当前行的父成员
            if (parentList.contains(parentPath.getMember())) {
                //当前行是分支节点的父成员
                //仅替换当前分支节点
                pathItems.remove(pathItems.size() - 1);
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                        controlKey, pathItems.size(), false);
                pathItem.setParentPath(parentPath);
                pathItems.add(pathItem);
            } else {
                //当前行是分支节点的子成员或者跨层级
                //根据当前路径获取主节点
                pathItems.remove(pathItems.size() - 1);
                pathItems.remove(pathItems.size() - 1);

                List<ExpandRow> expandRows = getCachedExpandRows();
                List<ExpandRow> relExpandRows = getCachedRelExpandRows();
                Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
                ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);
                if (filterRow == null) {
                    //顶级行
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                            controlKey, pathItems.size(), true));
                } else {
                    List<String> _memberList = new ArrayList<>(memberList);
                    _memberList.set(index, filterRow.getMember());
                    parentPath = executeAnalyseUtil.createPathItem(Member.loadFormCache(dimension.getMember(filterRow.getMember())),
                            dimKey, _memberList, controlKey, pathItems.size(), true);
                    pathItems.add(parentPath);

                    PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                            controlKey, pathItems.size(), false);
                    pathItem.setParentPath(parentPath);
                    pathItems.add(pathItem);
                }
            }
        }
    }

    //刷新路径面板
    private void refreshPathPanel(List<PathItem> pathItems) {
        // Redraws the breadcrumb as labels in "pathpanel": every item but the last is clickable
        // and blue, and items after the first follow a ">>" label keyed with "_sign". Item keys
        // end in "_path", so onGetControl and click route them to pathItemClick.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("pathpanel");
        flexPanelAp.setId("pathpanel");

        int size = pathItems.size();
        for (int i = 0; i < size; i++) {
            PathItem pathItem = pathItems.get(i);

            LabelAp labelAp = new LabelAp();
            labelAp.setKey(pathItem.getKey());
            labelAp.setName(new LocaleString(pathItem.getName()));
            if (i != size - 1) {
                labelAp.setClickable(true);
                labelAp.setForeColor("blue");
            }

            if (i != 0) {
                LabelAp labelSignAp = new LabelAp();
                labelSignAp.setName(new LocaleString(">>"));
                labelSignAp.setKey(labelAp.getKey() + "_sign");
                flexPanelAp.getItems().add(labelSignAp);
            }
            flexPanelAp.getItems().add(labelAp);
        }

        getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
    }

    //清除缓存分析数据
    private void clearCacheAnalyseData() {
        // Drops all cached analysis data and the paging state before a new search.
        clearExpandDataCache();
        clearPageRowCache();
    }

    //清除展开数据缓存
    private void clearExpandDataCache() {
        // Each key in "expandKeys", joined by "&", names a big page cache object holding one
        // expansion page's data; all are removed with the list.
        String cachedExpandKeys = getCachedExpandKeys();
        if (cachedExpandKeys == null) {
            return;
        }

        String[] cachedExpandKeyArray = cachedExpandKeys.split("&");
        for (String cachedExpandKey : cachedExpandKeyArray) {
            getPageCache().removeBigObject(cachedExpandKey);
        }
        removeCache("expandKeys");
    }

    //清除页面行缓存
    private void clearPageRowCache() {
        // Removing both entries makes the next load start from the first page.
        removeCache("nextPageStartRow");
        removeCache("pageIndex");
    }

    /**
     * Cached analysis data for an expansion key parsed from JSON, or null when nothing is cached.
     */
    private Map<String, Object[]> getAnalyseExpandDataMap(String expandKey) {
        String analyseDataJson = getPageCache().getBigObject(expandKey);
        if (StringUtils.isNotEmpty(analyseDataJson)) {
            return  ObjectSerialUtil.parseObject(analyseDataJson,
                    new com.alibaba.fastjson.TypeReference<Map<String, Object[]>>() {}, new Feature[0]);

        }
        return null;
    }

    /**
     * Stores the data as a big object and appends its key to the list, so clearExpandDataCache can
     * find it.
     */
    private void cacheAnalyseExpandDataMap(Map<String, Object[]> analyseExpandData, String expandKey) {
        getPageCache().putBigObject(expandKey, SerializationUtils.toJsonString(analyseExpandData));

        cacheExpandKeys(expandKey);
    }

    //缓存当前执行分析主要展开key
    private void cacheCurExpandKey(String expandKey) {
        // Key of the expansion page last shown; updateCurEntryEntityData starts from it.
        putCache("curExpandKey", expandKey);
    }

    //获取当前分析主要展开key
    private String getCurCachedExpandKey() {
        return getCache("curExpandKey", String.class);
    }

    //获取展开keys
    private List<String> getExpandKeys(String curExpandKey, PathItem pathItem) {
        return getExpandKeys(curExpandKey, pathItem.getMemberList());
    }

    //获取展开keys
    private List<String> getExpandKeys(String curExpandKey, List<String> memberList) {
        // Lists the cache keys of every page loaded so far for an expansion key. Keys look like
        // "m0!m1!dimIndex!page", or "all_!page" on the default path, so the page follows the
        // members and the index. Example: "E1!A1!1!3" with two members gives "E1!A1!1!1",
        // "E1!A1!1!2" and "E1!A1!1!3"; "all_!1" gives only itself.
        String[] split = curExpandKey.split("!");

        boolean isDefaultPath = "all_".equals(split[0]);
        String pageIndex;
        if (isDefaultPath) {
            pageIndex = split[1];
        } else {
            pageIndex = split[memberList.size() + 1];
        }

        List<String> expandKeys = new ArrayList<>(16);
        int index = Integer.parseInt(pageIndex);
        if (index == 1) {
            expandKeys.add(curExpandKey);
        } else {
            StringBuilder expandKey = new StringBuilder();
            if (isDefaultPath) {
                expandKey.append(split[0]).append("!");
            } else {
                for (int j = 0; j < memberList.size() + 1; j++) {
                    expandKey.append(split[j]).append("!");
                }
            }

            StringBuilder tmp = new StringBuilder();
            for (int i = 1; i <= index; i++) {
                tmp.setLength(0);
                tmp.append(expandKey).append(i);
                expandKeys.add(tmp.toString());
            }
        }

        return expandKeys;
    }

    //缓存所有expand key
    private void cacheExpandKeys(String expandKey) {
        // Appends a key to the "&"-joined list in "expandKeys".
        String expandKeys = getCachedExpandKeys();
        if (StringUtils.isNotEmpty(expandKeys)) {
            expandKeys += "&" + expandKey;
        } else {
            expandKeys = expandKey;
        }

        putCache("expandKeys", expandKeys);
    }

    //获取所有expand key
    private String getCachedExpandKeys() {
        return getCache("expandKeys", String.class);
    }

    //获取缓存的基础expand行
    private List<ExpandRow> getCachedExpandRows() {
        // Top-level expand rows under "baseRow"; computeIfAbsent adds the list to the shared map,
        // so it is saved with it.
        if (expandRows == null) {
            expandRows = (Map) getBase64Cache("expandRows", () -> new HashMap<>(16));
        }

        return expandRows.computeIfAbsent("baseRow", k -> new ArrayList<>(16));
    }

    //排序缓存的关联expand行
    private void sortCachedRelExpandRows() {
        // Sorting nested rows by child index keeps the tree walk in updateCurEntryEntityData in
        // display order.
        List<ExpandRow> cachedRelExpandRows = getCachedRelExpandRows();
        cachedRelExpandRows.sort(Comparator.comparing(ExpandRow::getRow));
    }

    //获取缓存的关联expand行
    private List<ExpandRow> getCachedRelExpandRows() {
        // Nested expand rows under "relRow", each pointing to its parent.
        if (expandRows == null) {
            expandRows = (Map) getBase64Cache("expandRows", () -> new HashMap<>(16));
        }

        return expandRows.computeIfAbsent("relRow", k -> new ArrayList<>(16));
    }

    /**
     * For each row dimension keeps only top-most selected members, dropping descendants of another
     * selected member, and unless empty rows are shown only those with data; the result becomes
     * the query.
     */
    private void updateRowDims(Map<String, List<String>> queryParam, AnalyseQueryParameter queryParameter,
                                   List<Dataset> datasets) {
        List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();
        for (Dimension rowDimension : rowDimensions) {
            String number = rowDimension.getNumber();
            List<String> options = queryParam.get(number);
            List<String> queryNumbers = retainParents(options, number,
                    queryParameter.getModelCacheHelper());
            if (!queryParameter.isShowEmpty()) {
                //不显示空单元格
                Set<String> existDataMembers = getExistDataMembers(queryParameter.getModelCacheHelper(), datasets,
                        queryNumbers, number);
                queryNumbers.retainAll(existDataMembers);
            }

            queryParam.put(number, queryNumbers);
        }

        queryParameter.setQueryParam(queryParam);
    }

    /**
     * Keeps a member only if no kept member equals it or is its ancestor, and removes kept
     * descendants when an ancestor arrives later. Example: [C with long number A!B!C, B with A!B]
     * keeps only B. Member numbers are returned in the order they were kept.
     */
    private List<String> retainParents(List<String> options, String dimKey, IModelCacheHelper modelCacheHelper) {
        List<String> dimNumbers = new ArrayList<>(16);
        Map<String, String> numberMap = new HashMap<>(16);
        for (String option : options) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, option);
            String memberLongNumber = member.getLongNumber();
            //是否包含此级成员的父级成员或当前成员
            if (containParent(dimNumbers, memberLongNumber)) {
                continue;
            }

            dimNumbers.add(memberLongNumber);
            numberMap.put(memberLongNumber, member.getNumber());
        }

        return dimNumbers.stream().map(numberMap::get).collect(Collectors.toList());
    }

    /**
     * True when number equals a kept long number or lies below one; otherwise kept entries below
     * number are removed and false is returned so the caller adds it.
     */
    private boolean containParent(List<String> dimNumbers, String number) {
        List<String> toRemoveMembers = new ArrayList<>(16);
        for (String dimNumber : dimNumbers) {
            if (dimNumber.equals(number) || checkLongNumberContain(number, dimNumber)) {
                //包含父级成员
                return true;
            }
            if (checkLongNumberContain(dimNumber, number)) {
                //当前成员的下级成员已加入
                toRemoveMembers.add(dimNumber);
            }
        }

        toRemoveMembers.forEach(dimNumbers::remove);
        return false;
    }

    //校验当前成员是否是父级成员
    private boolean checkLongNumberContain(String compareFrom, String compareTo) {
        // True when compareTo is an ancestor long number of compareFrom: removing it must leave
        // text starting with "!". Example: "A!B!C" minus "A!B" leaves "!C", true; "A!BC" minus
        // "A!B" leaves "C", false.
        if (compareFrom.contains(compareTo)) {
            String replace = compareFrom.replace(compareTo, "");
            return replace.startsWith("!");
        }

        return false;
    }

    //收集新增行key
    public void collectInsertRowKey(List<String> insertEntryValues, Set<String> dataKeys,
                                       AnalyseQueryParameter queryParameter, String[] curRange, int dimSize) {
        // Builds the row keys to show, depth first over the row dimensions in the query's member
        // order: each combination "m0!m1!…" with data, or any combination when empty rows are
        // shown, is added. At 10000 rows the next combination is cached as page start, the page
        // index advances and the sign flag stops every level. With a page start, members before it
        // are skipped while earlier levels still match it.
        List<String> rowDimKeys = queryParameter.getRowDimKeys();

        //最后一维行维索引
        int size = rowDimKeys.size() - 1;

        // Index of the last row dimension; only that level adds rows.
        String dimKey = rowDimKeys.get(dimSize);

        List<String> memberList = queryParameter.getQueryParam().get(dimKey);
        boolean isMatch = false;

        if (curRange == null) {
            // One array is shared by all levels, each level overwriting its own slot.
            curRange = new String[rowDimKeys.size()];
        }
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();

        StringBuilder tmpRange = new StringBuilder();
        for (String memberNumber : memberList) {
            if (nextPageStartRowMembers != null && !isMatch &&
                    AnalyseBudgetQueryService.getInstance().isPreMemberSame(curRange, nextPageStartRowMembers, dimSize)) {
                if (!nextPageStartRowMembers[dimSize].equals(memberNumber)) {
                    continue;
                }
            }
            isMatch = true;

            curRange[dimSize] = memberNumber;
            if (existCurPreFixData(queryParameter, insertEntryValues, dataKeys, curRange, tmpRange, dimSize)) {
                // 不是最后的行维
                if (dimSize < size) {

                    collectInsertRowKey(insertEntryValues, dataKeys, queryParameter, curRange, dimSize + 1);

                    if (queryParameter.isSign()) {
                        return;
                    }

                } else if (dimSize == size) {
                    String tmpString = tmpRange.toString();
                    if (insertEntryValues.size() == 10000) {
                        //开始新的一页
                        cacheNextPageStartRow(tmpString);
                        increasePageIndex();

                        queryParameter.setSign(true);

                        return;
                    }

                    insertEntryValues.add(tmpString);
                }
            }
        }
    }

    //当前前缀是否存在数据，若存在，返回true，否则false
    private boolean existCurPreFixData(AnalyseQueryParameter queryParameter, List<String> insertEntryValues,
                                         Set<String> dataKeys,
                                         String[] curRange, StringBuilder tmpRange, int dimSize) {
        // Builds the prefix of curRange up to dimSize, joined by "!", into tmpRange. It is true
        // once the cap is reached, so the caller records the page start, or when empty rows are
        // shown. Otherwise a prefix above the last dimension needs some data key starting with it,
        // and a full key must be a data key. Example: prefix "E1" matches data key "E1!A1".
        tmpRange.setLength(0);
        //遍历当前成员前面的所有成员，注意！下标不能越过当前成员下标
        for (int i = 0; i <= dimSize; i++) {
            String memberNum = curRange[i];
            if (tmpRange.length() != 0) {
                tmpRange.append("!");
            }

            tmpRange.append(memberNum);
        }

        if (insertEntryValues.size() == 10000 || queryParameter.isShowEmpty()) {
            return true;
        }

        // 成员key字符串
        String memberKeyString = tmpRange.toString();
        boolean exist = false;
        if (dimSize != curRange.length - 1) {
            //不是最后一维行维，判断dataKeys中是否有以memberKeyString为开头的key
            for (String dataKey : dataKeys) {
                if (dataKey.startsWith(memberKeyString))  {
                    exist = true;
                    break;
                }
            }
        } else {
            //最后一维行维要判断全局的数据是否存在memberKeyString
            exist = dataKeys.contains(memberKeyString);
        }
        return exist;
    }

    /**
     * Loads rows for a query. Data comes from the expansion cache under the computed key, else
     * from the parameter (then cached), else from a new query. After the cell limit check, row
     * keys are collected (at most 10000); rows go after the focus row for a same-dimension
     * expansion or are appended otherwise, and the expansion tree is updated. Worker threads fill
     * values in groups of 5000, awaited up to 10 minutes.
     */
    private void initRows(AnalyseQueryParameter queryParameter,LoadRowParameter loadRowParameter) {
        // 优先取缓存的展开数据，其次取参数中的数据，最后重新查询
        boolean needReCache = false;
        String expandKey = getExpandKey(queryParameter,loadRowParameter);
        Map<String, Object[]> curShowDataMap = getAnalyseExpandDataMap(expandKey);
        if (curShowDataMap == null) {
            curShowDataMap = loadRowParameter.getAnalyseDataMap();
            needReCache = true;
        }
        if(null == curShowDataMap){
            List<Dataset> datasets = java.util.Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(this.getDataSetId())));
            curShowDataMap = getAnalyseDataMap(queryParameter, datasets);
        }

        int needToShowSize = curShowDataMap.size();
        log.info("ExecuteAnalyseReportPlugin --- getAnalyseDataMap: "+ needToShowSize);

        // A load over the cell limit stops with a tip before the grid changes.
        if (checkReachMaxShowEntry(needToShowSize,loadRowParameter.getClearAll())) return;

        if (loadRowParameter.canClearAll()) {
            this.getModel().deleteEntryData("entryentity1");
        }
        List<String> insertEntryValues = new ArrayList<>(16);
        collectInsertRowKey(insertEntryValues,curShowDataMap.keySet(),queryParameter, null, 0);

        if (needReCache){
            cacheAnalyseExpandDataMap(curShowDataMap, expandKey);
        }
        cacheCurExpandKey(expandKey);

        // 计算一页展示成员的记录数
        int insertSize = insertEntryValues.size();
        // Paging state is kept only when this load filled a block and stopped at the cap.
        if (insertSize<10000 || !queryParameter.isSign()) {
            clearPageRowCache();
        }

        if(loadRowParameter.getClearAll() && queryParameter.isSign()) {
            this.getView().showTipNotification(ResManager.loadResFormat("加载的行数超过最大加载行数：%1，如需查看更多信息，请使用[显示更多]查看",
                    "ExecuteAnalyseReportPlugin_29", "epm-eb-formplugin", 10000));
        }
        if (insertSize==0) {
            if (!loadRowParameter.getClearAll()) {
                this.getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。",
                        "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin", new Object[0]));
            }
            return;
        }
        // Rows are created between beginInit and endInit, the model's init bracket.
        getModel().beginInit();

        String curMember;
        List<String> memberList = loadRowParameter.getMemberList();
        if (memberList != null) {
            // Member being expanded: from the load parameter, else the cached "expandMember" of a
            // load-more.
            curMember = memberList.get(loadRowParameter.getDimIndex());
        } else {
            curMember = this.getCache("expandMember", String.class, () -> {
                return "";
            });
        }
        int[] newEntryRows;
        if (loadRowParameter.getSameDim()) {
            // 同一维度展开，在焦点行之后插入记录
            int focusRow = cellClickRow == null ? 0 : cellClickRow;
            EntryProp entryProp = (EntryProp) this.getModel().getProperty("entryentity1");
            // When clearing, the focus row is deleted and the new rows take its place, the clicked
            // member's own row being first in its query list. Load more instead continues after
            // the last row of the previous block.
            if (loadRowParameter.getClearAll()){
                // 删除焦点行，新记录插入到它的位置
                this.getModel().deleteEntryRow("entryentity1", focusRow);
                focusRow--;
            }else {
                // 从上次插入的最后一行之后继续插入
                focusRow = this.getCache("insertMaxLimitRow", Integer.class, () -> {
                    return 0;
                });
                // 以展开焦点行的层级作为基础层级
                Integer expandFocusRow = this.getCache("expandFocusRow", Integer.class, () -> {
                    return 0;
                });
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity1", expandFocusRow);
                // The level of the first expanded row becomes the base level passed to the fill
                // threads.
                baseLevel = Convert.toInt(entryRowEntity.getString("spec_level_count"), 0);
            }
            DynamicObjectCollection insertDynamics = new DynamicObjectCollection();
            for (int i = 0; i < insertSize; i++) {
                // 插入记录行
                insertDynamics.add(new DynamicObject(entryProp.getDynamicCollectionItemPropertyType()));
            }
            // 在焦点行之后插入记录
            newEntryRows = getModel().batchInsertEntryRow(entryProp, focusRow + 1, insertDynamics);
            try {
                updateCachedExpandRows(focusRow + 1, newEntryRows, curMember, loadRowParameter);
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("加载数据失败，请联系管理员。","", "", new Object[0]));
            }
            // Continuation caches are written only when the cap was hit; "expandFocusRow" keeps
            // its first value across blocks.
            if (queryParameter.isSign()) {
                // 加载的行数超过最大加载行数，才记录这些缓存
                this.putCache("insertMaxLimitRow", newEntryRows[newEntryRows.length - 1]);
                if (this.getCache("expandFocusRow", Integer.class)==null){
                    this.putCache("expandFocusRow", focusRow + 1);
                }
                this.putCache("expandMember", curMember);
            } else {
                this.removeCache("insertMaxLimitRow");
            }
        } else {
            // 追加新记录行
            newEntryRows = this.getModel().batchCreateNewEntryRow("entryentity1", insertSize);
            // An appended expansion starts a new expansion tree rooted at row 0.
            if(loadRowParameter.getExpand()){
                removeExpandOptimizationCaches();
                updateCachedExpandRows(0,newEntryRows, curMember,loadRowParameter);
            }
        }

        this.getModel().endInit();

        // 批量填充数据
        int groupSize = insertSize / 5000;
        // Same grouping as elsewhere: 5000 rows per group, one fewer group when the count divides
        // evenly.
        int retainSize=insertSize % 5000;
        if (retainSize == 0){
            groupSize =groupSize-1;
        }
        FillRowValueParameter fillRowValueParameter = this.fillParams(queryParameter, newEntryRows, insertEntryValues, curShowDataMap, loadRowParameter);
        CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
        ExecAnalyseThreadService.getInstance().createFillRowValueProcessThread(this.getView(), fillRowValueParameter, countDownLatch, groupSize,baseLevel);

        boolean isNotTimeOut;
        try {
            isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            throw new KDBizException(e.getMessage());
        }

        getModel().updateCache();
        this.getView().updateView("entryentity1");
        setEntryGridColor(fillRowValueParameter);

        if (!isNotTimeOut) {
            log.info("ExecuteAnalyseReportPlugin --- executing FillRowValueProcessTask is timeout");
        }
    }

    /**
     * 获取当前查询范围内有调整的成员组合
     */
    public Map<String,Map<String,String>> getHasAdjustMemberMap(AnalyseQueryParameter queryParameter) {
        // Finds adjustment combinations inside the current query. A combination is kept when its
        // column member and every row member are in the query, keyed by the column member then the
        // row members, each followed by "!". The key builder is created once per set of
        // combinations. No adjustments, or a column dimension missing from the query, give an
        // empty map.
        Map<String,Map<String,String>> hasAdjustMemberMap = new HashMap<>(16);
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        long dataSetId = this.getDataSetId();
        Long bizModelId = getBizModelId();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        Map<Integer, Set<Map<String, String>>> adjustMemberMap = AdjustServiceHelper.getAdjustMemberMap(modelCacheHelper,bizModelId, dataSetId, queryParameter.getDimMembers());
        if (adjustMemberMap.isEmpty()) {
            return hasAdjustMemberMap;
        }
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        // 展示的列维信息
        String colDimKey = queryParameter.getColDimKey();
        if (StringUtils.isEmpty(colDimKey)){
            List<Dimension> colDimensions = this.getSchemeDimension().getColDimensions();
            // 未指定列维时取第一个列维
            if (colDimensions.size()>0){
                colDimKey = colDimensions.get(0).getNumber();
            }
        }
        List<String> colMembers = queryParam.get(colDimKey);
        if (colMembers == null){
            return hasAdjustMemberMap;
        }
        for (Set<Map<String, String>> mapSet : adjustMemberMap.values()) {
            StringBuilder memKey =new StringBuilder();
            memberLoop:
            for (Map<String, String> memberMap : mapSet) {
                String colMember = memberMap.get(colDimKey);
                if (!colMembers.contains(colMember)){
                    // 不包含列维，不继续
                    continue;
                }
                memKey.append(colMember).append("!");
                for (String rowDimKey : rowDimKeys) {
                    String rowMember = memberMap.get(rowDimKey);
                    List<String> members = queryParam.get(rowDimKey);
                    if (members.contains(rowMember)){
                        memKey.append(rowMember).append("!");
                    }else {
                        // 行维成员不在查询范围内，跳过该组合
                        continue memberLoop;
                    }
                }
                hasAdjustMemberMap.put(memKey.toString(),memberMap);
            }
        }
        return hasAdjustMemberMap;
    }

    /**
     * 将需要标红的单元格设置为红色字体
     */
    public void setEntryGridColor(FillRowValueParameter fillRowValueParameter) {
        // With fill results, their red cells are cached Base64 under "redRolCols" and applied;
        // without them, the cached cells are reapplied after a refresh. Any error is logged and
        // ignored, so colouring never stops a load.
        try {
            Map<Integer, List<String>> redRolCols = new HashMap<>(16);
            if (fillRowValueParameter != null) {
                // 缓存本次的标红单元格
                redRolCols.putAll(fillRowValueParameter.getRedRolCols());
                this.putBase64Cache("redRolCols", redRolCols);
            } else {
                // 取缓存的标红单元格
                redRolCols =this.getBase64Cache("redRolCols",()->{return new HashMap<>(16);});
            }
            if (!redRolCols.isEmpty()) {
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity1");
                List<CellStyle> cellStyles = new ArrayList<>(10);
                for (Map.Entry<Integer, List<String>> entry : redRolCols.entrySet()) {
                    CellStyle cellStyle;
                    Integer row = entry.getKey();
                    List<String> cols = entry.getValue();
                    for (String col : cols) {
                        cellStyle = new CellStyle();
                        String color = "red";
                        cellStyle.setForeColor(color);
                        cellStyle.setRow(row);
                        cellStyle.setFieldKey(col);
                        cellStyles.add(cellStyle);
                    }
                }
                entryGrid.setCellStyle(cellStyles);
            }
        } catch (Exception e) {
            log.error(CommonServiceHelper.getStackTraceStr(e));
        }
    }

    /**
     * Updates the expansion tree after rows were inserted, by the load-more or the expand/collapse
     * rules, then writes the whole map back to the page cache.
     */
    private void updateCachedExpandRows(int focusRow, int[] newEntryRows, String member, LoadRowParameter loadRowParameter) {
        if(loadRowParameter.getLoadMore()){
            updateCachedExpandRowsByLoadMore(newEntryRows);
        } else{
            updateCachedExpandRowsByExpand(focusRow,newEntryRows,member, loadRowParameter.getExpand());
        }
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_after", expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        this.putBase64Cache("expandRows",expandRows);
    }

    /**
     * 显示更多后更新缓存的展开行
     * @param newEntryRows：新插入的记录行
     */
    private void updateCachedExpandRowsByLoadMore(int[] newEntryRows) {
        // Adds the new rows to the expand row holding "expandFocusRow" and shifts later top-level
        // rows by the same count; with no matching expand row nothing changes.
        List<ExpandRow> expandRows = this.getCachedExpandRows();
        List<ExpandRow> relExpandRows = this.getCachedRelExpandRows();
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_before", expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_relExpandRow_before", relExpandRows::toString, "ExecuteAnalyseReportPlugin", "relExpandRows");

        Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
        int rowSize=newEntryRows.length;
        int focusRow = this.getCache("expandFocusRow",Integer.class,()->{return 0;});
        // 查找焦点行所在的展开行
        ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);
        if(filterRow==null){
            return;
        }
        filterRow.setSum(filterRow.getSum() + rowSize);
        updateMainExpandRows(filterRow,expandRows, true, rowSize);
    }

    /**
     * 展开或收起成员后更新缓存的展开行
     * @param focusRow：需要插入的焦点行
     * @param newEntryRows：新插入的记录行
     * @param member：当前展开成员
     * @param isExpand：是否展开
     */
    private void updateCachedExpandRowsByExpand(int focusRow, int[] newEntryRows, String member, Boolean isExpand) {
        // On expand, a focus row outside any expand row starts a top-level row; inside one, the
        // child at "position" gets a nested row unless already recorded. The count is the inserted
        // rows minus the member's own row. On collapse, the last and start rows are computed, the
        // row detached, later top-level rows shifted up, nested rows removed and the grid rows
        // between deleted.
        List<ExpandRow> expandRows = this.getCachedExpandRows();
        List<ExpandRow> relExpandRows = this.getCachedRelExpandRows();
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_before", expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_relExpandRow_before", relExpandRows::toString, "ExecuteAnalyseReportPlugin", "relExpandRows");

        Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
        int rowSize=newEntryRows.length-1;
        // 查找焦点行所在的展开行
        ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);
        if(isExpand){
            ExpandRow toAddFilterRow=null;
            boolean needUpdate = true;
            if(filterRow == null){
                toAddFilterRow = new ExpandRow(focusRow,member,rowSize);
                expandRows.add(toAddFilterRow);
            }else{
                // 新增子节点
                List<Integer> children = filterRow.getChildren();
                // 已经录入过该子节点，不做处理
                if(!children.contains(position)){
                    children.add(position);
                    toAddFilterRow = new ExpandRow(position,filterRow,member,rowSize);
                    if(!relExpandRows.contains(toAddFilterRow)){
                        relExpandRows.add(toAddFilterRow);
                    }
                }else{
                    needUpdate = false;
                }
            }
            // 当前展开成员 已经在缓存中并录入 不重复处理
            if(needUpdate){
                updateMainExpandRows(toAddFilterRow,expandRows, true);
            }
        }else{
            // 收起
            if(filterRow==null){
                throw new KDBizException("error_expand");
            }
            // 计算关联行和当前开始行
            int relRow = getRelRow(filterRow, filterRow.getSum() - 1);
            // Example: start row 4 and last row 7 delete rows 5 to 7, leaving the member's own
            // row.
            int preRow = getCurStartRow(filterRow);
            ExpandRow toRemoveRow=null;
            ExpandRow parent = filterRow.getParent();
            if(parent!=null){
                // Cast to Integer so the child index is removed by value, not by position.
                parent.getChildren().remove((Integer)filterRow.getRow());
                relExpandRows.remove(filterRow);
            }else{
                toRemoveRow=filterRow;
            }
            // 更新主line的位置
            updateMainExpandRows(filterRow,expandRows, false);
            if(toRemoveRow!=null){
                expandRows.remove(toRemoveRow);
            }
            // 递归移除其下的子展开行
            removeRelRow(filterRow,relExpandRowMap,relExpandRows);

            List<Integer> toDeleteRows = new ArrayList<>(16);
            // 删除起始行之后到结束行之间的记录行
            if(relRow!=preRow){
                // Rows after the start row up to the last row of the collapsed span are collected
                // for one batch delete.
                for(int i = preRow+1;i<=relRow;i++){
                    toDeleteRows.add(i);
                }
                int[] rows = new int[toDeleteRows.size()];
                for(int i = 0;i<toDeleteRows.size();i++){
                    rows[i] = toDeleteRows.get(i);
                }
                this.getModel().deleteEntryRows("entryentity1", rows);
            }
        }
    }

    /**
     * Removes the nested rows of every child index below filterRow's count, recursively, using the
     * same "hash!index" keys as convertToMap.
     */
    private void removeRelRow(ExpandRow filterRow, Map<String, ExpandRow> relExpandRowMap, List<ExpandRow> relExpandRows) {
        int sum = filterRow.getSum();
        for(int i =0;i<sum;i++){
            String sign = filterRow.hashCode() + "!" + i;

            ExpandRow expandRow = relExpandRowMap.get(sign);
            if(expandRow!=null){
                relExpandRows.remove(expandRow);
                removeRelRow(expandRow,relExpandRowMap,relExpandRows);
            }
        }
    }

    /**
     * 将副展开行转换为以"父行hashCode!行号"为键的map，方便快速查询对应展开成员
     */
    private Map<String,ExpandRow> convertToMap(List<ExpandRow> relExpandRows){
        // Rows sharing a key keep the later one.
        if(relExpandRows==null || relExpandRows.size()==0){
            return new HashMap<>(16);
        }
        return relExpandRows.stream().collect(Collectors.toMap(e-> e.getParent().hashCode()+"!"+ e.getRow(),e->e,(n1,n2)->n2));
    }

    /**
     * 查找焦点行所在的展开行
     * @param expandRows：主展开行集合
     * @param relExpandRowMap：副展开行集合
     * @param focusRow：焦点行
     * @return：焦点行所在的展开行
     */
    private ExpandRow getFilterRow(List<ExpandRow> expandRows, Map<String, ExpandRow> relExpandRowMap, int focusRow) {
        // Top-level rows starting after the focus row are skipped; the first row whose span holds
        // it wins, and position is set for the caller.
        if(expandRows==null||expandRows.size()==0){
            return null;
        }
        for(ExpandRow row : expandRows){
            if(focusRow<row.getRow()){
                continue;
            }
            ExpandRow filterRelRow = getFilterRelRow(row, relExpandRowMap, focusRow);
            if (filterRelRow != null) {
                return filterRelRow;
            }
        }
        return null;
    }

    /**
     * 在指定展开行及其子展开行中查找焦点行所在的展开行
     * @param filterRow：要查找的展开行
     * @param relExpandRowMap：副展开行集合
     * @param focusRow：焦点行
     * @return：焦点行所在的展开行
     */
    private ExpandRow getFilterRelRow(ExpandRow filterRow, Map<String, ExpandRow> relExpandRowMap, int focusRow) {
        // Walks the expand row's children from its start row, one grid row per collapsed child and
        // the full span of each expanded child, until the focus row is reached; position becomes
        // the child index there. Example: start row 3, three collapsed children and focus 5 give
        // position 1. When not found, the row after the span is memoized.
        int row = filterRow.getRow();
        ExpandRow parent = filterRow.getParent();
        int sum = filterRow.getSum();
        List<Integer> children=filterRow.getChildren();
        // 起始行已在焦点行之后，则不在该展开行内
        int curRow = getCurStartRow(filterRow);
        if(curRow>focusRow){
            return null;
        }
        if(curRow==focusRow){
            position=0;
            return filterRow;
        }
        for(int i = 0;i<sum;i++){
            if(curRow == focusRow){
                position = i;
                return filterRow;
            }
            if (!children.contains(i)) {
                curRow +=1;
                if(curRow==focusRow){
                    position = i;
                    return filterRow;
                }
                continue;
            }
            String sign = filterRow.hashCode() + "!" + i;
            ExpandRow expandRow = relExpandRowMap.get(sign);
            if(expandRow==null){
                curRow +=1;
                if(curRow==focusRow){
                    position=i;
                    return filterRow;
                }
                continue;
            }
            ExpandRow filterRelRow = getFilterRelRow(expandRow, relExpandRowMap, focusRow);
            if (filterRelRow != null) {
                return filterRelRow;
            }
            curRow=getRelRow(expandRow,expandRow.getSum()-1);
        }
        if(parent!=null){
            rowCountMap.put(parent.getMember()+"!"+row, curRow);
        }
        return null;
    }

    /**
     * 查找展开行中指定子成员在表格中的实际行号
     * @param expandRow：展开行信息
     * @param row：对应子成员
     */
    private int getRelRow(ExpandRow expandRow,int row) {
        // Grid row of the given child index, from the memo or by counting.
        Integer relRow = rowCountMap.get(expandRow.hashCode()+"!"+row);
        if(relRow==null){
            List<ExpandRow> cachedRelExpandRows = this.getCachedRelExpandRows();
            Map<String, ExpandRow> relExpandRows = convertToMap(cachedRelExpandRows);
            return countRelRow(relExpandRows,expandRow,row);
        }
        return relRow;
    }

    // 逐个子成员累计实际行号，子展开行按其最后一行计算并缓存
    private int countRelRow(Map<String, ExpandRow> relExpandRows, ExpandRow expandRow, int row) {
        // Example: start row 2, children 0 and 2 collapsed and child 1 expanded over rows 4 to 6
        // give row 7 for child index 2.
        int preRow = getCurStartRow(expandRow);
        for(int i =0;i<=row;i++){
            ExpandRow relExpandRow = relExpandRows.get(expandRow.hashCode() + "!" + i);
            if(relExpandRow==null){
                preRow+=1;
                continue;
            }
            preRow = getRelRow(relExpandRow,relExpandRow.getSum()-1);
            rowCountMap.put(expandRow.hashCode()+"!"+relExpandRow.getRow(),preRow);
        }
        return preRow;
    }

    /**
     * 计算展开行在表格中的起始行号
     * @param expandRow：展开行信息
     * @return：起始行号
     */
    private int getCurStartRow(ExpandRow expandRow) {
        // A top-level row starts at its own row, a first child right after its parent's start, and
        // any other child after the last row of the previous child.
        ExpandRow parent = expandRow.getParent();
        if(parent==null){
            return expandRow.getRow();
        }
        int preRowIndex = expandRow.getRow()-1;
        if(preRowIndex<0){
            return getCurStartRow(parent)+1;
        }
        Integer preRow = rowCountMap.get(parent.getMember()+"!"+preRowIndex);
        if(preRow==null){
            preRow=getRelRow(parent,preRowIndex);
        }
        return preRow+1;
    }

    /**
     * 按展开行的子成员数更新主展开行集合
     * @param filterRow：展开成员对应的展开行信息
     * @param expandRows：主展开行集合
     * @param expand：展开/收起
     */
    private void updateMainExpandRows(ExpandRow filterRow,List<ExpandRow> expandRows, boolean expand) {
        // Shifts by the row's own child count.
        if (filterRow == null){
            return;
        }
        updateMainExpandRows(filterRow, expandRows, expand, filterRow.getSum());
    }

    /** Maximum number of data cells that may be loaded at one time. */
    private final static int MAX_LOADCELL = 7000000;

    //展开或收起后，根行之后的行号整体移动
    private void updateMainExpandRows(ExpandRow filterRow, List<ExpandRow> expandRows, boolean expand, int moveSize) {
        // Only top-level rows after the root of filterRow move, down on expand and up on collapse.
        // Example: root at row 2 and a row at 10 move to 13 on an expand by 3.
        if (filterRow == null) {
            return;
        }
        ExpandRow rootRow = getRootRow(filterRow);
        int type = expand ? 1 : -1;
        for (ExpandRow expandRow : expandRows) {
            if (expandRow.getRow() <= rootRow.getRow()) {
                continue;
            }
            expandRow.setRow(expandRow.getRow() + type * moveSize);
        }
    }

    /**
     * Follows parents up to the top-level row.
     */
    private ExpandRow getRootRow(ExpandRow filterRow) {
        if (filterRow.getParent() == null) {
            return filterRow;
        }
        return getRootRow(filterRow.getParent());
    }

    /**
     * Refuses a load that would put at least MAX_LOADCELL cells in the grid, counting columns
     * times rows. A clearing load counts only the new rows; any other adds the existing ones.
     * Example: 50 columns and 140000 new rows reach 7000000 and are refused. A tip with the
     * numbers is shown and true returned.
     */
    private boolean checkReachMaxShowEntry(int needToShowSize, Boolean clearAll) {
        List<String> colKeyList = getDynamicKeyMapping().getColKeyList();
        int colSize = colKeyList.size();
        if (clearAll) {
            if (MAX_LOADCELL <= colSize * needToShowSize) {
                getView().showTipNotification(ResManager.loadResFormat("\u5f53\u6b21\u67e5\u8be2\u52a0\u8f7d\u7684\u5355\u5143\u683c\u6570\u91cf\u8d85\u8fc7\u6700\u5927\u9650\u5236\uff1a%1\uff0c\u8bf7\u8c03\u6574\u9009\u62e9\u7684\u6210\u5458\u8303\u56f4\u3002", "ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin", new Object[]{MAX_LOADCELL}));
                return true;
            }
            return false;
        }
        int rowCount = getModel().getEntryRowCount("entryentity1");
        int afterAdd = colSize * (rowCount + needToShowSize);
        if (MAX_LOADCELL <= afterAdd) {
            getView().showTipNotification(ResManager.loadResFormat("\u5f53\u6b21\u67e5\u8be2\u52a0\u8f7d\u7684\u5355\u5143\u683c\u6570\u91cf\u8d85\u8fc7\u6700\u5927\u9650\u5236\uff1a%1\uff0c \u52a0\u8f7d\u524d\uff08%2\uff09 \u52a0\u8f7d\u540e\uff08%3\uff09\uff0c\u8bf7\u8c03\u6574\u9009\u62e9\u7684\u6210\u5458\u8303\u56f4\u3002", "ExecuteAnalyseReportPlugin_31", "epm-eb-formplugin", new Object[]{MAX_LOADCELL, colSize * rowCount, afterAdd}));
            return true;
        }
        return false;
    }

    /**
     * Gathers what the fill threads need. The main dimension and member come from the expanded
     * member when there is one, and for load more from the cached expansion dimension and member.
     * Column types are classified here if the query lacks them. Errors while classifying or
     * finding adjustments are logged and the parameter is returned without those parts.
     */
    private FillRowValueParameter fillParams(AnalyseQueryParameter queryParameter, int[] newEntryRows, List<String> insertEntryValues, Map<String, Object[]> curShowDataMap, LoadRowParameter loadRowParameter) {
        FillRowValueParameter fillRowValueParameter = new FillRowValueParameter();
        fillRowValueParameter.setModelCacheHelper(queryParameter.getModelCacheHelper());
        fillRowValueParameter.setAnalyseDataMap(curShowDataMap);
        fillRowValueParameter.setNewEntryRows(newEntryRows);
        fillRowValueParameter.setInsertEntryKeys(insertEntryValues);
        fillRowValueParameter.setQueryParam(queryParameter.getQueryParam());
        fillRowValueParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
        fillRowValueParameter.setColKeys(getCurColKeyMap());
        fillRowValueParameter.setShowType(getShowType());
        fillRowValueParameter.setUnit(getUnit());
        fillRowValueParameter.setColSettingMap(getSchemeColSettingMap());
        fillRowValueParameter.setDatasetId(queryParameter.getDatasetId());
        fillRowValueParameter.setMetricDisplay(queryParameter.getMetricDisplay());
        fillRowValueParameter.setDimProperties(this.getSchemeDimension().getDimProperties());
        if (loadRowParameter.getMemberList() != null) {
            fillRowValueParameter.setMainDimKey(queryParameter.getRowDimKeys().get(loadRowParameter.getDimIndex()));
            fillRowValueParameter.setMainMember(loadRowParameter.getMemberList().get(loadRowParameter.getDimIndex()));
        }

        if (loadRowParameter.getLoadMore()) {
            fillRowValueParameter.setMainDimKey((String)this.getCache("preExpandDim", String.class));
            fillRowValueParameter.setMainMember((String)this.getCache("expandMember", String.class));
        }

        fillRowValueParameter.setExpand(loadRowParameter.getExpand());

        try {
            AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
            if (analyseColTypeGroup == null) {
                queryParameter.setColKeys(this.getCurColKeyMap());
                queryParameter.setColKeyList(fillRowValueParameter.getColKeyList());
                AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
                analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
            }

            fillRowValueParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
            fillRowValueParameter.setRowDimKeys(queryParameter.getRowDimKeys());
            fillRowValueParameter.setHasAdjustMemberMap(this.getHasAdjustMemberMap(queryParameter));
        } catch (Exception e) {
            log.error(CommonServiceHelper.getStackTraceStr(e));
        }

        return fillRowValueParameter;
    }

    /**
     * Gathers what the unit threads need: cached data, query, column keys, row control keys,
     * target unit, column settings, metric display and column key list.
     */
    private UpdateRowUnitParameter fillParams(AnalyseQueryParameter queryParameter, Map<String, Object[]> curShowDataMap, int unit) {
        UpdateRowUnitParameter updateRowUnitParameter = new UpdateRowUnitParameter();
        updateRowUnitParameter.setModelCacheHelper(queryParameter.getModelCacheHelper());
        updateRowUnitParameter.setAnalyseDataMap(curShowDataMap);
        updateRowUnitParameter.setQueryParam(queryParameter.getQueryParam());
        updateRowUnitParameter.setColKeys(this.getCurColKeyMap());
        updateRowUnitParameter.setRowControlKeys(AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(this.getRowDimKeys(), updateRowUnitParameter.getColKeys()));
        updateRowUnitParameter.setUnit(unit);
        updateRowUnitParameter.setColSettingMap(this.getSchemeColSettingMap());
        this.getMetricDisplay(queryParameter);
        updateRowUnitParameter.setMetricDisplay(queryParameter.getMetricDisplay());
        updateRowUnitParameter.setColKeyList(this.getDynamicKeyMapping().getColKeyList());
        return updateRowUnitParameter;
    }

    /**
     * Cache key for one page of an expansion. Example: members [E1, A1], dimIndex 1, page 2 give
     * "E1!A1!1!2"; the default path on page 1 gives "all_!1".
     */
    private String getExpandKey(AnalyseQueryParameter queryParameter, LoadRowParameter loadRowParameter) {
        StringBuilder expandKey = new StringBuilder();
        if (loadRowParameter.getMemberList() != null) {
            loadRowParameter.getMemberList().forEach( e -> expandKey.append(e).append("!"));
            expandKey.append(loadRowParameter.getDimIndex()).append("!");
        } else {
            expandKey.append("all_!");
        }

        expandKey.append(queryParameter.getPageIndex());
        return expandKey.toString();
    }

    /**
     * Direct children of the member, excluding it, in model order; dimensions with views use the
     * business model's view.
     */
    private List<String> getDirectSortMember(IModelCacheHelper modelCacheHelper, String dimKey, String memberNumber) {
        List<String> directSortMembers = new ArrayList(16);
        List<kd.epm.eb.common.cache.impl.Member> members;
        if (SysDimensionEnum.dimHasView(dimKey)) {
            Long bizModelId = this.getBizModelId();
            Long viewId = executeAnalyseUtil.getViewIdByDim(dimKey, bizModelId);
            members = modelCacheHelper.getMemberSort(dimKey, viewId, memberNumber, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        } else {
            members = modelCacheHelper.getMemberSort(dimKey, memberNumber, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        }

        members.forEach(e -> directSortMembers.add(e.getNumber()));
        return directSortMembers;
    }

    /**
     * Row dimension numbers in scheme order, the order used by row keys and member lists.
     */
    private List<String> getRowDimKeys() {
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        return rowDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
    }

    /**
     * Turns panel selections into member numbers per panel dimension; dimensions without a valid
     * member go to errDimInput and are left out. For the period dimension each member's maximum
     * month is recorded on the query when one is given; selectShareUsers passes null only to
     * validate.
     */
    private Map<String,List<String>> getQueryDimRange(List<String> errDimInput, AnalyseQueryParameter queryParameter) {
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Collection<String> dimKeys = getDynamicKeyMapping().getPanelKeyMapping().values();
        Map<String, List<kd.epm.eb.common.cache.impl.Member>> queryRange = getQueryRange(false);
        Map<String, List<String>> dimMemberNumbersMap = new HashMap(16);
        for (String dimKey : dimKeys) {
            Map<String, String> maxMonthMap = new HashMap(16);
            List<String> dimMemberNums = new ArrayList(16);
            List<kd.epm.eb.common.cache.impl.Member> members = queryRange.get(dimKey);
            boolean isBPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey);
            if(CollectionUtils.isNotEmpty(members)){
                for (kd.epm.eb.common.cache.impl.Member member : members) {
                    dimMemberNums.add(member.getNumber());
                    if(isBPeriod){
                        maxMonthMap.put(member.getNumber(), getMinOrMaxPeriodNumber(member, modelCacheHelper, false));
                    }
                }
            }
            if(isBPeriod && !maxMonthMap.isEmpty() && queryParameter != null){
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            if(dimMemberNums.isEmpty()){
                errDimInput.add(dimKey);
                continue;
            }
            dimMemberNumbersMap.put(dimKey, dimMemberNums);
        }
        return dimMemberNumbersMap;
    }

    /**
     * Builds drill ranges from the panel's non-row dimensions as ids, then replaces the row
     * dimensions with the selected rows' members.
     */
    private Map<String,List<Long>> getQueryDimRangeUseOfQueryExecuteRecord(int[] selectRows) {
        Map<String,List<Long>> dimMemberIdsMap = new HashMap(16);
        Map<String, List<kd.epm.eb.common.cache.impl.Member>> queryRange = getQueryRange(true);
        for (Map.Entry<String, List<kd.epm.eb.common.cache.impl.Member>> entry : queryRange.entrySet()) {
            String dimNumber = entry.getKey();
            List<kd.epm.eb.common.cache.impl.Member> value = entry.getValue();
            List<Long> memberIds = dimMemberIdsMap.computeIfAbsent(dimNumber, e -> new ArrayList<>(value.size()));
            for (kd.epm.eb.common.cache.impl.Member member : value) {
                memberIds.add(member.getId());
            }
        }
        rebuildRowDimensionRange(dimMemberIdsMap, selectRows);
        return dimMemberIdsMap;
    }

    /**
     * 获得报表视图的维度下已设置过滤的成员
     * @param isExecuteQueryRecord 为true时跳过行维度
     * @return String: 维度key; List:过滤后的成员
     */
    private Map<String, List<kd.epm.eb.common.cache.impl.Member>> getQueryRange(boolean isExecuteQueryRecord) {
        // Dimensions without conditions are skipped, and so are preset dimensions whose conditions
        // include the root, which search then reports as invalid. Every other dimension is
        // resolved with getFinalFilterMembers.
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        Collection<String> dimKeys = getDynamicKeyMapping().getPanelKeyMapping().values();
        Map<String, List<MemberCondition>> schemeFilterMap = getSchemeFilterMap();
        Set<String> rowDims = getSchemeDimension().getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toSet());
        Map<String, List<kd.epm.eb.common.cache.impl.Member>> queryInfo = new HashMap<>(16);
        for (String dimKey : dimKeys) {
            if(isExecuteQueryRecord && rowDims.contains(dimKey)){
                continue;
            }
            List<MemberCondition> memberConditions = schemeFilterMap.get(dimKey);
            if (CollectionUtils.isEmpty(memberConditions)) {
                continue;
            }
            kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
            if(dimension.isPreset() && containsRootMember(memberConditions, dimKey , modelCacheHelper)){
                continue;
            }
            List<kd.epm.eb.common.cache.impl.Member> dimMembers = getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache, dimension, bizModelId);
            if(!dimMembers.isEmpty()){
                queryInfo.put(dimKey, dimMembers);
            }
        }
        return queryInfo;
    }

    /**
     * 获取维度过滤成员的交集
     * @param memberConditions 维度可选成员和可选条件
     * @param modelCacheHelper 缓存
     * @param memberPropCache 属性成员缓存
     * @param dimension 维
     * @param bizModelId 业务模型
     * @return 交集
     */
    private List<kd.epm.eb.common.cache.impl.Member> getFinalFilterMembers(List<MemberCondition> memberConditions, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, kd.epm.eb.common.cache.impl.Dimension dimension, Long bizModelId) {
        // Property conditions give the members holding that property value, member conditions the
        // members themselves. When both exist their intersection is used, or both lists together
        // when they do not overlap. Example: property members {1,2,3} and members {2,5} give {2};
        // property {1,2} and members {5} give 1, 2 and 5. Unreadable members are removed last.
        List<kd.epm.eb.common.cache.impl.Member> dimMembers = new ArrayList<>(16);
        List<kd.epm.eb.common.cache.impl.Member> propertyMembers = new ArrayList<>(16);
        for (MemberCondition e : memberConditions) {
            Long memberId = IDUtils.toLong(e.getId());
            if(e.isProp()){
                List<kd.epm.eb.common.cache.impl.Member> propertyMemberList = memberPropCache.getMembersByPropValues(dimension.getId(), memberId);
                if(CollectionUtils.isNotEmpty(propertyMemberList)){
                    propertyMembers.addAll(propertyMemberList);
                }
                continue;
            }
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimension.getNumber(), memberId);
            if(member != null){
                dimMembers.add(member);
            }
        }
        List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = new ArrayList<>(16);
        //单一成员集合和属性成员集合取交集
        if(!propertyMembers.isEmpty() && !dimMembers.isEmpty()){
            Set<Long> propertyMemberIds = propertyMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
            List<kd.epm.eb.common.cache.impl.Member> intersect = dimMembers.stream().filter(e -> propertyMemberIds.contains(e.getId())).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(intersect)){
                finalFilterMembers.addAll(intersect);
            } else {
                finalFilterMembers.addAll(propertyMembers);
                finalFilterMembers.addAll(dimMembers);
            }
        } else if (!propertyMembers.isEmpty()){
            finalFilterMembers.addAll(propertyMembers);
        } else if (!dimMembers.isEmpty()){
            finalFilterMembers.addAll(dimMembers);
        }
        //过滤权限
        Set<Long> permMemberIds = DimMembPermHelper.getReadPermMembIds(dimension.getNumber(), modelCacheHelper.getModelobj().getId(), bizModelId, true);
        if(!finalFilterMembers.isEmpty() && permMemberIds != null) {
            finalFilterMembers.removeIf(e -> !permMemberIds.contains(e.getId()));
        }
        return finalFilterMembers;
    }

    /**
     * 判断是否包含根节点
     * @param memberConditions 维度可选成员和可选条件
     * @param number 维度编码
     * @param modelCacheHelper 缓存
     * @return 是否包含根节点
     */
    private boolean containsRootMember(List<MemberCondition> memberConditions, String number, IModelCacheHelper modelCacheHelper) {
        // The root is the member whose number equals the dimension number.
        for (MemberCondition dimMember : memberConditions) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(number, IDUtils.toLong(dimMember.getId()));
            if(member != null && number.equals(member.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the total is on, reads the range start and end, checks them and collects the start, the
     * end and the detail periods strictly between them as the total's periods. The end is also
     * recorded as "amountRange" in the maximum month map, and the range numbers and periods are
     * cached. Without a total the set stays empty. Example: start X.01 and end X.03 give X.01,
     * X.02, X.03.
     */
    private void getAmountPeriods(AnalyseQueryParameter queryParameter) {
        Set<String> amountPeriod = new HashSet<>(16);
        if (needShowTotal()) {
            Object period_pre = getModel().getValue("range_pre");
            Object period_after = getModel().getValue("range_after");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            String minNumber =getMinOrMaxPeriodNumber(period_pre, modelCacheHelper, true);
            String maxNumber = getMinOrMaxPeriodNumber(period_after, modelCacheHelper, false);
            if (minNumber == null || maxNumber == null) {
                throw new KDBizException(ResManager.loadKDString("\u7d2f\u8ba1\u6570\u8303\u56f4\u8bbe\u7f6e\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9", "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin", new Object[0]));
            }
            // A start after the end by number is rejected with the same message as a missing end.
            if (minNumber.compareTo(maxNumber) > 0) {
                throw new KDBizException(ResManager.loadKDString("\u7d2f\u8ba1\u6570\u8303\u56f4\u8bbe\u7f6e\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9", "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin", new Object[0]));
            }
            //构建查询期间参数的时候，将累计数的期间放入一起
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            maxMonthMap.put("amountRange", maxNumber);
            amountPeriod.add(minNumber);
            amountPeriod.add(maxNumber);
            amountPeriod.addAll(getBetweenPeriods(modelCacheHelper, minNumber, maxNumber));
            cacheTotal(period_pre, period_after);
            putCache("amountPeriods",amountPeriod);
        }
        queryParameter.setAmountPeriods(amountPeriod);
    }

    /**
     * Reads "metricdisplay" from the scheme's config JSON, itself a JSON map, and sets it on the
     * query when present.
     */
    private void getMetricDisplay(AnalyseQueryParameter queryParameter) {
        if(queryParameter!= null){
            String configjsonStr = null;
            DynamicObject dynamicObject = this.getCurScheme(null);
            if (dynamicObject != null && StringUtils.isNotEmpty(configjsonStr = dynamicObject.getString("configjson"))) {
                Map<String, String> configJson = SerializationUtils.fromJsonString(configjsonStr, Map.class);
                String metricDisplayStr = configJson.get("metricdisplay");
                if(metricDisplayStr != null){
                    queryParameter.setMetricDisplay(SerializationUtils.fromJsonString(metricDisplayStr, Map.class));
                }
            }
        }
    }

    /**
     * Caches the numbers of the range start and end under "periodRange" for the export job; both
     * values must be base data objects.
     */
    private void cacheTotal(Object period_pre, Object period_after) {
        Map<String, String> periodRange = new HashMap(16);
        periodRange.put("range_pre", ((DynamicObject)period_pre).getString("number"));
        periodRange.put("range_after", ((DynamicObject)period_after).getString("number"));
        this.putCache("periodRange", periodRange);
    }

    /**
     * Delegates to the query service; isMin picks the smallest or largest detail period.
     */
    private String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        return instance.getMinOrMaxPeriodNumber(period, modelCacheHelper, isMin);    }

    /**
     * 获取区间
     */
    private Set<String> getBetweenPeriods(IModelCacheHelper modelCacheHelper, String minNumber, String maxNumber) {
        // Collects detail periods under the column period members whose numbers lie strictly
        // between min and max by string order; the caller adds the ends. A scheme without a period
        // column dimension raises an error.
        SchemeDimension schemeDimension = getSchemeDimension();
        Dimension dimension = getPeriodDimension(schemeDimension.getColDimensions());
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取期间维度失败", "ExecuteAnalyseReportPlugin_14", "epm-eb-formplugin"));
        }
        Set<String> periods = new HashSet<>(16);
        List<Member> members = dimension.getMembers();
        members.forEach(e -> {
            List<kd.epm.eb.common.cache.impl.Member> detailMembers = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                    e.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
            detailMembers.stream().filter(k -> k.getNumber().compareTo(minNumber) > 0
                    &&  k.getNumber().compareTo(maxNumber) < 0).forEach(k ->{
                periods.add(k.getNumber());
            });
        });
        return periods;
    }

    /*
     * 设置动态列
     */
    private void updateGridColumns() {
        // Rebuilds grid columns from the current settings and switches, pushes them to the view
        // and caches the new key mapping.
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        EntryAp entryAp = getEntryAp(getModelId(), dynamicKeyMapping, getSchemeDimension(), schemeColSettings);
        executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity1");
        cacheDimKeyToMap(dynamicKeyMapping);
    }

    /**
     * Sets up the single-select F7 for a base data panel field or a range field. Range fields map
     * to the period dimension: the start is limited to the year of the chosen end, the end to the
     * year of the selected periods. Other fields are limited to the scheme's members in the
     * dimension's view, and special member lists add a number filter. The root is selectable only
     * in non-preset dimensions.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (check(null)) {
            event.setCancel(true);
            return;
        }
        String controlKey = event.getProperty().getName();
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();

        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String dimKey = queryParam.get(controlKey);
        String afterRange = null;
        boolean isPreRange = false;
        boolean isAfterRange = false;
        // 期间区间特殊处理
        if (dimKey == null && (controlKey.equals("range_pre")
                || controlKey.equals("range_after"))) {
            dimKey = SysDimensionEnum.BudgetPeriod.getNumber();
            if ("range_pre".equals(controlKey)) {
                isPreRange = true;
                Object range_after = getModel().getValue("range_after");
                if (range_after instanceof DynamicObject) {
                    afterRange = ((DynamicObject) range_after).getString("number");
                }
            } else {
                isAfterRange = true;
            }
        }
        if (dimKey == null) {
            return;
        }
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Object source = event.getSource();
        if (source instanceof BasedataEdit) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimKey), ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModelId);
            f7Param.setDatasetId(getDataSetId());
            // 纬度不是预置纬度的时候可选中根节点
            f7Param.setCanSelectRoot(!dimension.isPreset());
            if (isPreRange || isAfterRange) {
                f7Param.addCustomCommFilter(getPreRangeQFilter(afterRange, isPreRange));
            } else {
                f7Param.setSelectRangeIds(getViewDimMembers(dimKey, bizModelId));
            }
            // 特殊维度
            List<QFilter> cusFilters = new ArrayList<>();
            this.addSpecialQFilter(cusFilters, dimKey);
            if (!cusFilters.isEmpty()) {
                f7Param.addCustomCommFilter(cusFilters);
            }
            NewF7Utils.openF7(event, f7Param);
        }
    }

    /**
     * For the start field the chosen end's year is used; for the end field the selected periods'
     * year, failing when they span several years.
     */
    private QFilter getPreRangeQFilter(String afterRange, boolean isPreRange) {
        Long modelId = getModelId();
        QFilter rangeQFilter;
        if (isPreRange) {
            rangeQFilter = getPreRangeQFilter(afterRange, modelId);
        } else {
            String singleYearMaxMember = getSingleYearMaxMember(null);
            if (singleYearMaxMember == null) {
                throw new KDBizException("error");
            }
            rangeQFilter = getPreRangeQFilter(singleYearMaxMember, modelId);
        }
        return rangeQFilter;
    }

    /**
     * 特殊维度特殊处理
     */
    private void addSpecialQFilter(List<QFilter> qs, String dimKey) {
        // Adds a number filter when the page cache holds a special member list for the dimension;
        // otherwise the filters stay as they are.
        Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
        if (specialMemberMap == null) {
            return;
        }
        List<String> memberList = specialMemberMap.get(dimKey);
        if (memberList == null) {
            return;
        }
        qs.add(new QFilter("number", "in", memberList));
    }

    /**
     * Special member lists per dimension, parsed from JSON in "specialMemberMap"; null when absent
     * or empty, which callers treat as no limit.
     */
    private Map<String, List<String>> getSpecialMemberMap() {
        String specialMemberMapJson = this.getPageCache().get("specialMemberMap");
        if (StringUtils.isEmpty(specialMemberMapJson)) {
            return null;
        }
        Map<String, List<String>> specialMemberMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(specialMemberMapJson, HashMap.class);
        if (specialMemberMap.size() == 0) {
            return null;
        }
        return specialMemberMap;
    }

    /**
     * Data set id from the "dataset" show parameter.
     */
    private long getDataSetId() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object dataset = formShowParameter.getCustomParam("dataset");
        return ConvertUtils.toLong(dataset);
    }

    /**
     * 获取从所在年份01期到最大明细期间的过滤条件
     */
    private QFilter getPreRangeQFilter(String afterRange, long modelId) {
        // Filters numbers from the year's first period to the largest detail period under
        // afterRange, both ends included. Example: largest "X.12" gives "X.01" through "X.12".
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(periodNumber,
                afterRange, RangeEnum.ALL_DETAIL.getIndex());
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        if (maxMember == null) {
            throw new KDBizException(ResManager.loadKDString("获取最上层成员失败", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
        }
        String maxMemberNumber = maxMember.getNumber();
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        QFilter qFilter = new QFilter("number", ">=", minMemberNumber);
        qFilter.and("number", "<=", maxMemberNumber);
        return qFilter;
    }

    /**
     * 根据方案维度和视图解析维度可选成员
     */
    private Set<Long> getViewDimMembers(String dimKey, Long bizModelId) {
        // Resolves the scheme's members for the dimension through their ranges in the view,
        // keeping first-seen order; a dimension outside the scheme gives an empty set. Empty
        // dimensions get their root member first.
        Set<Long> idSet = Sets.newLinkedHashSet();
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        SchemeDimension schemeDimension = this.getSchemeDimension();
        this.replaceEmptyDimensionMembers(schemeDimension);
        Dimension dimension = getContainDimension(schemeDimension, dimKey);
        if (dimension == null) {
            return idSet;
        }
        Long viewId = executeAnalyseUtil.getViewIdByDim(dimKey, bizModelId);
        List<Member> members = dimension.getMembers();
        for (Member member : members) {
            List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMember(dimKey, viewId, member.getNumber(), member.getRange());
            memberList.forEach(e -> idSet.add(e.getId()));
        }
        return idSet;
    }

    /**
     * 获取纬度对应的维度对象
     */
    private Dimension getContainDimension(SchemeDimension schemeDimension, String dimKey) {
        // Searches row, then column, then page dimensions; null when absent.
        Dimension dimension = getDimension(schemeDimension.getRowDimensions(), dimKey);
        if (dimension == null) {
            dimension = getDimension(schemeDimension.getColDimensions(), dimKey);
            if (dimension == null) {
                dimension = getDimension(schemeDimension.getPageDimensions(), dimKey);
            }
        }
        return dimension;
    }

    /**
     * 从指定集合中获取维度对象
     */
    private Dimension getDimension(List<Dimension> dimensions, String dimKey) {
        return executeAnalyseUtil.getDimension(dimensions, dimKey);
    }

    /**
     * Returns the cached scheme, loading it from the Base64 "scheme" show parameter or by
     * "schemeId" from eb_execschemeentity. A scheme loaded by id is written back to the show
     * parameter so later loads skip the database. A null argument means this view's parameter.
     */
    public DynamicObject getCurScheme(FormShowParameter formShowParameter){
         if (formShowParameter == null){
             formShowParameter = getView().getFormShowParameter();
         }
        if (this.scheme == null){
            String schemeJson = (String) formShowParameter.getCustomParam("scheme");
            if (StringUtils.isNotEmpty(schemeJson)) {
                this.scheme = SerializationUtils.deSerializeFromBase64(schemeJson);
            } else {
                Object schemeId = formShowParameter.getCustomParam("schemeId");
                this.scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_execschemeentity");
                formShowParameter.setCustomParam("scheme",SerializationUtils.serializeToBase64(this.scheme));
            }
        }
        return this.scheme;
    }

    /**
     * Scheme id from the "schemeId" show parameter.
     */
    private Long getSchemeId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object schemeId = formShowParameter.getCustomParam("schemeId");
        return ConvertUtils.toLong(schemeId);
    }

    /**
     * 获取方案成员信息
     *
     * @param memberJson 方案成员json信息
     * @return 方案成员对象
     */
    private SchemeDimension getSchemeDimension(String memberJson) {
        // memberjson holds Base64 serialised data; a null result stops with an error.
        SchemeDimension schemeDimension = SerializationUtils.deSerializeFromBase64(memberJson);
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度成员信息失败", "ExecuteAnalyseReportPlugin_15", "epm-eb-formplugin"));
        }
        return schemeDimension;
    }

    /**
     * Builds the dimensions from the scheme and appends the data set's extra page dimensions, once
     * per instance; used where the page cache may not hold them yet, such as metadata and control
     * creation.
     */
    public SchemeDimension getSchemeDimensionFromParam(FormShowParameter formShowParameter) {
        if (this.schemeDimension == null) {
            DynamicObject curScheme =  getCurScheme(formShowParameter);
            this.schemeDimension = this.getSchemeDimension(curScheme.getString("memberjson"));
            this.addNewCustomDim(this.schemeDimension, curScheme, formShowParameter);
        }
        return schemeDimension;
    }

    /**
     * Page cache first, then the scheme; a freshly built result is cached so later requests reuse
     * it.
     */
    public SchemeDimension getSchemeDimension() {
        if (this.schemeDimension == null) {
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                this.schemeDimension = SerializationUtils.deSerializeFromBase64(schemeDimensionJson);
            } else {
                this.schemeDimension = getSchemeDimensionFromParam(null);
                cacheSchemeDimension(schemeDimension);
            }
        }
        return this.schemeDimension;
    }

    /**
     * Keeps the dimensions on this instance and caches them Base64 under "schemeDimension".
     */
    public void cacheSchemeDimension(SchemeDimension schemeDimension) {
        this.schemeDimension = schemeDimension;
        putBase64Cache("schemeDimension", schemeDimension );
    }

    /**
     * Loads column settings once: from the page cache, else by scheme id (0 with no scheme). The
     * result is cached only when a view exists, since metadata loading can run without one.
     */
    private List<SchemeColSetting> getSchemeColSettings(FormShowParameter formShowParameter) {
        if (schemeColSettings.size() == 0) {
            List<SchemeColSetting> schemeColSettingCache = getBase64Cache("schemeColSettings",
                    ()-> new ArrayList<>(0));
            if (CollectionUtils.isNotEmpty(schemeColSettingCache)) {
                this.schemeColSettings.addAll(schemeColSettingCache);
            } else {
                DynamicObject curScheme = getCurScheme(formShowParameter);
                long schemeId = 0L;
                if (curScheme != null){
                    schemeId = curScheme.getLong("id");
                }
                this.schemeColSettings.addAll(executeAnalyseUtil.getSchemeColSettingsById(schemeId));
                if (this.getView() != null) {
                    this.putBase64Cache("schemeColSettings", this.schemeColSettings);
                }
            }
        }
        return this.schemeColSettings;
    }

    /**
     * Model id from the "model" show parameter; null means this view's parameter.
     */
    public Long getModelId(FormShowParameter formShowParameter) {
        if (formShowParameter == null){
            formShowParameter = this.getView().getFormShowParameter();
        }
        return ConvertUtils.toLong(formShowParameter.getCustomParam("model"));
    }

    @Override
    public Long getModelId() {
        return getModelId(null);
    }

    /**
     * 初始化动态生成的控件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies controls generated at runtime: the grid, panel fields, the panel, grid cells,
        // breadcrumb labels with a click listener, and the fixed row fields.
        super.onGetControl(e);
        String controlKey = e.getKey();
        if (controlKey.equals("entryentity1")) {
            initEntityControl(e);
        } else if (controlKey.startsWith("panel_")) {
            initPanelItemControl(e);
        } else if (controlKey.equals("querypanel")) {
            initPanelControl(e);
        } else if (controlKey.startsWith("entryentity_")) {
            initEntityItemControl(e);
        } else if (controlKey.endsWith("_path")) {
            Label label = new Label();
            label.setKey(controlKey);
            label.setView(getView());
            label.setModel(getModel());
            label.addClickListener(this);
            e.setControl(label);
        } else if (ExecAnalyseConstant.FIX_ROWS.contains(controlKey)) {
            EntryGrid grid = this.getControl("entryentity1");
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
        }
    }

    // 初始化表格中单元格临时列控件类型
    private void initEntityItemControl(OnGetControlArgs e) {
        // Text companions, row-dimension columns and rate columns (BUD_ACT_RATE or a rate formula
        // setting) become text fields; every other data column is a number field. Unmapped column
        // keys raise an error.
        String controlKey = e.getKey();
        EntryGrid grid = this.getControl("entryentity1");
        if (controlKey.endsWith("_text")) {
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            return;
        }
        DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
        Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
        String dimNumber = colKeys.get(controlKey);
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("单据体列初始化失败", "ExecuteAnalyseReportPlugin_16", "epm-eb-formplugin"));
        }
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(null);
        if (containDimension(schemeDimension.getRowDimensions(), dimNumber)) {
            ApplyTemplateUtils.initControl(e, controlKey,"entryentity1", grid, FieldTypeEnum.TextField);
        } else {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(dimNumber);
            // 执行率类型为文本类型
            if (AnalysePreColType.BUD_ACT_RATE == preColType
                    || (preColType == null && executeAnalyseUtil.isRateFormula(dimNumber, getSchemeColSettingMap()))) {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            } else {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.NumberField);
            }
        }
    }

    /**
     * Fills the panel container with generated fields only while it is empty, so repeated lookups
     * add no duplicates.
     */
    private void initPanelControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();
        if (entryControl != null) {
            Container entryGrid = (Container) entryControl;
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            // 此时entryGrid上无添加的控件
            if (entryGrid.getItems().isEmpty()) {
                // 根据查询条件生成控件并添加到查询面板中
                FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, getSchemeDimension());
                List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
                executeAnalyseUtil.addThisViewToContainer(entryGrid, fieldEdits, getView());
            }
        }
    }

    /**
     * Creates a panel field by dimension role: row and column dimensions take a text field holding
     * a range string, page dimensions a base data field. The mapping comes from the requesting
     * view's show parameter; unmapped or unknown keys raise errors.
     */
    private void initPanelItemControl(OnGetControlArgs e) {
        String controlKey = e.getKey();
        Container container = this.getControl("querypanel");
        IFormView view = ((IFormView) e.getSource());
        FormShowParameter formShowParameter = view.getFormShowParameter();
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping(formShowParameter);
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String dimNumber = queryParam.get(controlKey);
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("查询面板初始化失败", "ExecuteAnalyseReportPlugin_17", "epm-eb-formplugin"));
        }
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(formShowParameter);
        // 从schemeDimension中查找控件类型
        if (containDimension(schemeDimension.getRowDimensions(), dimNumber)
                || containDimension(schemeDimension.getColDimensions(), dimNumber)) {
            initContainerPanel(e, controlKey, container, FieldTypeEnum.TextField);
        } else if (containDimension(schemeDimension.getPageDimensions(), dimNumber)) {
            initContainerPanel(e, controlKey, container, FieldTypeEnum.BaseDataField);
        } else {
            throw new KDBizException(ResManager.loadKDString("未知的控件类型", "ExecuteAnalyseReportPlugin_18", "epm-eb-formplugin"));
        }
    }

    /**
     * True when any dimension in the list has the given number.
     */
    private boolean containDimension(List<Dimension> dimensions, String dimNumber) {
        boolean isContain = false;
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (dimNumber.equals(number)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * Creates the field bound to the container's model and view, adds it to the container and
     * hands it back through the event; base data fields display the member name.
     */
    private void initContainerPanel(OnGetControlArgs e, String controlKey, Container container, FieldTypeEnum fieldType) {
        if (FieldTypeEnum.TextField == fieldType) {
            TextEdit bsEdit = new TextEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        } else if (FieldTypeEnum.BaseDataField == fieldType) {
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            bsEdit.setDisplayProp("name");
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        }
    }

    /**
     * Sets the grid page size to 10000 and adds the generated columns while the grid has none.
     */
    private void initEntityControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();

        if (entryControl != null) {
            EntryGrid entryGrid = (EntryGrid) entryControl;
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();

            entryGrid.setPageRow(10000);
            // 表格尚无控件时，将构建出的运行时控件加入表格
            if (entryGrid.getItems().isEmpty()) {
                EntryAp entryAp = getEntryAp(getModelId(), dynamicKeyMapping, getSchemeDimension(), getSchemeColSettings(null));
                List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                executeAnalyseUtil.addThisViewToEntryGrid(entryGrid, fieldEdits, getView());
            }
        }
    }

    /**
     * 更改实体类型
     * 动态添加属性 (querypanel[spec_item] --> create spec_item)
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Works on a clone of the form's entity type so the original type is left as it was; a
        // failed clone is wrapped in a platform exception.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Panel properties are registered first, then grid properties.
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        // 为容器querypanel动态添加数据包
        registerContainerDynamicProps(newMainType);
        // 为表格动态添加数据包
        registerEntryDynamicProps(newMainType);
    }

    /**
     * Uses a fresh mapping to learn panel control keys, adds a text property per row and column
     * dimension and a base data property per page dimension, and pushes the panel metadata to the
     * view.
     */
    private void registerContainerDynamicProps(MainEntityType newMainType) {
        SchemeDimension schemeDimension = getSchemeDimension();
        DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
        FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, getSchemeDimension());
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        // 列/行/页维度动态添加到数据包
        registerDimDynamicProps(schemeDimension.getColDimensions(), newMainType, queryParam, FieldTypeEnum.TextField);
        registerDimDynamicProps(schemeDimension.getRowDimensions(), newMainType, queryParam, FieldTypeEnum.TextField);
        registerDimDynamicProps(schemeDimension.getPageDimensions(), newMainType, queryParam, FieldTypeEnum.BaseDataField);
        // 给querypanel添加动态控件，将行列页维度的成员选择控件添加到querypanel容器中
        this.getView().updateControlMetadata("querypanel", flexPanelAp.createControl());
    }

    /**
     * 注册维度动态属性
     */
    private void registerDimDynamicProps(List<Dimension> dimensions, MainEntityType newMainType,
                                         Map<String, String> queryParam, FieldTypeEnum type) {
        // Dimensions without a control key are skipped; base data fields also get their reference
        // id property as a long property.
        for (Dimension dimension : dimensions) {
            String controlKey = executeAnalyseUtil.getControlKey(dimension.getNumber(), queryParam);
            if (controlKey == null) {
                continue;
            }

            if (FieldTypeEnum.BaseDataField == type) {
                BasedataProp baseDataProp = ApplyTemplateUtils.createBaseDataProp(controlKey, dimension.getMemberModel());
                newMainType.addProperty(baseDataProp);
                newMainType.addProperty((LongProp) baseDataProp.getRefIdProp());
            } else if (FieldTypeEnum.TextField == type) {
                TextProp textProp = ApplyTemplateUtils.createTextProp(controlKey, dimension.getName());
                newMainType.addProperty(textProp);
            }
        }
    }

    /**
     * 将动态添加的属性添加到表格实体中
     */
    private void registerEntryDynamicProps(MainEntityType newMainType) {
        // Registers grid properties for row columns, the level column and, with a column
        // dimension, the data columns, then stores the keys in the mapping, caches it and updates
        // the grid columns. The total column is added on the first build (no "isFirst" entry yet)
        // or while "needTotal" is set, and "isFirst" is written after it is added.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity1");
        entryType.createPropIndexs();
        SchemeDimension schemeDimension = getSchemeDimension();
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> colKeys= new HashMap<>(16);
        List<String> colKeyList = new ArrayList<>(16);
        List<BaseColumn> dimCols = executeAnalyseUtil.createRowDimRelCols(getModelId(), colKeys, colKeyList, schemeDimension);

        // 是否显示下级层次的维度成员设置项
        dimCols.add(executeAnalyseUtil.createTextColumn("spec_level_count", "spec_level_count", "", isShowLevel()));

        ApplyTemplateUtils.registEntryDynamicProps(entryType, dimCols);

        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        if (colDimensions.size() == 0) {
            return;
        }

        Boolean showTotal = true;
        String totalShowName = ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin");
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                showTotal = schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
            }
        }
        Dimension dimension = colDimensions.get(0);
        List<BaseColumn> settingCols = executeAnalyseUtil.convertSettingToCols(schemeColSettings, dimension, colKeys, colKeyList, getView());

        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) &&
                (getView() == null || getView().getPageCache().get("isFirst") == null || getView().getPageCache().get("needTotal") != null)
                && showTotal) {
            executeAnalyseUtil.addColumn(colKeys, colKeyList, schemeColSettings, settingCols, "amountrange", null,
                    totalShowName);
            getView().getPageCache().put("isFirst", "false");
        }

        dynamicKeyMapping.setEntryKeyMapping(colKeys);
        dynamicKeyMapping.setColKeyList(colKeyList);

        ApplyTemplateUtils.registEntryDynamicProps(entryType, settingCols);

        EntryAp entryAp = getEntryAp(dimCols, settingCols);
        cacheDimKeyToMap(dynamicKeyMapping);
        executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity1");
    }

    /**
     * Routes dialog results by action id: panel range F7s, share user selection, the tip page that
     * closes the report, and the export job result.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        if (actionId.startsWith("panel_")) {
            memberRangeF7SelectCallBack(actionId, returnData);
        } else if ("share".equals(actionId)) {
            shareRecord(event);
        } else if ("closeTip".equals(actionId)) {
            // 关闭报表
            getView().close();
        } else if ("analyseExportData".equals(actionId)) {
            if (returnData == null) {
                return;
            }
            Map<String, Object> returnMap = (Map<String, Object>)returnData;
            if (returnMap.size() > 0) {
                // "taskinfo" is JSON whose "data" is JSON holding "success", "fileUrl" and a JSON
                // list "tipMessage".
                Map<String, Object> taskInfo = SerializationUtils.fromJsonString(returnMap.get("taskinfo").toString(), HashMap.class);
                if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data")
                        && taskInfo.get("data") != null) {
                    Map<String, Object> dataMap = SerializationUtils.fromJsonString(taskInfo.get("data").toString(), HashMap.class);
                    String tipMessageJson = (String) dataMap.get("tipMessage");
                    List<String> tipMessages = StringUtils.isNotEmpty(tipMessageJson) ?
                            SerializationUtils.fromJsonString(tipMessageJson, ArrayList.class) : new ArrayList<>(16);
                    boolean success = Convert.toBool(dataMap.get("success"));
                    if (success) {
                        String url = dataMap.get("fileUrl").toString();
                        // A successful export with a file URL downloads the file through a client
                        // "download" action.
                        if (StringUtils.isNotEmpty(url)) {
                            getView().getService(IClientViewProxy.class).addAction("download", url);
                        }

                        if (tipMessages.size() != 0) {
                            getView().showTipNotification(String.join(";", tipMessages));
                        }
                    } else {
                        getView().showErrorNotification(ResManager.loadResFormat("导出数据失败： %1",
                                "", "", (Object)String.join(";", tipMessages)));
                    }
                }

                log.info("ExecuteAnalyseReportPlugin_export: " + taskInfo);
            }
        }
    }

    /**
     * Turns the range F7's rows into at most 100 conditions, writes their display string to the
     * panel field and the conditions to schemefilter_tag, then applies column and period side
     * effects. "mid" is the member or property id, "scope" the range and "type" tells which kind.
     * A non-collection result, such as a cancel, changes nothing.
     */
    private void memberRangeF7SelectCallBack(String actionId, Object returnData) {
        Map<String, String> panelKeyMapping = getDynamicKeyMapping().getPanelKeyMapping();
        String dimNumber = panelKeyMapping.get(actionId);
        if (dimNumber == null) {
            return;
        }

        if (returnData instanceof DynamicObjectCollection) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
            DynamicObjectCollection collection = (DynamicObjectCollection) returnData;
            List<MemberCondition> memberConditions = new ArrayList<>(10);
            for (DynamicObject returnDatum : collection) {
                if (memberConditions.size() >= 100) {
                    // 最多取100条数据
                    break;
                }
                Long mid = returnDatum.getLong("mid");
                String scope = returnDatum.getString("scope");
                String type = returnDatum.getString("type");

                // mid -> member/property
                boolean isProp = RangeF7PropertyCataEnum.Property.getIndex().equals(type);
                memberConditions.add(new MemberCondition(mid, scope, isProp));
            }

            // 将关系集合换为可以显示的字符集合结果
            getModel().setValue(actionId, memberConditionToString(memberConditions, modelCacheHelper, memberPropCache, dimNumber));
            // 保存成员范围
            updateSchemeFilterJson(actionId, memberConditions, true);

            // 处理列维度成员
            colDimOtherDeal(actionId, dimNumber, modelCacheHelper, memberConditions);
            return;
        }
    }

    /**
     * When the column dimension changes, the new members go to "colMembers_change" for the next
     * search and current column keys are dropped. When the period field changes and periods are on
     * columns, a single-year selection with a shown total sets the range to that year's first
     * through last detail period and shows the range panel; otherwise the total is switched off
     * and hidden.
     */
    private void colDimOtherDeal(String actionId, String dimNumber,
                                 IModelCacheHelper modelCacheHelper, List<MemberCondition> memberConditions) {
        Dimension colDimension = getSchemeDimension().getColDimensions().get(0);
        if (colDimension.getNumber().equals(dimNumber)) {
            // remove列缓存
            putBase64Cache("colMembers_change", getColMembers(memberConditions, dimNumber));
            getPageCache().remove("curColKeyMap");
        }

        // 期间维度值变化时，对累计范围起止值进行设置
        if ("BudgetPeriod".equals(dimNumber) && ("panel_" + dimNumber.toLowerCase()).equals(actionId) && isPeriodCol()) {
            String singleYearMaxMember = getSingleYearMaxMember(memberConditions);

            // 获取累计数列的显示设置
            Boolean showTotal = true;
            String totalShowName = null;
            for (SchemeColSetting schemeColSetting : getSchemeColSettings(null)) {
                if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                    showTotal = schemeColSetting.getShow();
                    totalShowName = schemeColSetting.getShowName();
                }
            }

            if (singleYearMaxMember != null && showTotal) {
                getModel().setValue("amountrange", true);
                List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), singleYearMaxMember, RangeEnum.ALL_DETAIL.getIndex());
                // 获取当前模型的最上层成员
                kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
                if (maxMember == null) {
                    throw new KDBizException(ResManager.loadKDString("获取最上层成员失败", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
                }
                // 构造“01”的成员
                String maxMemberNumber = maxMember.getNumber();
                // Example: last detail period "X.12" gives start "X.01".
                String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
                kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), minMemberNumber);
                if (minMember == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25",
                            "epm-eb-formplugin", minMemberNumber));
                }

                getModel().setValue("range_pre", minMember.getId());
                getModel().setValue("range_after", maxMember.getId());

                // 显示累计范围面板
                getView().setVisible(true, "totalpanel");
                if (StringUtils.isNotEmpty(totalShowName)) {
                    Label comboItem = (Label) getControl("amountlabel");
                    comboItem.setText(totalShowName + ResManager.loadKDString("范围：", "", ""));
                }
            } else {
                getModel().setValue("amountrange", false);
                getModel().setValue("range_pre", null);
                getModel().setValue("range_after", null);
                getView().setVisible(false, "totalpanel");
            }
        }
    }

    /**
     * Stored as text in the page cache so the switch survives across requests.
     */
    private void setShowEmpty(boolean showEmpty) {
        getPageCache().put("showEmpty", String.valueOf(showEmpty));
    }

    /**
     * Empty rows are hidden until the switch is turned on.
     */
    private boolean isShowEmpty() {
        String showEmptyJson = getPageCache().get("showEmpty");
        if (showEmptyJson == null) {
            return false;
        }
        return Convert.toBool(showEmptyJson);
    }

    private void setShowType(String type) {
        getPageCache().put("showType", type);
    }

    private MemberShowType getShowType() {
        return executeAnalyseUtil.getShowType(getView());
    }

    private void setUnit(String unit) {
        getPageCache().put("unit", unit);
    }

    /**
     * Unit code from the page cache, 0 when none is stored.
     */
    private int getUnit() {
        String unit = getPageCache().get("unit");
        if (unit == null) {
            return 0;
        }
        return Integer.parseInt(unit);
    }

    /**
     * Sharing needs members in every panel dimension, otherwise a tip is shown. Report name, data
     * set, id and type are cached for shareRecord, and a multi-select user list opens without the
     * current user, calling back with "share".
     */
    private void selectShareUsers() {
        List<String> errInfo = new ArrayList<>(16);

        // 校验查询条件
        getQueryDimRange(errInfo, null);
        if (errInfo.size() != 0) {
            getView().showTipNotification(ResManager.loadKDString("不能分享空报表，请选择分析条件", "ExecuteAnalyseReportPlugin_20", "epm-eb-formplugin"));
            return;
        }

        Map<String, String> cardMap = new HashMap<>(3);
        DynamicObject scheme = getCurScheme(null);
        // 添加reportName
        cardMap.put("reportName", scheme.getString("name"));
        // add datasetId
        cardMap.put("datasetId", String.valueOf(getDataSetId()));
        cardMap.put("reportId", scheme.getString("id"));
        cardMap.put("reportType", "execute");
        putCache("shareCache", cardMap);

        // 打开系统用户列表，供选择
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(new QFilter("id", "!=", getUserId()));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "share"));
        getView().showForm(listShowParameter);
    }

    /**
     * Shares the current selection: panel conditions plus range ends and scheme id become JSON, a
     * message is sent, and on success the share record is saved on a pool thread with the
     * request's trace id copied over. A cancelled list returns null and nothing happens; message
     * id 0 reports failure.
     */
    private void shareRecord(ClosedCallBackEvent evt) {
        // 获取参数
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData == null) {
            return;
        }
        List<Long> receivers = new ArrayList<>(returnData.size());
        for (ListSelectedRow selectedRow : returnData) {
            Long userId = (Long) selectedRow.getPrimaryKeyValue();
            receivers.add(userId);
        }
        // 查询条件，用于保存记录
        Map<String, List<MemberCondition>> queryDimRange = getSchemeDimFilterMap();

        // 列维度汇总区间
        addTotalInfos(queryDimRange);
        // 添加当前方案ID
        addSchemeId(queryDimRange);
        String dataJson = SerializationUtils.toJsonString(queryDimRange);

        String shareCache = getPageCache().get("shareCache");
        Map<String, String> shareMap = SerializationUtils.fromJsonString(shareCache, HashMap.class);
        Long reportId = Long.valueOf(shareMap.get("reportId"));
        String reportType = shareMap.get("reportType");
        Long id = DB.genGlobalLongId();

        // 发送消息。
        Long msgId = ReportShareHelper.sendMessageToReceivers(receivers, reportId, reportType, String.valueOf(id), getModelId(), getDataSetId());

        if (msgId != 0L) {
            getView().showSuccessNotification(ResManager.loadKDString("分享成功。",
                    "ExecuteAnalyseReportPlugin_21", "epm-eb-formplugin"));
            String traceId = RequestContext.getOrCreate().getTraceId();
            // 异步保存分享记录
            EpmThreadPools.CommPools.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                ReportShareHelper.saveReportShare(id, receivers, msgId, getModelId(), shareCache, dataJson);
            });
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("分享失败。",
                    "ExecuteAnalyseReportPlugin_22", "epm-eb-formplugin"));
        }
    }

    // 加入列维度区间汇总信息
    private void addTotalInfos(Map<String, List<MemberCondition>> queryDimRange) {
        // 是否开启了区间汇总
        Object amountRange = getModel().getValue("amountrange");

        // 如果有区间汇总参数
        if (showTotal(queryDimRange.get(SysDimensionEnum.BudgetPeriod.getNumber())) && Convert.toBool(amountRange, false)) {
            // 加入区间数据
            Long preId = getBaseDataId("range_pre");
            // Range ends are added only when the periods lie in one year and the switch is on; an
            // unset end is left out.
            if (preId != null) {
                queryDimRange.put("range_pre", Collections.singletonList(new MemberCondition(preId)));
            }
            Long afterId = getBaseDataId("range_after");
            if (afterId != null) {
                queryDimRange.put("range_after", Collections.singletonList(new MemberCondition(afterId)));
            }
        }
    }

    /**
     * 获取基础资料字段的id，非基础资料时返回null
     */
    private Long getBaseDataId(String propName) {
        Object member = this.getModel().getValue(propName);
        if (member instanceof DynamicObject) {
            return ((DynamicObject) member).getLong("id");
        }
        return null;
    }

    /**
     * True while the scheme id in the show parameter still exists.
     */
    private boolean checkSchemeExist() {
        return QueryServiceHelper.exists("eb_execschemeentity",
                new QFilter[]{new QFilter("id", "=", getSchemeId())});
    }

    /**
     * The "close" item skips the checks so the report can always be closed. Returns true, after
     * opening a tip page, when the scheme was deleted or the share was revoked.
     */
    private boolean check(String itemKey) {
        if ("close".equals(itemKey)) {
            return false;
        }
        if (!checkSchemeExist()) {
            // 提示方案已删除
            this.openTipPage(null);
            return true;
        }
        if (!checkShared()) {
            this.openTipPage(ResManager.loadKDString("该执行分析表已被取消分享", "ExecuteAnalyseReportPlugin_23",
                    "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Reports not opened as shared always pass.
     */
    private boolean checkShared() {
        if (!isFormEnjoy()) {
            return true;
        }
        return ReportShareHelper.checkSingleEnjoyed(getSchemeId());
    }

    /**
     * 是否享用情况下的单据打开
     */
    private boolean isFormEnjoy() {
        // Only the presence of "isFormEnjoy" matters, not its value.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
        return isFormEnjoy != null;
    }

    /**
     * The default tip reports a deleted scheme; closing the tip closes the report.
     */
    private void openTipPage(String tipInfo) {
        if (tipInfo == null) {
            tipInfo = ResManager.loadKDString("执行分析表对应的方案已被删除", "ExecuteAnalyseReportPlugin_24",
                    "epm-eb-formplugin", new Object[0]);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
        executeAnalyseUtil.openTipPage(tipInfo, this.getView(), closeCallBack);
    }

    /**
     * Only the first change in the set is read. Panel fields, range fields and the total switch
     * each update schemefilter_tag.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (name.startsWith("panel_")) {
            this.filterPanelDimFilterChanged(name, newValue);
        } else if (name.startsWith("range_")) {
            this.amountRangePeriodPropertyChanged(name, newValue);
        } else if ("amountrange".equals(name)) {
            this.amountRangeStatusPropertyChanged(newValue);
        }
    }

    /**
     * Turning the total on sets "needTotal_change", which the next search copies to "needTotal";
     * off removes it. Current column keys are dropped and the switch is saved as condition 1 or 0
     * under "amountrange".
     */
    private void amountRangeStatusPropertyChanged(Object newValue) {
        Boolean amountCountStatus = Convert.toBool(newValue, false);
        if (amountCountStatus) {
            getPageCache().put("needTotal_change", "true");
        } else {
            this.getPageCache().remove("needTotal_change");
        }
        this.getPageCache().remove("curColKeyMap");
        this.updateSchemeFilterJson("amountrange",
                Collections.singletonList(new MemberCondition(amountCountStatus ? 1L : 0L)), false);
    }

    /**
     * 过滤面板维度改变
     */
    private void filterPanelDimFilterChanged(String dimControlKey, Object newValue) {
        // A base data value becomes one condition by id; any other value saves null.
        String dimNumber = this.getDynamicKeyMapping().getPanelKeyMapping().get(dimControlKey);
        List<Dimension> pageDimensions = this.getSchemeDimension().getPageDimensions();
        Set<String> pageDimNumbers = pageDimensions.stream()
                .map(Dimension::getNumber)
                .collect(Collectors.toSet());
        // A selection on a page dimension is saved under its dimension number. For any other panel
        // control, only a cleared value is written, keyed by its dimension number when mapped.
        if (pageDimNumbers.contains(dimNumber)) {
            List<MemberCondition> memberConditions = null;
            if (newValue instanceof DynamicObject) {
                Long periodMemberId = ((DynamicObject) newValue).getLong("id");
                memberConditions = Collections.singletonList(new MemberCondition(periodMemberId));
            }
            this.updateSchemeFilterJson(dimControlKey, memberConditions, true);
        } else if (newValue == null) {
            this.updateSchemeFilterJson(dimControlKey, null, dimNumber != null);
        }
    }

    /**
     * Range ends are saved under their control keys "range_pre" and "range_after", the keys
     * setSavedMembers reads back.
     */
    private void amountRangePeriodPropertyChanged(String rangePeriodControlKey, Object newValue) {
        List<MemberCondition> memberConditions = null;
        if (newValue instanceof DynamicObject) {
            Long periodMemberId = ((DynamicObject) newValue).getLong("id");
            memberConditions = Collections.singletonList(new MemberCondition(periodMemberId));
        }
        this.updateSchemeFilterJson(rangePeriodControlKey, memberConditions, false);
    }

    /**
     * Reads, changes and writes back the JSON in schemefilter_tag. With isDim the control key is
     * translated to its dimension number; a null list is stored as null under the key.
     */
    private void updateSchemeFilterJson(String controlKey, List<MemberCondition> members, boolean isDim) {
        String filterKey = isDim ? this.getDynamicKeyMapping().getPanelKeyMapping().get(controlKey) : controlKey;
        Map<String, List<MemberCondition>> queryRange = new HashMap<>(16);
        String schemeFilterJson = (String) this.getModel().getValue("schemefilter_tag");
        if (StringUtils.isNotEmpty(schemeFilterJson)) {
            queryRange = ObjectSerialUtil.parseObject(schemeFilterJson,
                    new TypeReference<Map<String, List<MemberCondition>>>() {
                    }, new Feature[0]);
        }
        queryRange.put(filterKey, members);
        this.getModel().setValue("schemefilter_tag", SerializationUtils.toJsonString(queryRange));
    }

    /**
     * Conditions by key parsed from schemefilter_tag, or a new empty map.
     */
    private Map<String, List<MemberCondition>> getSchemeFilterMap() {
        String cache = (String) this.getModel().getValue("schemefilter_tag");
        if (StringUtils.isNotEmpty(cache)) {
            return ObjectSerialUtil.parseObject(cache,
                    new TypeReference<Map<String, List<MemberCondition>>>() {
                    }, new Feature[0]);
        }
        return new HashMap<>(0);
    }

    /**
     * 获取方案中查询维度和值
     */
    private Map<String, List<MemberCondition>> getSchemeDimFilterMap() {
        // Keeps only panel dimension entries, dropping "pkId", range and total keys and empty
        // lists.
        Map<String, List<MemberCondition>> schemeFilterMap = this.getSchemeFilterMap();
        Map<String, String> queryParam = this.getDynamicKeyMapping().getPanelKeyMapping();
        Map<String, List<MemberCondition>> dimQueryInfo = new HashMap<>(16);
        for (Map.Entry<String, String> param : queryParam.entrySet()) {
            String dimKey = param.getValue();
            List<MemberCondition> memberConditions = schemeFilterMap.get(dimKey);
            if (CollectionUtils.isNotEmpty(memberConditions)) {
                dimQueryInfo.put(dimKey, memberConditions);
            }
        }
        return dimQueryInfo;
    }

    /**
     * Saved conditions of one dimension, or an empty list.
     */
    private List<MemberCondition> getDimMemberQueryFilter(String dimNumber) {
        List<MemberCondition> memberConditions = this.getSchemeFilterMap().get(dimNumber);
        if (memberConditions == null) {
            return new ArrayList<>(0);
        }
        return memberConditions;
    }

    /**
     * Runs after a report filter scheme fills the model: its conditions are upgraded and written
     * to the panel fields and schemefilter_tag. For a reset request, flagged by registerListener,
     * rows are reloaded for the last path item: the default item reloads the initial query, any
     * other item reloads from itself.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        String schemeFilterJson = scheme.getString("schemefilter_tag");
        Map<String, List<MemberCondition>> memberQueryRange = executeAnalyseUtil.upgradeCurScheme(schemeFilterJson);
        if (CollectionUtils.isEmpty(memberQueryRange)) {
            return;
        }
        // 更新保存的值To PageCache
        setSavedMembers(memberQueryRange, null);
        // 更新过滤面板
        setSchemeFilterJson(memberQueryRange, null);
        // 点击重置
        if (getPageCache().get("isReset") != null) {
            getPageCache().remove("isReset");
            List<PathItem> pathItems = getPathItems();
            int size = pathItems.size();
            if (size == 0) {
                return;
            }
            AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(),
                    getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                    getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                    getRowDimKeys(), getPageIndex(), isShowEmpty());
            PathItem pathItem = pathItems.get(size - 1);
            if (isDefaultPathItem(pathItem)) {
                queryParameter.setQueryParam(
                        getCache("initQueryParam", HashMap.class, () -> new HashMap<>(16)));
                initRows(queryParameter, new LoadRowParameter());
                // 更新了维度行的selected
                updateDefaultPathPanel();
            } else {
                clickPathItem(queryParameter, pathItem);
            }
        }
    }

    private boolean isDefaultPathItem(PathItem pathItem) {
        return executeAnalyseUtil.isDefaultPathItem(pathItem.getKey());
    }

    /**
     * The total applies when the switch is on, periods are on columns and the saved periods lie in
     * one year.
     */
    private boolean needShowTotal() {
        Object amountRange = getModel().getValue("amountrange");
        return Convert.toBool(amountRange, false) && showTotal();
    }

    private Boolean showTotal() {
        return showTotal(null);
    }

    /**
     * Null conditions mean the saved period conditions.
     */
    private Boolean showTotal(List<MemberCondition> memberConditions) {
        return isPeriodCol()
                && getSingleYearMaxMember(memberConditions) != null;
    }

    // 列上是否有周期
    private Boolean isPeriodCol() {
        // True when a column dimension is the budget period.
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        SchemeDimension schemeDimension = getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        return getDimension(colDimensions, periodNumber) != null;
    }

    /**
     * Returns the period number a total range ends at, or null. For a text period field all
     * selected members must share the year part before the dot, and the period parts are merged
     * through comparePeriod; when the period part ends up null the year itself is returned.
     * Example: "FY2025" alone gives "FY2025"; members of FY2024 and FY2025 give null. A base data
     * field gives its member's number.
     */
    private String getSingleYearMaxMember(List<MemberCondition> memberConditions) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String controlKey = executeAnalyseUtil.getControlKey(SysDimensionEnum.BudgetPeriod.getNumber(), queryParam);

        if (memberConditions == null) {
            memberConditions = this
                    .getDimMemberQueryFilter(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if (CollectionUtils.isEmpty(memberConditions)) {
            return null;
        }
        Object memberObj = this.getModel().getValue(controlKey);
        if (memberObj instanceof String) {
            String yearNumber = null;
            String periodNumber = null;
            for (MemberCondition member : memberConditions) {
                kd.epm.eb.common.cache.impl.Member periodMember = modelCacheHelper
                        .getMember(SysDimensionEnum.BudgetPeriod.getNumber(), IDUtils.toLong(member.getId()));
                if (periodMember == null) {
                    continue;
                }
                String number = periodMember.getNumber();
                String[] split = number.split("\\.");
                if (yearNumber == null) {
                    yearNumber = split[0];
                    if (split.length > 1) {
                        periodNumber = split[1];
                    }
                } else {
                    // 年不一致
                    if (!yearNumber.equals(split[0])) {
                        return null;
                    }
                    if (split.length == 1) {
                        periodNumber = null;
                    } else {
                        periodNumber = executeAnalyseUtil.comparePeriod(periodNumber, split[1]);
                    }
                }
            }
            String budgetPeriodNumber;
            if (periodNumber == null) {
                budgetPeriodNumber = yearNumber;
            } else {
                budgetPeriodNumber = yearNumber + "." + periodNumber;
            }
            return budgetPeriodNumber;
        }
        if (memberObj instanceof DynamicObject) {
            return ((DynamicObject) memberObj).getString("number");
        }
        return null;
    }

    // 获取期间维度
    private Dimension getPeriodDimension(List<Dimension> colDimensions) {
        // Null when no column dimension is the budget period.
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        return getDimension(colDimensions, periodNumber);
    }

    /**
     * Applies the request's action flags before anything else reads the page cache.
     */
    @Override
    public void initialize() {
        super.initialize();
        dealQueryString();
    }

    /**
     * Reads the action after "&ac=" in the request query string. "search" promotes the pending
     * column members and total flag, so the search builds columns from them; "loadScheme" sets a
     * flag that makes initFilterScheme skip once. Example: "…&ac=search".
     */
    private void dealQueryString() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return;
        }
        String[] split = queryString.split("&ac=");
        if (split.length != 2) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        if ("search".equals(split[1])) {
            String colMembers_change = pageCache.get("colMembers_change");
            if (StringUtils.isNotEmpty(colMembers_change)) {
                pageCache.put("colMembers", colMembers_change);
            }
            String needTotal_change = pageCache.get("needTotal_change");
            if (StringUtils.isNotEmpty(needTotal_change)) {
                pageCache.put("needTotal", needTotal_change);
            } else {
                pageCache.remove("needTotal");
            }
        } else if ("loadScheme".equals(split[1])) {
            pageCache.put("loadScheme", "true");
        }
    }

    /**
     * True for the "reset" action, split from the query string the same way.
     */
    private boolean isFilterSchemeLoadOp() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return false;
        }
        String[] split = queryString.split("&ac=");
        if (split.length != 2) {
            return false;
        }
        return "reset".equals(split[1]);
    }

    /**
     * 从工作流页面打开时，按体系取对应的应用
     */
    @Override
    public String getBizAppId() {
        // When opened from a workflow page (parent entity id starting "wf_"), the app follows the
        // model type.
        String bizAppId = super.getBizAppId();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return bizAppId;
        }
        String entityId = parentView.getEntityId();
        if (entityId.startsWith("wf_")) {
            Long modelId = getModelId();
            bizAppId = getRealAppId(modelId);
        }
        return bizAppId;
    }

    /**
     * New-style models use the BG app, all others BGM.
     */
    public String getRealAppId(Long modelId) {
        if (NewEbAppUtil.isNewEbModel(modelId)) {
            return ApplicationTypeEnum.BG.getAppnum();
        }
        return ApplicationTypeEnum.BGM.getAppnum();
    }

    /**
     * The passed app id is not used; the model alone decides.
     */
    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        return this.getRealAppId(modelId);
    }

    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    /**
     * Replaces a button's text metadata, setting the text under the Chinese language key only.
     */
    private void updateBtnShow(String btnKey, String emptyTypeShow) {
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), emptyTypeShow);
        param.put("text", language);
        this.getView().updateControlMetadata(btnKey, param);
    }

    /**
     * 新增非事前配置的维度 e.g. 合并
     */
    private void addNewCustomDim(SchemeDimension schemeDimension, DynamicObject curScheme,
                                 FormShowParameter formShowParameter) {
        // Adds each linkage dimension of the data set that the scheme lacks, apart from the
        // internal company dimension, as a page dimension with its root member over the ALL range,
        // changing the scheme object in place. For the new interface the internal company
        // dimension is also removed from page dimensions the scheme already had.
        long dataset = curScheme.getLong("bizmodel.id");
        long modelId = curScheme.getLong("model.id");
        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId_Exec(dataset);
        // 1.只获取支持联动的维度
        Long bizModelId = DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(dataset);
        List<Long> controlDimension = executeAnalyseUtil.getControlDimension(bizModelId);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
        for (Dimension dimension : dimensions) {
            Long dimensionId = dimension.getId();
            // 2.过滤事前方案已包含的维度
            // 2.1 包含在行维度上
            if (!controlDimension.contains(dimensionId)
                    || checkContain(schemeDimension.getRowDimensions(), dimensionId)
                    // 2.2 包含在列维度上
                    || checkContain(schemeDimension.getColDimensions(), dimensionId)
                    // 2.3 包含在页面维度上
                    || checkContain(pageDimensions, dimensionId)
                    // 2.4 跳过内部公司维度
                    || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            pageDimensions.add(dimension);
            String number = dimension.getNumber();
            Member member = Member
                    .loadFormCache(modelCacheHelper.getMember(number, number));
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("获取成员信息失败", "ExecuteAnalyseSchemeEditPlugin_4",
                        "epm-eb-formplugin", new Object[0]));
            }
            member.setRange(RangeEnum.ALL.getIndex());
            List<Member> members = Collections.singletonList(member);
            dimension.setMembers(members);
        }
        boolean newEbForm =
                formShowParameter != null && "true".equals(formShowParameter.getCustomParam("newEbForm")) || NewEbAppUtil
                        .isNewEbForm(this.getView());
        // 是否新界面
        if (!newEbForm) {
            return;
        }
        // 3. 新版去除内部公司维度
        Dimension dimension = null;
        for (Dimension pageDimension : pageDimensions) {
            if (SysDimensionEnum.InternalCompany.getNumber().equals(pageDimension.getNumber())) {
                dimension = pageDimension;
                break;
            }
        }
        if (dimension != null) {
            pageDimensions.remove(dimension);
        }
    }

    /**
     * False for an empty list or null id; otherwise true when any dimension has that id.
     */
    private boolean checkContain(List<Dimension> dimensions, Long dimensionId) {
        if (dimensions.size() == 0 || dimensionId == null) {
            return false;
        }
        for (Dimension dimension : dimensions) {
            if (dimension.getId().equals(dimensionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the panel text for conditions: the property value's or member's name, plus "_" and
     * the range name unless the range is ONLY, joined by ";". Example: member Sales with range R
     * gives "Sales_R". Unresolved ids add only a range suffix, if any, and empty input gives "".
     */
    private String memberConditionToString(List<MemberCondition> conditions, IModelCacheHelper modelCacheHelper,
                                           MemberPropCache memberPropCache, String dimNumber) {
        if (CollectionUtils.isEmpty(conditions)) {
            return "";
        }
        List<String> list = new ArrayList<>(conditions.size());
        for (MemberCondition condition : conditions) {
            StringBuilder showItemValue = new StringBuilder();
            if (condition.isProp()) {
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(IDUtils.toLong(condition.getId()));
                if (propertyValue != null) {
                    showItemValue.append(propertyValue.getName());
                }
            } else {
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper
                        .getMember(dimNumber, IDUtils.toLong(condition.getId()));
                if (member != null) {
                    showItemValue.append(member.getName());
                }
            }
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(condition.getRange());
            if (rangeEnum != null && RangeEnum.ONLY != rangeEnum) {
                showItemValue.append("_").append(rangeEnum.getName());
            }
            if (showItemValue.length() > 0) {
                list.add(showItemValue.toString());
            }
        }
        return StringUtils.join(list.toArray(), ";");
    }

    /**
     * 读取showlevel字段的默认值，字段不存在时为false
     */
    private boolean isShowLevel() {
        // Reads the default of "showlevel" on eb_execanalysereport; a missing field or a default
        // that is not true gives false.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("eb_execanalysereport");
        DynamicProperty property = dataEntityType.getProperty("showlevel");
        if (property == null) {
            return false;
        }
        Object defaultValue = property.getDefaultValue();
        return Convert.toBool(defaultValue, false);
    }
}
