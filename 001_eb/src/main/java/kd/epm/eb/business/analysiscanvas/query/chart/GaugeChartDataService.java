/*
 * Turns gauge chart settings into OLAP query dimensions, then turns the query results back into
 * gauge series and split values. buildChartQueryDim and buildSplitQueryDim merge member sets into
 * the QueryDto taken from dtoList for a model, dataset and view map. processChartQueryResult and
 * processQuerySplitResult then read single cells from the query result of the QueryDto found for
 * those same keys. The two sides therefore have to resolve members from the same settings. Each
 * method resolves member numbers and scopes through the model cache of the chart's model.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.ChartAxisModel;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.ChartSerialModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SplitConfig;
import kd.epm.eb.business.analysiscanvas.model.SplitModel;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 仪表盘
 */
public class GaugeChartDataService extends AbstractChartDataService {
    public GaugeChartDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    void processChartQueryResult(ChartModel chartModel, ChartConfigModel chartConfig,
                                 Map<String, String> fixMemberMap,
                                 Map<MembersKey, BGCell> queryResult) {
        // The dataset's dimension numbers, in the cache's order, are passed with every cell map to
        // fillMissMember and getCellValue.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(chartModel.getModel()));
        List<Dimension> allDims =
                modelCache.getDimensionList(IDUtils.toLong(chartModel.getDataset()));
        List<String> sortedDimList =
                allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        // Series are appended to the list already on the model rather than replacing it. A null
        // list is created and set first.
        List<ChartSerialModel> serValList = chartModel.getSerVals();
        if (serValList == null) {
            serValList = new ArrayList<>(16);
            chartModel.setSerVals(serValList);
        }

        // The metric view is looked up on its own because every series reads the metric member's
        // data type.
        JSONObject dimensionViews = getDimensionView(chartModel, chartConfig);
        String dimNumber = SysDimensionEnum.Metric.getNumber();
        long metricViewId = getViewId(dimNumber, dimensionViews);

        String serialDim = chartConfig.getSerDim();
        long viewId = getViewId(serialDim, dimensionViews);
        List<Member> memberList = new ArrayList<>(16);
        // When a drill member is set, the series are the members returned for it under
        // RangeEnum.DIRECTSUB_EXCLUDE, and the configured series members are ignored.
        if (StringUtils.isNotBlank(chartModel.getDrillMem())) {
            List<Member> members = modelCache.getMember(serialDim, viewId, chartModel.getDrillMem(),
                    RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
            memberList.addAll(members);
        } else {
            // Each configured member is expanded by its own scope, so overlapping scopes can
            // return the same member more than once. Duplicates are dropped below.
            List<MemberModel> serialMems = chartConfig.getSerMems();
            for (MemberModel mem : serialMems) {
                memberList.addAll(modelCache.getMember(serialDim, viewId, mem.getNum(), mem.getScope()));
            }
        }

        // Keyed by member number in insertion order, so the first occurrence of each member wins
        // and series keep the order in which members were resolved. For example, scopes that yield
        // A, A1, A2 and then A1 again give three series: A, A1, A2.
        Map<String, ChartSerialModel> serialModelMap = new LinkedHashMap<>(memberList.size());
        memberList.forEach(serialMem -> {
            String serialNumber = serialMem.getNumber();
            if (!serialModelMap.containsKey(serialNumber)) {
                Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
                queryCellMap.put(serialDim, serialNumber);
                fillMissMember(queryCellMap, sortedDimList, modelCache);
                // The metric number is taken from the cell map after filling. The data type
                // therefore follows whichever metric the fixed members or fillMissMember placed
                // there.
                Member metricMember = modelCache.getMember(dimNumber, metricViewId, queryCellMap.get(dimNumber));
                Object value = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
                ChartAxisModel model = new ChartAxisModel();
                model.setName(serialMem.getName());
                model.setNum(serialNumber);
                model.setLeaf(serialMem.isLeaf());
                model.setValue(value);
                model.setDt(metricMember.getDatatype());
                ChartSerialModel serialModel = new ChartSerialModel();
                serialModel.setSerial(serialMem.getName());
                serialModel.setType(chartModel.getType());
                // A gauge series holds exactly one axis point: the single cell value of its
                // member.
                serialModel.setAxisList(Collections.singletonList(model));
                serialModelMap.put(serialNumber,serialModel);
            }
        });
        serValList.addAll(serialModelMap.values());
    }

    @Override
    void buildChartQueryDim(ChartModel chartModel, Map<String, String> filterDim, List<QueryDto> dtoList,
                            AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {

        // A chart with no config adds nothing to any query.
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }

        long modelId = IDUtils.toLong(chartModel.getModel());
        long datasetId = IDUtils.toLong(chartModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        chartModel.getChartConfig().forEach(chartConfig -> {

            JSONObject dimensionViews = getDimensionView(chartModel, chartConfig);
            Map<String, Long> viewMap = getViewMap(dimensionViews);
            // checkRelQueryDim gets the operation type and calcParam for each config's view map
            // before that config's dimensions are built.
            checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);

            Map<String, Set<String>> queryDim = new HashMap<>(20);
            String serialDim = chartConfig.getSerDim();
            long serialViewId = getViewId(serialDim, dimensionViews);

            // Every configured scope is expanded, and the results are merged into one set for the
            // series dimension, so members shared by several scopes are requested once.
            chartConfig.getSerMems().forEach(memberModel -> {
                List<Member> member = modelCache.getMember(serialDim, serialViewId, memberModel.getNum(), memberModel.getScope());
                Set<String> memberSet = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                if (queryDim.containsKey(serialDim)) {
                    memberSet.addAll(queryDim.get(serialDim));
                }
                Set<String> querySet = queryDim.computeIfAbsent(serialDim, k -> new HashSet<>(memberSet.size()));
                querySet.addAll(memberSet);
            });

            // The other dimensions come from the config's dims and the filter selections. The
            // whole map is checked against the view map before merging.
            setOtherDim(chartConfig.getDims(), filterDim, queryDim);
            checkQueryDim(queryDim, viewMap, modelCache, datasetId);
            // The QueryDto is obtained from dtoList by model, dataset and view map, and this
            // config's dimensions are merged into it.
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
            QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
        });

    }


    /**
     * 仪表板分割数据处理
     */
    public void processQuerySplitResult(List<CustomItem> itemList,
                                        List<QueryDto> dtoList) {
        // Items not marked successful are skipped.
        itemList.forEach(item -> {
            if (!item.isSuccess()) {
                return;
            }
            List<SplitConfig> splitConfigs = ModelHelper.getSplitConfigs(item);
            splitConfigs.forEach(config -> {
                SplitModel splitModel = config.getSplitModel();
                // A split without a model is not queried and keeps its existing num.
                if (splitModel == null || splitModel.getModel() == null) {
                    return;
                }
                Long modelId = IDUtils.toLong(splitModel.getModel());
                Long datasetId = IDUtils.toLong(splitModel.getDataset());
                // Splits use an empty filter map, matching buildSplitQueryDim, so only the split's
                // own dims fix members.
                Map<String, String> filterDim = new HashMap<>();
                JSONObject dimensionViews = splitModel.getDimensionViews();
                Map<String, Long> viewMap = getViewMap(dimensionViews);
                QueryDto queryDto =
                        QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();
                Map<String, String> fixMemberMap = genFixMemberMap(splitModel.getDims(), filterDim);
                Object value = getSplitQueryResult(splitModel, fixMemberMap, queryResult, viewMap);
                // The single cell value becomes the split's num.
                config.setNum(value);
            });
            // The split configs, now carrying values and member names, are written back into the
            // item's gaugeConfig under "splits".
            item.getC().getJSONObject("gaugeConfig").put("splits", splitConfigs);
        });
    }


    /**
     * Reads one cell for a split. The configured member number goes on the split dimension, and
     * the scope is expanded only to take the first member's name. The split dimension needs an
     * entry in viewMap, and the scope must resolve to at least one member.
     */
    private Object getSplitQueryResult(SplitModel splitModel,
                                       Map<String, String> fixMemberMap,
                                       Map<MembersKey, BGCell> queryResult,
                                       Map<String, Long> viewMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(splitModel.getModel()));
        List<Dimension> allDims =
                modelCache.getDimensionList(IDUtils.toLong(splitModel.getDataset()));
        List<String> sortedDimList =
                allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        String dim = splitModel.getDim();
        long viewId = viewMap.get(dim);
        MemberModel member = splitModel.getMember();
        List<Member> members = modelCache.getMember(dim, viewId, member.getNum(), member.getScope());
        String serialNumber = member.getNum();
        Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
        queryCellMap.put(dim, serialNumber);
        fillMissMember(queryCellMap, sortedDimList, modelCache);
        splitModel.setMemName(members.get(0).getName());
        return getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
    }

    /**
     * Adds each split's expanded member set and other dims to the QueryDto for its model, dataset
     * and view map. Like processing, it passes an empty filter map.
     */
    public void buildSplitQueryDim(List<CustomItem> itemList,
                                   List<QueryDto> dtoList) {
        itemList.forEach(item -> {
            if (!item.isSuccess()) {
                return;
            }
            List<SplitConfig> splitConfigs = ModelHelper.getSplitConfigs(item);
            // The try wraps the whole loop over one item's splits. An AnalysisCanvasException
            // stops that item's remaining splits and records a code and message on the item. Later
            // items are still processed.
            try {
                splitConfigs.forEach(config -> {
                    SplitModel splitModel = config.getSplitModel();

                    if (splitModel == null || splitModel.getModel() == null) {
                        return;
                    }
                    Long modelId = IDUtils.toLong(splitModel.getModel());

                    Long datasetId = IDUtils.toLong(splitModel.getDataset());

                    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(modelId));
                    JSONObject dimensionViews = splitModel.getDimensionViews();
                    Map<String, Long> viewMap = getViewMap(dimensionViews);

                    Map<String, Set<String>> queryDim = new HashMap<>(20);
                    String serialDim = splitModel.getDim();
                    long serialViewId = getViewId(serialDim, dimensionViews);
                    List<Member> member = modelCache.getMember(serialDim, serialViewId,
                            splitModel.getMember().getNum(),
                            splitModel.getMember().getScope());
                    Set<String> memberSet =
                            member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    Set<String> querySet =
                            queryDim.computeIfAbsent(serialDim,
                                    k -> new HashSet<>(memberSet.size()));
                    querySet.addAll(memberSet);

                    setOtherDim(splitModel.getDims(), new HashMap<>(), queryDim);
                    checkQueryDim(queryDim, viewMap, modelCache, datasetId);

                    QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId,
                            viewMap, dtoList);

                    QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
                });
            } catch (AnalysisCanvasException e) {
                // A missing exception code is stored as 1.
                item.setCode(e.getCode() != null ? e.getCode() : 1);
                item.setMsg(e.getMessage());
            }
        });
    }

}
