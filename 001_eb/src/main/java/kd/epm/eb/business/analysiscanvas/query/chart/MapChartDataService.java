/*
 * Fills a map chart: for each configured area it reads the cell of that area's member and stores
 * the value and member name on the chart's map values. buildChartQueryDim collects every area
 * member into one query for the chart's model, dataset and view map. processQueryResult later
 * fetches that QueryDto by the same keys and builds the fixed members from the map dims, the
 * filter selectors and the related-query parameters. It then hands off to processChartQueryResult.
 * The map settings on the chart model stand in for per-series chart configs, so no chart config is
 * passed.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.MapValue;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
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

public class MapChartDataService extends AbstractChartDataService {

    public MapChartDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    /**
     * Handles each successful item and writes the filled chart model back into that item.
     */
    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList,
                                   List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            if (!item.isSuccess()) {
                return;
            }
            ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
            Long modelId = IDUtils.toLong(chartModel.getModel());
            Long datasetId = IDUtils.toLong(chartModel.getDataset());
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

            JSONObject dimensionViews = chartModel.getDimensionViews();
            Map<String, Long> viewMap = getViewMap(dimensionViews);
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
            Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();
            Map<String, String> fixMemberMap = genFixMemberMap(chartModel.getMap()
                    .getDims(), filterDim);
            // The fixed member map is passed with optType and calcParam to setRelQueryFixMember
            // before any cell is read.
            setRelQueryFixMember(optType, fixMemberMap, calcParam);

            // The chart config is null because this override reads only the chart's map settings.
            processChartQueryResult(chartModel, null, fixMemberMap, queryResult);
            ModelHelper.updateModel(item, chartModel);
        });
    }

    @Override
    void processChartQueryResult(ChartModel chartModel, ChartConfigModel chartConfig,
                                 Map<String, String> fixMemberMap,
                                 Map<MembersKey, BGCell> queryResult) {

        JSONObject dimensionViews = chartModel.getDimensionViews();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(chartModel.getModel()));
        List<Dimension> allDims =
                modelCache.getDimensionList(IDUtils.toLong(chartModel.getDataset()));
        List<String> sortedDimList =
                allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        String dimNumber = SysDimensionEnum.Metric.getNumber();
        // The metric member comes only from the fixed members, so the map dims or filters have to
        // name a metric. Its data type is set once for all area values.
        String memNumber = fixMemberMap.get(SysDimensionEnum.Metric.getNumber());
        long metricViewId = getViewId(dimNumber, dimensionViews);
        Member metricMember = modelCache.getMember(dimNumber, metricViewId, memNumber);

        chartModel.getMap().setDt(metricMember.getDatatype());

        String mapDimNumber = chartModel.getMap().getMapDim();

        List<MapValue> mapValues = chartModel.getMap().getMapValues();

        long mapViewId = getViewId(mapDimNumber, dimensionViews);

        mapValues.forEach(map -> {
            Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);

            // An area with no member is given 0 without reading a cell.
            if (map.getMember() == null) {
                map.setValue(0);
            } else {
                // The scope is expanded here. If it yields no members, the configured number
                // itself keys the cell and the member name is left as it was.
                List<Member> members =
                        modelCache.getMember(mapDimNumber, mapViewId, map.getMember().getNum(),
                                map.getMember().getScope());

                // The first member of the scope is placed in the cell key, so a scope that covers
                // several members still reads a single cell.
                queryCellMap.put(mapDimNumber, CollectionUtils.isNotEmpty(members)
                        ? members.get(0).getNumber() : map.getMember().getNum());
                fillMissMember(queryCellMap, sortedDimList, modelCache);
                Object value = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
                map.setValue(value);

                // The displayed name is that of the same first member used in the cell key.
                if (CollectionUtils.isNotEmpty(members)) {
                    Member member = members.get(0);
                    map.setMemberName(member.getName());
                }
            }
        });
    }

    @Override
    void buildChartQueryDim(ChartModel chartModel, Map<String, String> filterDim, List<QueryDto> dtoList,
                            AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        long modelId = IDUtils.toLong(chartModel.getModel());
        long datasetId = IDUtils.toLong(chartModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);


        JSONObject dimensionViews = chartModel.getDimensionViews();
        Map<String, Long> viewMap = getViewMap(dimensionViews);
        // Related-query dimensions are checked against the view map before the map dimension's
        // members are gathered.
        checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);
        Map<String, Set<String>> queryDim = new HashMap<>(20);

        String mapDimNumber = chartModel.getMap().getMapDim();
        long viewId = getViewId(mapDimNumber, dimensionViews);

        // Areas without a member are dropped here, which matches the 0 they receive in processing.
        List<MemberModel> memberModels = chartModel.getMap().getMapValues().stream().map(MapValue::getMember).filter(Objects::nonNull).collect(Collectors.toList());

        // All areas' scopes are expanded into one set so a single query covers every region. For
        // example, areas with scopes giving {A, B} and {B, C} request A, B and C once each.
        Set<String> mapMemberSet = new HashSet<>(16);
        for (MemberModel memberModel : memberModels) {
            List<Member> members = modelCache.getMember(mapDimNumber, viewId,
                    memberModel.getNum(), memberModel.getScope());
            members.forEach(member -> mapMemberSet.add(member.getNumber()));
        }
        queryDim.put(mapDimNumber, mapMemberSet);
        // The other dimensions come from the map dims and the filter selections. They are checked
        // against the view map and merged into the QueryDto for this model, dataset and view map.
        setOtherDim(chartModel.getMap().getDims(), filterDim, queryDim);
        checkQueryDim(queryDim, viewMap, modelCache, datasetId);
        QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
        QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
    }
}
