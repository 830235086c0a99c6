/*
 * Builds the queries behind bar and line charts on an analysis canvas, then turns the query
 * results into chart series. buildChartQueryDim works through each chart configuration. For each
 * one it gathers the axis members (or the direct children of a drill member), the series members
 * and the other dimensions into one dimension-to-members map, checks that map and merges it into a
 * QueryDto in the shared list. processChartQueryResult later expands the same members again. For
 * each distinct series member and each distinct axis member it completes a cell coordinate, reads
 * the value from the query result and records it with the metric data type.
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
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Bar and line charts share this logic; the chart type only reaches the output through the series
 * type copied from the chart configuration.
 */
public class BarLineChartDataService extends AbstractChartDataService {

    public BarLineChartDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    public void processChartQueryResult(ChartModel chartModel, ChartConfigModel chartConfig, Map<String, String> fixMemberMap, Map<MembersKey, BGCell> queryResult) {
        // Dimension numbers keep the dataset's dimension order, and the cell helpers below use
        // that order when filling defaults and locating values.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(chartModel.getModel()));
        List<Dimension> allDims = modelCache.getDimensionList(IDUtils.toLong(chartModel.getDataset()));
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        List<ChartSerialModel> serValList = chartModel.getSerVals();
        // A missing series list is created and attached first, because results are only added to
        // it at the end; series already in the list are kept.
        if (serValList == null) {
            serValList = new ArrayList<>(16);
            chartModel.setSerVals(serValList);
        }
        JSONObject dimensionViews = this.getDimensionView(chartModel, chartConfig);
        //行轴维和成员
        String horDim = chartModel.getHorDim();
        long horViewId = this.getViewId(horDim, dimensionViews);
        List<MemberModel> horMems = chartModel.getHorMems();
        //系列维和成员
        String serialDim = chartConfig.getSerDim();
        long serialViewId = this.getViewId(serialDim, dimensionViews);
        List<MemberModel> serialMems = chartConfig.getSerMems();
        // Series are keyed by member number in first-seen order, so overlapping scopes give one
        // series per member. If member A is configured with its children and child A1 is also
        // listed, A1 is produced once.
        Map<String, ChartSerialModel> serialModelMap = new LinkedHashMap<>(serialMems.size());
        for (MemberModel mem : serialMems) {
            List<Member> memberList = modelCache.getMember(serialDim, serialViewId, mem.getNum(), mem.getScope());
            memberList.forEach(serialMem -> {
                String serialNumber = serialMem.getNumber();
                //系列去重
                if (!serialModelMap.containsKey(serialNumber)) {
                    //每个系列对应一个bgcell
                    Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
                    queryCellMap.put(serialDim, serialNumber);
                    //每个轴对应一个bgcell
                    Map<String, ChartAxisModel> axisMap = new LinkedHashMap<>(horMems.size());
                    //取当前行轴维成员
                    List<Member> horMemberList = new ArrayList<>(16);
                    // A drill member replaces the configured axis members with its direct
                    // children, excluding itself. buildChartQueryDim uses the same rule, so the
                    // cells read here match the cells queried.
                    if (StringUtils.isNotBlank(chartModel.getDrillMem())) {
                        //取钻取的下一层
                        List<Member> members = modelCache.getMember(horDim, horViewId, chartModel.getDrillMem(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                        horMemberList.addAll(members);
                    } else {
                        for (MemberModel horMem : horMems) {
                            horMemberList.addAll(modelCache.getMember(horDim, horViewId, horMem.getNum(), horMem.getScope()));
                        }
                    }
                    //取指标数据类型
                    final String dimNumber = SysDimensionEnum.Metric.getNumber();
                    // The metric is taken from each point's members once the axis member and the
                    // default members are set.
                    long metricViewId = this.getViewId(dimNumber, dimensionViews);
                    //处理数据
                    horMemberList.forEach(horMember -> {
                        String horMemNumber = horMember.getNumber();
                        //键值不重覆
                        if (!axisMap.containsKey(horMemNumber)) {
                            // The axis entry overwrites the previous axis member in this series'
                            // coordinate. Defaults are filled only after that, so they apply only
                            // to dimensions still unset.
                            queryCellMap.put(horDim, horMemNumber);
                            //将未设置的维度成员设置默认成员
                            this.fillMissMember(queryCellMap, sortedDimList, modelCache);
                            // The metric is read from the completed coordinate, so its data type
                            // comes from the fixed or default metric member, whichever filled the
                            // map.
                            Member metricMember = modelCache.getMember(dimNumber, metricViewId, queryCellMap.get(dimNumber));
                            // The value is looked up in queryResult using the coordinate ordered
                            // by the dataset's dimensions.
                            Object value = this.getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
                            ChartAxisModel model = new ChartAxisModel();
                            model.setName(horMember.getName());
                            model.setNum(horMemNumber);
                            model.setLeaf(horMember.isLeaf());
                            model.setValue(value);
                            model.setDt(metricMember.getDatatype());
                            axisMap.put(horMemNumber, model);
                        }
                    });
                    ChartSerialModel serialModel = new ChartSerialModel();
                    serialModel.setSerial(serialMem.getName());
                    serialModel.setType(chartConfig.getType());
                    // The axis list follows first-seen order of axis members and holds at most one
                    // point per member number.
                    serialModel.setAxisList(Lists.newArrayList(axisMap.values()));
                    serialModelMap.put(serialNumber, serialModel);
                }
            });
        }
        // New series go after any series already in the list, in series-member order.
        serValList.addAll(serialModelMap.values());
    }

    @Override
    void buildChartQueryDim(ChartModel chartModel, Map<String, String> filterDim, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        //图表配置项为空，直接返回
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            // Without configurations nothing is added to dtoList.
            return;
        }
        long modelId = IDUtils.toLong(chartModel.getModel());
        long datasetId = IDUtils.toLong(chartModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        //行轴上的维度和成员
        Map<String, Set<String>> horQueryDim = new HashMap<>(20);
        if (StringUtils.isNotBlank(chartModel.getDrillMem())) {
            //有钻取成员，取钻取成员的下一层
            JSONObject dimensionViews = this.getDimensionView(chartModel, chartModel.getChartConfig().get(0));
            String horDim = chartModel.getHorDim();
            long horViewId = this.getViewId(horDim, dimensionViews);
            List<Member> member = modelCache.getMember(horDim, horViewId, chartModel.getDrillMem(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
            Set<String> memberSet = member.stream().map(Member::getNumber).collect(Collectors.toSet());
            horQueryDim.put(horDim, memberSet);
        } else {
            JSONObject dimensionViews = this.getDimensionView(chartModel, chartModel.getChartConfig().get(0));
            //满足条件的行轴维度和成员
            String horDim = chartModel.getHorDim();
            long horViewId = this.getViewId(horDim, dimensionViews);
            chartModel.getHorMems().forEach(memberModel -> {
                List<Member> member = modelCache.getMember(horDim, horViewId, memberModel.getNum(), memberModel.getScope());
                Set<String> memberSet = member.stream().map(Member::getNumber).collect(Collectors.toSet());
                // Members from all configured axis entries are unioned into one set, so
                // overlapping scopes query each member once.
                Set<String> querySet = horQueryDim.computeIfAbsent(horDim, k -> new HashSet<>(memberSet.size()));
                querySet.addAll(memberSet);
            });
        }
        chartModel.getChartConfig().forEach(chartConfig -> {
            JSONObject dimensionViews = this.getDimensionView(chartModel, chartConfig);
            Map<String, Long> viewMap = this.getViewMap(dimensionViews);
            // Relation checks run per configuration with that configuration's own view map, before
            // its query map is built.
            this.checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);
            Map<String, Set<String>> queryDim = new HashMap<>(20);
            //先加入行轴维度和成员
            queryDim.putAll(horQueryDim);
            //承载系列的维度
            String serialDim = chartConfig.getSerDim();
            long serialViewId = this.getViewId(serialDim, dimensionViews);
            chartConfig.getSerMems().forEach(memberModel -> {
                List<Member> member = modelCache.getMember(serialDim, serialViewId, memberModel.getNum(), memberModel.getScope());
                Set<String> memberSet = member.stream().map(Member::getNumber).collect(Collectors.toSet());
                // When the series dimension already has members, for example from an earlier
                // series entry or because it is also the axis dimension, those members are
                // combined with the new ones.
                if (queryDim.containsKey(serialDim)) {
                    memberSet.addAll(queryDim.get(serialDim));
                }
                Set<String> querySet = queryDim.computeIfAbsent(serialDim, k -> new HashSet<>(memberSet.size()));
                querySet.addAll(memberSet);
            });
            //取其他维
            this.setOtherDim(chartConfig.getDims(), filterDim, queryDim);
            //检查查询维度和成员
            this.checkQueryDim(queryDim, viewMap, modelCache, datasetId);
            // The query map is merged into the QueryDto chosen for this model, dataset and view
            // map from dtoList. Several configurations may therefore add to the same list through
            // the helper.
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
            QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
        });
    }

}
