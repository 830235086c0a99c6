package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Report plugin for budget execution analysis that builds query ranges, paging keys and fill
 * parameters, and keeps expanded row positions in step with the entry grid.
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    private final static ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    private final static Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    /** Maximum number of data cells that may be loaded at one time. */
    private final static int MAX_LOADCELL = 7000000;

    private Map<String, List<ExpandRow>> expandRows;

    //展开或收起后，根行之后的行号整体移动
    private void updateMainExpandRows(ExpandRow filterRow, List<ExpandRow> expandRows, boolean expand, int moveSize) {
        if (filterRow == null) {
            return;
        }
        ExpandRow rootRow = getRootRow(filterRow);
        int type = expand ? 1 : -1;
        for (ExpandRow expandRow : expandRows) {
            // Only rows strictly below the root of the expanded branch move; the root row and
            // everything above it keep their positions.
            if (expandRow.getRow() <= rootRow.getRow()) {
                continue;
            }
            // Expanding shifts later rows down by moveSize and collapsing shifts them up. For
            // example, root at row 3, moveSize 4 and expand turns row 5 into 9; collapse turns 9
            // back into 5.
            expandRow.setRow(expandRow.getRow() + type * moveSize);
        }
    }

    /**
     * Walks parent links up to the top-level row. The recursion depth equals the nesting depth of
     * the row.
     */
    private ExpandRow getRootRow(ExpandRow filterRow) {
        if (filterRow.getParent() == null) {
            return filterRow;
        }
        return getRootRow(filterRow.getParent());
    }

    private boolean checkReachMaxShowEntry(int needToShowSize, Boolean clearAll) {
        List<String> colKeyList = getDynamicKeyMapping().getColKeyList();
        int colSize = colKeyList.size();
        if (clearAll) {
            // With clearAll the grid is rebuilt, so only the rows about to be shown count toward
            // the limit. For example, 70 columns by 100000 rows gives 7000000 cells, which already
            // reaches the limit because the check uses <=.
            if (MAX_LOADCELL <= colSize * needToShowSize) {
                getView().showTipNotification(ResManager.loadResFormat("\u5f53\u6b21\u67e5\u8be2\u52a0\u8f7d\u7684\u5355\u5143\u683c\u6570\u91cf\u8d85\u8fc7\u6700\u5927\u9650\u5236\uff1a%1\uff0c\u8bf7\u8c03\u6574\u9009\u62e9\u7684\u6210\u5458\u8303\u56f4\u3002", "ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin", new Object[]{MAX_LOADCELL}));
                return true;
            }
            return false;
        }
        // Otherwise the new rows are added to the rows already in entryentity1, and both the
        // before and after cell counts go into the tip.
        int rowCount = getModel().getEntryRowCount("entryentity1");
        int afterAdd = colSize * (rowCount + needToShowSize);
        if (MAX_LOADCELL <= afterAdd) {
            getView().showTipNotification(ResManager.loadResFormat("\u5f53\u6b21\u67e5\u8be2\u52a0\u8f7d\u7684\u5355\u5143\u683c\u6570\u91cf\u8d85\u8fc7\u6700\u5927\u9650\u5236\uff1a%1\uff0c \u52a0\u8f7d\u524d\uff08%2\uff09 \u52a0\u8f7d\u540e\uff08%3\uff09\uff0c\u8bf7\u8c03\u6574\u9009\u62e9\u7684\u6210\u5458\u8303\u56f4\u3002", "ExecuteAnalyseReportPlugin_31", "epm-eb-formplugin", new Object[]{MAX_LOADCELL, colSize * rowCount, afterAdd}));
            return true;
        }
        return false;
    }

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
            fillRowValueParameter.setMainDimKey((String)queryParameter.getRowDimKeys().get(loadRowParameter.getDimIndex()));
            fillRowValueParameter.setMainMember((String)loadRowParameter.getMemberList().get(loadRowParameter.getDimIndex()));
        }

        // This runs after the member-list branch, so when loading more, the cached expand
        // dimension and member replace whatever was set above.
        if (loadRowParameter.getLoadMore()) {
            fillRowValueParameter.setMainDimKey((String)this.getCache("preExpandDim", String.class));
            fillRowValueParameter.setMainMember((String)this.getCache("expandMember", String.class));
        }

        fillRowValueParameter.setExpand(loadRowParameter.getExpand());

        try {
            AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
            // The column classification is computed only when the query has none yet, and the
            // column keys must be set on the query before classify runs.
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

    private UpdateRowUnitParameter fillParams(AnalyseQueryParameter queryParameter, Map<String, Object[]> curShowDataMap, int unit) {
        UpdateRowUnitParameter updateRowUnitParameter = new UpdateRowUnitParameter();
        updateRowUnitParameter.setModelCacheHelper(queryParameter.getModelCacheHelper());
        updateRowUnitParameter.setAnalyseDataMap(curShowDataMap);
        updateRowUnitParameter.setQueryParam(queryParameter.getQueryParam());
        updateRowUnitParameter.setColKeys(this.getCurColKeyMap());
        updateRowUnitParameter.setRowControlKeys(AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(this.getRowDimKeys(), updateRowUnitParameter.getColKeys()));
        updateRowUnitParameter.setUnit(unit);
        updateRowUnitParameter.setColSettingMap(this.getSchemeColSettingMap());
        // Loads the metric display from the scheme into queryParameter; it must run before the
        // next line reads it.
        this.getMetricDisplay(queryParameter);
        updateRowUnitParameter.setMetricDisplay(queryParameter.getMetricDisplay());
        updateRowUnitParameter.setColKeyList(this.getDynamicKeyMapping().getColKeyList());
        return updateRowUnitParameter;
    }

    /**
     * Key format is each member followed by "!", then the dimension index, then the page index.
     * For example, members A and B, index 1 and page 0 give "A!B!1!0". Without a member list the
     * key is "all_!0" for page 0.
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

    private List<String> getDirectSortMember(IModelCacheHelper modelCacheHelper, String dimKey, String memberNumber) {
        List<String> directSortMembers = new ArrayList(16);
        List<Member> members;
        // Dimensions that have views are sorted within the view bound to the current business
        // model; other dimensions use the plain dimension tree.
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

    private List<String> getRowDimKeys() {
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        return rowDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
    }

    private Map<String,List<String>> getQueryDimRange(List<String> errDimInput, AnalyseQueryParameter queryParameter) {
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Collection<String> dimKeys = getDynamicKeyMapping().getPanelKeyMapping().values();
        // The row dimensions are included here, unlike the execute-record variant.
        Map<String, List<Member>> queryRange = getQueryRange(false);
        Map<String, List<String>> dimMemberNumbersMap = new HashMap(16);
        for (String dimKey : dimKeys) {
            Map<String, String> maxMonthMap = new HashMap(16);
            List<String> dimMemberNums = new ArrayList(16);
            List<Member> members = queryRange.get(dimKey);
            boolean isBPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey);
            if(CollectionUtils.isNotEmpty(members)){
                for (Member member : members) {
                    dimMemberNums.add(member.getNumber());
                    // For the budget period, the latest period number under each selected member
                    // is recorded by member number.
                    if(isBPeriod){
                        maxMonthMap.put(member.getNumber(), getMinOrMaxPeriodNumber(member, modelCacheHelper, false));
                    }
                }
            }
            // maxMonthMap is set only when there is a query parameter and at least one period
            // member, so otherwise the existing map on the query is left unchanged.
            if(isBPeriod && !maxMonthMap.isEmpty() && queryParameter != null){
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            // A dimension with no filter, or whose filter resolves to no permitted members, is
            // reported in errDimInput and left out of the result.
            if(dimMemberNums.isEmpty()){
                errDimInput.add(dimKey);
                continue;
            }
            dimMemberNumbersMap.put(dimKey, dimMemberNums);
        }
        return dimMemberNumbersMap;
    }

    private Map<String,List<Long>> getQueryDimRangeUseOfQueryExecuteRecord(int[] selectRows) {
        Map<String,List<Long>> dimMemberIdsMap = new HashMap(16);
        // Row dimensions are skipped here; rebuildRowDimensionRange then supplies them from the
        // selected rows.
        Map<String, List<Member>> queryRange = getQueryRange(true);
        for (Map.Entry<String, List<Member>> entry : queryRange.entrySet()) {
            String dimNumber = entry.getKey();
            List<Member> value = entry.getValue();
            List<Long> memberIds = dimMemberIdsMap.computeIfAbsent(dimNumber, e -> new ArrayList<>(value.size()));
            for (Member member : value) {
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
    private Map<String, List<Member>> getQueryRange(boolean isExecuteQueryRecord) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        Collection<String> dimKeys = getDynamicKeyMapping().getPanelKeyMapping().values();
        Map<String, List<MemberCondition>> schemeFilterMap = getSchemeFilterMap();
        Set<String> rowDims = getSchemeDimension().getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toSet());
        Map<String, List<Member>> queryInfo = new HashMap<>(16);
        for (String dimKey : dimKeys) {
            if(isExecuteQueryRecord && rowDims.contains(dimKey)){
                continue;
            }
            List<MemberCondition> memberConditions = schemeFilterMap.get(dimKey);
            // Dimensions without filter conditions are absent from the result, which callers treat
            // the same as an empty filter.
            if (CollectionUtils.isEmpty(memberConditions)) {
                continue;
            }
            kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
            // For a preset dimension, selecting the root means no restriction, so the dimension is
            // left out.
            if(dimension.isPreset() && containsRootMember(memberConditions, dimKey , modelCacheHelper)){
                continue;
            }
            List<Member> dimMembers = getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache, dimension, bizModelId);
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
    private List<Member> getFinalFilterMembers(List<MemberCondition> memberConditions, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, kd.epm.eb.common.cache.impl.Dimension dimension, Long bizModelId) {
        List<Member> dimMembers = new ArrayList<>(16);
        List<Member> propertyMembers = new ArrayList<>(16);
        for (MemberCondition e : memberConditions) {
            Long memberId = IDUtils.toLong(e.getId());
            // A property condition expands to every member that carries that property value
            // instead of naming a single member.
            if(e.isProp()){
                List<Member> propertyMemberList = memberPropCache.getMembersByPropValues(dimension.getId(), memberId);
                if(CollectionUtils.isNotEmpty(propertyMemberList)){
                    propertyMembers.addAll(propertyMemberList);
                }
                continue;
            }
            Member member = modelCacheHelper.getMember(dimension.getNumber(), memberId);
            if(member != null){
                dimMembers.add(member);
            }
        }
        List<Member> finalFilterMembers = new ArrayList<>(16);
        //单一成员集合和属性成员集合取交集
        if(!propertyMembers.isEmpty() && !dimMembers.isEmpty()){
            Set<Long> propertyMemberIds = propertyMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
            List<Member> intersect = dimMembers.stream().filter(e -> propertyMemberIds.contains(e.getId())).collect(Collectors.toList());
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
        // A null permission set means no permission filtering is applied; an empty set removes
        // every member.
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
        for (MemberCondition dimMember : memberConditions) {
            Member member = modelCacheHelper.getMember(number, IDUtils.toLong(dimMember.getId()));
            // The root member is recognised by having the same number as the dimension itself.
            if(member != null && number.equals(member.getNumber())) {
                return true;
            }
        }
        return false;
    }

    private void getAmountPeriods(AnalyseQueryParameter queryParameter) {
        Set<String> amountPeriod = new HashSet<>(16);
        if (needShowTotal()) {
            Object period_pre = getModel().getValue("range_pre");
            Object period_after = getModel().getValue("range_after");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            String minNumber =getMinOrMaxPeriodNumber(period_pre, modelCacheHelper, true);
            String maxNumber = getMinOrMaxPeriodNumber(period_after, modelCacheHelper, false);
            // Both ends must resolve to a period number, and the start must not sort after the
            // end.
            if (minNumber == null || maxNumber == null) {
                throw new KDBizException(ResManager.loadKDString("\u7d2f\u8ba1\u6570\u8303\u56f4\u8bbe\u7f6e\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9", "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin", new Object[0]));
            }
            // The numbers are compared as strings, so this order check holds only when period
            // numbers sort in time order as text.
            if (minNumber.compareTo(maxNumber) > 0) {
                throw new KDBizException(ResManager.loadKDString("\u7d2f\u8ba1\u6570\u8303\u56f4\u8bbe\u7f6e\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9", "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin", new Object[0]));
            }
            //构建查询期间参数的时候，将累计数的期间放入一起
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            maxMonthMap.put("amountRange", maxNumber);
            amountPeriod.add(minNumber);
            amountPeriod.add(maxNumber);
            // The accumulated period set holds both ends plus every period between them, and it is
            // cached for later loads.
            amountPeriod.addAll(getBetweenPeriods(modelCacheHelper, minNumber, maxNumber));
            cacheTotal(period_pre, period_after);
            putCache("amountPeriods",amountPeriod);
        }
        // When no total is shown, an empty set is still assigned, which clears any earlier
        // accumulated periods.
        queryParameter.setAmountPeriods(amountPeriod);
    }

    private void getMetricDisplay(AnalyseQueryParameter queryParameter) {
        if(queryParameter!= null){
            String configjsonStr = null;
            DynamicObject dynamicObject = this.getCurScheme(null);
            // metricdisplay is itself a JSON string nested in configjson, so it is parsed a second
            // time. When the scheme, configjson or key is missing, the metric display is left
            // unchanged.
            if (dynamicObject != null && StringUtils.isNotEmpty(configjsonStr = dynamicObject.getString("configjson"))) {
                Map<String, String> configJson = (Map)SerializationUtils.fromJsonString(configjsonStr, Map.class);
                String metricDisplayStr = configJson.get("metricdisplay");
                if(metricDisplayStr != null){
                    queryParameter.setMetricDisplay((Map)SerializationUtils.fromJsonString(metricDisplayStr, Map.class));
                }
            }
        }
    }

    private void cacheTotal(Object period_pre, Object period_after) {
        Map<String, String> periodRange = new HashMap(16);
        // Both period values are cast to DynamicObject, so they must be non-null period objects;
        // only their numbers are cached.
        periodRange.put("range_pre", ((DynamicObject)period_pre).getString("number"));
        periodRange.put("range_after", ((DynamicObject)period_after).getString("number"));
        this.putCache("periodRange", periodRange);
    }

    private String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        return instance.getMinOrMaxPeriodNumber(period, modelCacheHelper, isMin);    }
}
