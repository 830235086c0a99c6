package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.report.events.SearchEvent;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 预算执行分析
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);


    private Map<String, List<ExpandRow>> expandRows;

    /**
     * 更新当前行的金额单位
     *
     * @param unit
     */
    private void updateCurEntryEntityData(String unit) {
        if (unit == null) {
            return;
        }

        // Throws NumberFormatException if the unit is not numeric. A null unit returns earlier
        // without any change.
        int toUnit = Integer.parseInt(unit);
        int curUnit = getUnit();

        if (toUnit == curUnit) {
            // 相同不需要转换
            return;
        }

        int rowCount = getModel().getEntryRowCount("entryentity1");

        // Rows are handled in batches of 5000, so groupSize + 1 is the batch count: 12000 rows
        // give 2 + 1 = 3 batches, and exactly 10000 rows give 2 - 1 + 1 = 2. With 0 rows groupSize
        // becomes -1, so the latch below starts at 0 and the wait returns at once.
        int groupSize = rowCount / 5000;
        int retainSize = rowCount % 5000;

        if (retainSize == 0) {
            groupSize--;
        }

        List<String> rowDimKeys = getRowDimKeys();
        // 获取展开缓存数据
        String curCachedExpandKey = getCurCachedExpandKey();

        // The rows are reconverted only when an expand key is cached. Otherwise only the button
        // style changes at the end.
        if (StringUtils.isNotEmpty(curCachedExpandKey)) {
            AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(),
                    getDataSetId(),
                    getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                    getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                    rowDimKeys,
                    getPageIndex(),
                    isShowEmpty());

            List<PathItem> pathItems = getPathItems();

            // The path list must not be empty, since the last item is the one being converted.
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            PathItem parentPath = pathItem.getParentPath();

            Map<String, List<String>> curQueryParam = getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
            Map<String, Object[]> curShowDataMap = new HashMap<>(16);

            // At the root path or at a path depth of 3, data is gathered from the current expand
            // keys plus every cached expand key. Otherwise the cached expanded rows are walked.
            if (parentPath == null || pathItems.size() == 3) {
                List<String> curExpandKeys = getExpandKeys(curCachedExpandKey, pathItem);

                //获取展开层级及之下的数据
                String cachedExpandKeys = getCachedExpandKeys();
                // Cached expand keys are stored joined by "&".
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
                // This is a depth-first walk. Each expanded row adds its direct children, and
                // expanded children are visited before their siblings, so members end up in
                // display order.
                for (ExpandRow expandRow : expandRows) {
                    getRelExpandedData(expandRow, tmp, curShowDataMap, curCachedExpandKey, index);
                    addRelExpandInLoop(expandRow, tmp, curShowDataMap, dimKey, members, curCachedExpandKey, index);
                }

                // The current query range of this dimension is replaced by the members collected
                // in the walk.
                curQueryParam.put(dimKey, members);

                Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap("all_!1");

                if (analyseExpandDataMap != null) {
                    curShowDataMap.putAll(analyseExpandDataMap);
                }
            }

            // With no cached data to convert, only the unit button style is refreshed and the rows
            // are left as they are.
            if (curShowDataMap.size() == 0) {
                ReportHelper.refreshBtnUnitStyle(toUnit, getView(), "btn_unit");
                return;
            }

            queryParameter.setQueryParam(curQueryParam);

            UpdateRowUnitParameter updateRowUnitParameter = fillParams(queryParameter, curShowDataMap, toUnit);

            // The latch holds one count per 5000-row batch, matching the groupSize passed to the
            // thread service.
            CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);

            ExecAnalyseThreadService.getInstance().createUpdateRowUnitProcessThread(getView(), countDownLatch, updateRowUnitParameter, rowCount, groupSize);

            boolean isNotTimeOut;

            try {
                // The wait is capped at 10 minutes. A timeout is only logged, and the grid is
                // still refreshed below with whatever rows were converted by then.
                isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                // An interrupted wait aborts the operation with a business exception that carries
                // the interrupt message.
                throw new KDBizException(e.getMessage());
            }

            if (!isNotTimeOut) {
                log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowUnitProcessTask is timeout");
            }

            // The entry cache and view are pushed only after the batch threads finish or time out.
            // Grid colours are then applied again.
            DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");
            getModel().updateEntryCache(entity);
            getView().updateView("entryentity1");

            setEntryGridColor(null);
        }

        ReportHelper.refreshBtnUnitStyle(toUnit, getView(), "btn_unit");
    }

    private void addRelExpandInLoop(ExpandRow expandRow, List<String> tmp, Map<String, Object[]> curShowDataMap, String dimKey,
                                    List<String> members, String curCachedExpandKey, int index) {
        List<ExpandRow> relExpandRows = getCachedRelExpandRows();
        // Collectors.toMap throws IllegalStateException if two cached rows share the same member.
        Map<String, ExpandRow> collect = relExpandRows.stream().collect(Collectors.toMap(ExpandRow::getMember, e -> e));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // This gets only the direct children of the expanded member. Recursion goes deeper only
        // through children that are themselves in the cached expanded rows.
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

    private void getRelExpandedData(ExpandRow expandRow, List<String> memberList, Map<String, Object[]> curShowDataMap, String curCachedExpandKey, int index) {
        String member = expandRow.getMember();
        // This overwrites the caller's list in place. After the walk, the shared list holds the
        // last member visited at that index.
        memberList.set(index, member);
        // The expand key is the member path joined by "!", then the row dimension index and a
        // trailing "!". For example, members [A, B] with index 1 give "A!B!1!".
        String expandKey = String.join("!", memberList) + "!" + index + "!";
        List<String> curExpandKeys;

        // If the current expand key lies under this row, its keys are used. Otherwise only the
        // single lexicographically greatest cached key with this prefix is taken, and nothing is
        // taken if none matches.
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

    private Map<Long, SchemeColSetting> getSchemeColSettingMap() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        // Collectors.toMap throws if two column settings share an id.
        return schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e));
    }

    /**
     * 切换显示信息
     *
     * @param showType
     */
    private Boolean updateCurEntryEntityMembers(MemberShowType showType) {

        // Returns false when nothing changed, and true only after the rows have been rewritten and
        // the grid refreshed.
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

        // The batch size is passed explicitly and must stay equal to the 5000 used to compute
        // groupSize.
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

    private Set<String> getAllF7Keys() {
        // Returns a new set, so changes to it do not reach the panel key mapping.
        Set<String> allF7Keys = new HashSet<>(16);
        DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        allF7Keys.addAll(queryParam.keySet());
        return allF7Keys;
    }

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
            getView().showTipNotification(ResManager.loadResFormat("维度[%1]不能为空或含有根成员或成员无权，请重新选择", "ExecuteAnalyseReportPlugin_9",
                    "epm-eb-formplugin", new Object[]{String.join("]、[", errDimInput)}));
            return;
        }

        putCache("baseQueryParam", queryParam);

        getAmountPeriods(queryParameter);
        putCache("maxMonthMap", queryParameter.getMaxMonthMap());

        //清除缓存的指标数据
        clearCacheAnalyseData();

        //更新表头
        updateGridColumns();

        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));

        updateRowDims(queryParam, queryParameter, datasets);
        // The initial and current query ranges start out as the same filtered map.
        putCache("initQueryParam", queryParam);
        putCache("curQueryParam", queryParam);

        Map<String, Object[]> analyseDataMap = getAnalyseDataMap(queryParameter, datasets);

        //清除展开优化缓存
        removeExpandOptimizationCaches();
        LoadRowParameter loadRowParameter = new LoadRowParameter(analyseDataMap, null, 0);

        //4. 初始化行
        initRows(queryParameter, loadRowParameter);

        //6. 更新行维快捷面板
        updateDefaultPathPanel();
    }


    private Map<String, Object[]> getAnalyseDataMap(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();

        SchemeDimension schemeDimension = getSchemeDimension();
        preDealParameter(schemeDimension, queryParameter);

        //过滤掉不存在的数据
        filterExistData(queryParameter.getQueryParam(), schemeDimension.getPageDimensions(), queryParameter.getModelCacheHelper(), datasets);
        filterExistData(queryParameter.getQueryParam(), schemeDimension.getColDimensions(), queryParameter.getModelCacheHelper(), datasets);

        filterRefPeriod(queryParameter.getRefPeriods(), queryParameter.getModelCacheHelper(), datasets);
        filterRangeData(queryParameter, datasets);

        // If some dimension has no member left and there are no reference periods, the result is
        // empty and no query runs.
        if (!instance.isAllDimExistMember(queryParameter)) {
            if (queryParameter.getRefPeriods() == null || queryParameter.getRefPeriods().size() == 0) {
                return new HashMap<>(16);
            }
        }

        // Column permissions are filtered only when the page dimension permission filter returns
        // false.
        if (!instance.filterPageDimPerm(queryParameter)) {
            instance.filterColDimPerm(queryParameter, needShowTotal());
        }

        if (!instance.isAllColNotHasPerm("#", queryParameter)) {
            // An empty member list on the column dimension yields an empty map instead of a query.
            if ((queryParameter.getQueryParam().get(queryParameter.getColDimKey())).size() != 0) {
                List<Object[]> analyseData;
                try {
                     analyseData = instance.getAnalyseData(queryParameter);
                } catch (Exception ex) {
                    String errMessage = ex.getMessage();
                    // An OLAP error whose message ends with "#ComputingContext100" is reported as
                    // a range that is too large. The original exception is logged before the
                    // rethrow.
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

    private void filterRefPeriod(List<String> refPeriods, IModelCacheHelper modelCacheHelper, List<Dataset> datasets) {
        if (refPeriods == null) {
            return;
        }

        Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, refPeriods, SysDimensionEnum.BudgetPeriod.getNumber());
        // This narrows the caller's list in place, keeping only periods that have data in the
        // datasets.
        refPeriods.retainAll(existMembers);

    }

    private void filterRangeData(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        Set<String> amountPeriods = queryParameter.getAmountPeriods();

        if (amountPeriods == null) {
            return;
        }


        // When reference amount periods are present, the amount periods are left unfiltered.
        if (queryParameter.getReferAmountPeriods() != null
                && queryParameter.getReferAmountPeriods().size() != 0) {
            return;
        }

        Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(
                queryParameter.getModelCacheHelper().getModelobj(),
                datasets,
                queryParameter.getColDimKey(),
                amountPeriods);

        // Amount periods are replaced by those that have data on the column dimension.
        queryParameter.setAmountPeriods(existDataMember);
    }


    private void preDealParameter(SchemeDimension schemeDimension, AnalyseQueryParameter queryParameter) {
        List<String> rowDimKeys = schemeDimension.getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> pageDimKeys = schemeDimension.getPageDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> colDimKeys = schemeDimension.getColDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());

        queryParameter.setRowDimKeys(rowDimKeys);
        queryParameter.setPageDimKeys(pageDimKeys);
        // Only the first column dimension is used as the column key. An empty column dimension
        // list throws IndexOutOfBoundsException.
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
        // A null value is passed on unchanged.
        Boolean needSplit = (Boolean) getValue("splitquery", null);
        queryParameter.setNeedSplit(needSplit);
        Boolean checkDimPerm = (Boolean) getValue("checkdimperm", null);
        queryParameter.setCheckDimPerm(checkDimPerm);

        queryParameter.setColSettings(getSchemeColSettings(null));
        getMetricDisplay(queryParameter);
    }

    /**
     * This is a reduced form of preDealParameter. It sets no dimension keys, paging or column type
     * groups.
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

    private String getNextPageStartRow() {
        return getPageCache().get("nextPageStartRow");
    }

    private void cacheNextPageStartRow(String nextPageStartRow) {
        getPageCache().put("nextPageStartRow", nextPageStartRow);
    }

    private void increasePageIndex() {
        int index = getPageIndex();
        IPageCache pageCache = getPageCache();
        index++;
        pageCache.put("pageIndex", String.valueOf(index));
    }

    private int getPageIndex() {
        // The page index defaults to 1 when nothing is cached. A non-numeric cached value makes
        // parseInt throw.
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
        for (Dimension pageDimension : pageDimensions) {

            String number = pageDimension.getNumber();

            // Dimensions in NOT_REMOVE_PAGE_DIMS keep their full member range.
            if (ExecAnalyseConstant.NOT_REMOVE_PAGE_DIMS.contains(number)) {
                continue;
            }

            // Every other dimension must have an entry in queryParam. Its list is narrowed in
            // place to members that have data.
            List<String> memberList = queryParam.get(number);
            Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, memberList, number);

            memberList.retainAll(existMembers);
        }
    }

}
