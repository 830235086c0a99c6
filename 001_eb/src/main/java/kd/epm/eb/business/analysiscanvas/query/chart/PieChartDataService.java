/*
 * Builds the data of pie, annular and progress charts. For each chart configuration,
 * buildChartQueryDim expands the chosen series members through the model cache and adds the other
 * and filter dimensions. It then merges them into a QueryDto shared with other items on the same
 * model, dataset and views. For one configuration, processChartQueryResult reads one cell per
 * distinct series member from a query result and appends one ChartSerialModel to the chart's
 * series list.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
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
import kd.epm.eb.business.analysiscanvas.model.ChartAxisModel;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.ChartSerialModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Pie, annular and progress charts: each configuration is one series whose points are the members
 * of its series dimension; there is no horizontal axis.
 */
public class PieChartDataService extends AbstractChartDataService {

    public PieChartDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    void buildChartQueryDim(ChartModel chartModel, Map<String, String> filterDim, List<QueryDto> dtoList,
                            AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // With no configuration there is nothing to query, and dtoList is left as it was.
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        long modelId = IDUtils.toLong(chartModel.getModel());
        long datasetId = IDUtils.toLong(chartModel.getDataset());
        // One model cache serves every configuration because all of them share the chart's model
        // and dataset; only the views can differ per configuration.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        chartModel.getChartConfig().forEach(chartConfig -> {
            JSONObject dimensionViews = this.getDimensionView(chartModel, chartConfig);
            Map<String, Long> viewMap = this.getViewMap(dimensionViews);
            this.checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);
            Map<String, Set<String>> queryDim = new HashMap<>(20);
            // 系列维度的成员即为饼图的各扇区
            String serialDim = chartConfig.getSerDim();
            long serialViewId = this.getViewId(serialDim, dimensionViews);
            // Each member entry expands by its scope, so one entry can add several member numbers;
            // the HashSet keeps each number once when two entries expand to overlapping members.
            chartConfig.getSerMems().forEach(memberModel -> {
                List<Member> members = modelCache.getMember(serialDim, serialViewId, memberModel.getNum(), memberModel.getScope());
                Set<String> memberSet = members.stream().map(Member::getNumber).collect(Collectors.toSet());
                queryDim.computeIfAbsent(serialDim, k -> new HashSet<>(memberSet.size())).addAll(memberSet);
            });
            //取其他维
            this.setOtherDim(chartConfig.getDims(), filterDim, queryDim);
            //检查查询维度和成员
            this.checkQueryDim(queryDim, viewMap, modelCache, datasetId);
            // Configurations with equal model, dataset and views get the same QueryDto, so their
            // dimensions are unioned instead of queried twice; a different view map adds a new
            // entry to dtoList.
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
            QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
        });
    }

    @Override
    void processChartQueryResult(ChartModel chartModel, ChartConfigModel chartConfig, Map<String, String> fixMemberMap,
                                 Map<MembersKey, BGCell> queryResult) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(chartModel.getModel()));
        List<Dimension> allDims = modelCache.getDimensionList(IDUtils.toLong(chartModel.getDataset()));
        // Dimension numbers in the dataset's order; both fillMissMember and getCellValue receive
        // this order when building the cell to read.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        List<ChartSerialModel> serValList = chartModel.getSerVals();
        // The series list is created when absent and kept on the chart, so each configuration
        // processed for this chart appends its own series instead of replacing earlier ones.
        if (serValList == null) {
            serValList = new ArrayList<>(16);
            chartModel.setSerVals(serValList);
        }
        JSONObject dimensionViews = this.getDimensionView(chartModel, chartConfig);
        String serialDim = chartConfig.getSerDim();
        long serialViewId = this.getViewId(serialDim, dimensionViews);
        List<MemberModel> serialMems = chartConfig.getSerMems();

        Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
        //取指标数据类型
        String metricNumber = SysDimensionEnum.Metric.getNumber();
        long metricViewId = this.getViewId(metricNumber, dimensionViews);
        // When this lookup finds no metric member, dataType stays null on every point of the
        // series.
        Member metricMember = modelCache.getMember(metricNumber, metricViewId, queryCellMap.get(metricNumber));
        String dataType = metricMember == null ? null : metricMember.getDatatype();

        // 同一成员经由多个范围取到时只保留一次
        Map<String, ChartAxisModel> axisMap = new LinkedHashMap<>(serialMems.size());
        for (MemberModel mem : serialMems) {
            List<Member> memberList = modelCache.getMember(serialDim, serialViewId, mem.getNum(), mem.getScope());
            memberList.forEach(serialMem -> {
                String serialNumber = serialMem.getNumber();
                // Skips a number that already has a point. For example, if entries X and Y both
                // expand to member Z, Z gets one point, with the value read when it was first
                // seen.
                if (axisMap.containsKey(serialNumber)) {
                    return;
                }
                // queryCellMap is reused across rounds, so only the series dimension is reset here
                // before the value is read.
                queryCellMap.put(serialDim, serialNumber);
                this.fillMissMember(queryCellMap, sortedDimList, modelCache);
                Object value = this.getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
                ChartAxisModel model = new ChartAxisModel();
                model.setName(serialMem.getName());
                model.setNum(serialNumber);
                model.setLeaf(serialMem.isLeaf());
                model.setValue(value);
                model.setDt(dataType);
                axisMap.put(serialNumber, model);
            });
        }
        // When the cache has no such dimension, the series name falls back to the dimension
        // number.
        Dimension dimension = modelCache.getDimension(serialDim);
        ChartSerialModel serialModel = new ChartSerialModel();
        serialModel.setSerial(dimension == null ? serialDim : dimension.getName());
        serialModel.setType(chartConfig.getType());
        // The LinkedHashMap keeps the points in the order the expanded members were first seen.
        serialModel.setAxisList(Lists.newArrayList(axisMap.values()));
        serValList.add(serialModel);
    }
}
