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

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    private DynamicObject scheme = null;

    private SchemeDimension schemeDimension = null;

    private DynamicKeyMapping dynamicKeyMapping = null;

    private final List<SchemeColSetting> schemeColSettings  = new ArrayList<>(16);

    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    private final Map<String, Integer> rowCountMap = new HashMap<>(16);

    private int position;

    private Map<String, List<ExpandRow>> expandRows;

    private Integer cellClickRow;

    private int baseLevel = 0;

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();

        DynamicObject curScheme = getCurScheme(formShowParameter);
        if (curScheme == null) {
            throw new KDBizException(ResManager.loadKDString("获取当前方案失败", "ExecuteAnalyseReportPlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        // memberjson to schemeDimension
        SchemeDimension schemeDimension = getSchemeDimension(curScheme.getString("memberjson"));

        // Custom dimensions are added before missing property members are handled, so both steps
        // see the same dimension list.
        this.addNewCustomDim(schemeDimension, curScheme, formShowParameter);

        Long modelId = curScheme.getLong("model.id");

        // 处理不存在的属性维度成员
        executeAnalyseUtil.dealNoExistPropertyObjs(schemeDimension, modelId);

        DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
        // This call and getEntryAp both fill dynamicKeyMapping. It must be cached only after both
        // have run, or the column keys would be missing.
        FlexPanelAp panelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, schemeDimension);

        Map<String, Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id", panelAp.getKey());
        mapEntry.put("items", panelAp.createControl().get("items"));
        e.getItems().add(mapEntry);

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
        filterModel.setFormId(formShowParameter.getFormId());
        List<FilterScheme> allFilterScheme = filterModel.getAllSchemeList();
        // Only the first scheme flagged as default is applied. Nothing is applied when none is
        // flagged.
        FilterScheme defaultFilterScheme = getDefaultFilterScheme(allFilterScheme);
        if (defaultFilterScheme != null) {
            filterModel.updateScheme(defaultFilterScheme.getId(), false, new StringBuilder());
        }
    }

    /**
     * 维度未指定成员时，用维度根成员替换
     * @param schemeDimension
     */
    private void replaceEmptyDimensionMembers(SchemeDimension schemeDimension) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        this.replaceMembers(schemeDimension.getPageDimensions(), modelCacheHelper);
        this.replaceMembers(schemeDimension.getRowDimensions(), modelCacheHelper);
        this.replaceMembers(schemeDimension.getColDimensions(), modelCacheHelper);

    }

    private void replaceMembers(List<Dimension> dimensions, IModelCacheHelper modelCacheHelper) {

        for (Dimension dimension : dimensions) {
            List<Member> members = dimension.getMembers();
            if (members.size() == 0) {
                String number = dimension.getNumber();
                // The dimension number is also used as the member number, which looks up the
                // dimension's root member.
                Member member = Member.loadFormCache(modelCacheHelper.getMember(number, number));
                if(member == null) {
                    throw new KDBizException(ResManager.loadKDString("获取成员信息失败", "ExecuteAnalyseReportPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                // The root is added with ALL_EXCLUDE range so the empty dimension covers all of
                // its members.
                member.setRange(RangeEnum.ALL_EXCLUDE.getIndex());
                members.add(member);
                dimension.setMembers(members);
            }
        }
    }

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
        // The level-count column is added before the early return below, so it is built even when
        // there is no column dimension.
        rowDimCols.add(executeAnalyseUtil.createTextColumn("spec_level_count", "spec_level_count", "", isShowLevel()));

        // Without a column dimension, an empty entry is returned and dynamicKeyMapping is left
        // unchanged.
        if (colDimensions.size() == 0) { // 没有列维度
            return entryAp;
        }
        // 列维度下的数据列
        Dimension dimension = colDimensions.get(0);
        List<BaseColumn> dataCols = executeAnalyseUtil.convertSettingToCols(schemeColSettings, dimension, colKeyMap, colKeyList, this.getView());

        // 总计列
        Boolean showTotal = true;
        String totalShowName =  ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]);
        // There is no break, so if several AMOUNT_TOTAL settings exist, the last one wins.
        for (SchemeColSetting schemeColSetting:schemeColSettings) {
            if(AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                showTotal = schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
            }
        }

        // The total column is added only when the first column dimension is the budget period and
        // the total is shown. It also needs either no view yet (metadata loading) or a "needTotal"
        // flag in the page cache.
        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) && (getView() == null || getView().getPageCache().get("needTotal") != null) && showTotal) {
            executeAnalyseUtil.addColumn(colKeyMap, colKeyList, schemeColSettings, dataCols, "amountrange", null, totalShowName);
        }

        entryAp = getEntryAp(rowDimCols, dataCols);
        if (dynamicKeyMapping != null) {
            dynamicKeyMapping.setEntryKeyMapping(colKeyMap);
            dynamicKeyMapping.setColKeyList(colKeyList);
        }
        return entryAp;
    }

    private EntryAp getEntryAp(List<BaseColumn> rowDimCols, List<BaseColumn> dataCols) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity1");
        entryAp.setPageRow(10000);

        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), rowDimCols, false, null);
        // This runs between the two addFieldAps calls, so only the row-dimension groups are frozen
        // and the data columns stay scrollable.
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

    private DynamicKeyMapping getDynamicKeyMapping() {
        if (dynamicKeyMapping == null) {
            String dimKeyMapObj = this.getPageCache().get("dimKeyMap");
            if (StringUtils.isNotEmpty(dimKeyMapObj)) {
                dynamicKeyMapping = (DynamicKeyMapping) SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
            } else {
                dynamicKeyMapping = this.getDynamicKeyMapping(this.getView().getFormShowParameter());
            }
        }
        // Once the field is set from the page cache or the show parameter, the overload below only
        // returns it. A value found in the page cache therefore takes precedence over the
        // "dimKeyMap" custom parameter.
        return this.getDynamicKeyMapping(this.getView().getFormShowParameter());
    }

    private DynamicKeyMapping getDynamicKeyMapping(FormShowParameter formShowParameter) {
        if (dynamicKeyMapping == null) {
            String dimKeyMapObj = (String) formShowParameter.getCustomParam("dimKeyMap");
            if (StringUtils.isNotEmpty(dimKeyMapObj)) {
                dynamicKeyMapping = (DynamicKeyMapping) SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
            } else {
                throw new KDBizException(ResManager.loadKDString("获取控件映射失败。", "ExecuteAnalyseReportPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
        }
        return dynamicKeyMapping;
    }

    /** 获得当前列key */
    private Map<String, String> getCurColKeyMap(){
        // The map is stored in the cache only when at least one key matched a column member. If
        // none matched, it is rebuilt on every call.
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
                // Total-range columns and dimension columns are always kept. Other columns are
                // kept only when their key contains one of the filtered column member numbers.
                if(key.startsWith("entryentity_amountrange") || AnalyseBudgetQueryService.getInstance().isDimensionCol(value, modelCacheHelper)) {
                    curColKeyMap.put(key, value);
                } else if (contains(key, colMembers)) {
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

    private  Set<String> getAllColMembers() {
        // Only the first column dimension is consulted, so the scheme needs at least one column
        // dimension here.
        String dimensionNumber = getSchemeDimension().getColDimensions().get(0).getNumber();
        List<MemberCondition> memberConditions = getDimMemberQueryFilter(dimensionNumber);
        if(CollectionUtils.isNotEmpty(memberConditions)) {
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            Set<String> memNumbers = new HashSet<>(memberConditions.size());
            for(MemberCondition memberCondition : memberConditions) {
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimensionNumber, IDUtils.toLong(memberCondition.getId()));
                if(member != null) {
                    // Member numbers are normalised the way column keys are built: dots become
                    // underscores and letters become lower case. For example, "A.01" becomes
                    // "a_01".
                    memNumbers.add(member.getNumber().replace(".", "_").toLowerCase());
                }
            }
            return memNumbers;
        }

        // Returns an empty set when there are no member conditions, so only total-range and
        // dimension columns survive in getCurColKeyMap.
        return new HashSet<>(0);
    }

    private void cacheDimKeyToFormShowParameter(FormShowParameter formShowParameter, DynamicKeyMapping dynamicKeyMapping) {
        this.dynamicKeyMapping = dynamicKeyMapping;
        // The mapping is stored as JSON in the show parameter so later requests can rebuild it
        // through getDynamicKeyMapping.
        formShowParameter.setCustomParam("dimKeyMap", SerializationUtils.toJsonString(dynamicKeyMapping));
    }

    private void cacheDimKeyToMap(DynamicKeyMapping dynamicKeyMapping) {
        this.dynamicKeyMapping = dynamicKeyMapping;
        this.putCache("dimKeyMap", dynamicKeyMapping);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.initFilterScheme();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 锁住表格
        this.getView().setEnable(false, new String[]{"entryentity1"});
        this.getModel().deleteEntryData("entryentity1");
    }

    private void initFilterScheme() {
        // The "loadScheme" flag suppresses one initialisation and is removed as soon as it is
        // seen.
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
        // Only filter schemes belonging to the current analysis scheme are listed. The first of
        // them is selected.
        List<FilterScheme> filterSchemes = executeAnalyseUtil.filterSchemeByPkId(initFilterSchemes, pkId);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        List<FilterScheme> initSharedSchemeList = filterModel.getSharedSchemeList();
        List<FilterScheme> sharedSchemes = executeAnalyseUtil.filterSchemeByPkId(initSharedSchemeList, pkId);
        FilterSchemeUIProxy filterSchemeUIProxy = new FilterSchemeUIProxy(this.getView(),
                filterModel, entityId, "reportfilterap", new HashMap<>(16), entityId);
        filterSchemeUIProxy.loadSchemeList(filterSchemes, sharedSchemes, true, SchemeCodeType.JSON);

        if (filterSchemes.size() == 0) {
            return;
        } else {
            FilterScheme filterScheme = filterSchemes.get(0);
            clientViewProxy.invokeControlMethod("reportfilterap", "selectScheme",
                    new Object[]{filterScheme.getId()});

            Map<String, List<MemberCondition>> queryRangeFromFilterScheme = executeAnalyseUtil.getQueryRangeFromFilterScheme(filterScheme);
            this.setSavedMembers(queryRangeFromFilterScheme, null);
            setSchemeFilterJson(queryRangeFromFilterScheme , null);
            this.getView().updateView("querypanel");
        }
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    	FilterInfo filter = new FilterInfo();

        Object metricMember = getModel().getValue("panel_metric");
        // An empty metric panel means the query panel has not been filled yet, so default values
        // are built. Otherwise the query is marked as a reload.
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
        Map<String, List<MemberCondition>> dimRanges = this.getEnjoyDimRange();
        // A non-empty range comes from a shared report and is applied as saved. The defaults below
        // are skipped.
        if(dimRanges.size() != 0) {// 打开共享报告
            this.setSavedMembers(dimRanges, filter);
            this.setValue(filter, "schemefilter_tag", SerializationUtils.toJsonString(dimRanges));
        } else {
            SchemeDimension schemeDimension = this.getSchemeDimension();
            this.replaceEmptyDimensionMembers(schemeDimension);
            this.cacheSchemeDimension(schemeDimension);


            // 列维度
            List<Dimension> colDimensions = schemeDimension.getColDimensions();

            long dataSetId = this.getDataSetId();

            Map<String, List<String>> specialMemberMap = this.getSpecialMemberMap();

            // Column and row dimensions take up to 100 default members each, page dimensions only
            // 1.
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
            // The total range is set only when both the period range allows it and the
            // AMOUNT_TOTAL setting, if present, shows it.
            if (this.showTotal(dimRanges.get(SysDimensionEnum.BudgetPeriod.getNumber())) && showTotal) {
                Dimension periodDimension = this.getPeriodDimension(colDimensions);
                this.setDefaultBudgetValue(periodDimension, filter, dimRanges);
                if (StringUtils.isNotEmpty(totalShowName)) {
                    Label comboItem = (Label) this.getControl("amountlabel");
                    comboItem.setText(totalShowName + ResManager.loadKDString("范围：", "", "", new Object[0]));
                }
            } else {
                this.getView().setVisible(false, new String[]{"totalpanel"});
                filter.addFilterItem("amountrange", false);

                // When the total is hidden, a zero condition under "amountrange" is written so the
                // saved filter records that no range applies.
                dimRanges.put("amountrange", Collections.singletonList(new MemberCondition(0L)));

            }

            this.setSchemeFilterJson(dimRanges, filter);
        }
    }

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

    private boolean contains(String key, Collection<String> specKeys) {
        for(String specKey : specKeys) {
            // This is a substring match, not equality, since column keys embed the member number.
            // An empty collection always yields false.
            if(key.contains(specKey)) {
                return true;
            }
        }
        return false;
    }

    private void setSchemeFilterJson(Map<String, List<MemberCondition>> memberConditions, FilterInfo filterInfo) {

        if(CollectionUtils.isEmpty(memberConditions)) {
            // An empty map falls back to the scheme's own filter map.
            memberConditions = this.getSchemeFilterMap();
        }

        // A null filterInfo means the call comes from a filter-scheme load, which is the only case
        // where total information is added.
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

        DynamicObject curScheme = getCurScheme(null);
        // This mutates the caller's map, so the map passed in must be modifiable. A singleton list
        // replaces any earlier "pkId" entry.
        queryDimRange.put("pkId", Collections.singletonList(new MemberCondition(curScheme.getLong("id"))));
    }
    private Map<String, List<MemberCondition>> getEnjoyDimRange() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String data = (String) formShowParameter.getCustomParam("data");
        String shareId = (String)formShowParameter.getCustomParam("shareId");
        // A share record found by shareId overrides the "data" parameter. If no record exists,
        // "data" is used as given.
        if(StringUtils.isNotEmpty(shareId)) {
            Long recordId = ConvertUtils.toLong(shareId);
            DynamicObject query = QueryServiceHelper.queryOne("eb_reportshare", "data", new QFilter[]{new QFilter("id", "=", recordId)});
            if(query != null) {
                data = query.getString("data");
            }
        }

        if(StringUtils.isEmpty(data)) {
            // A mutable map is returned because setDefaultQueryValue later adds "amountrange" and
            // "pkId" entries to it.
            return new HashMap<>(16);
        }

        return executeAnalyseUtil.upgradeCurScheme(data);
    }
}
