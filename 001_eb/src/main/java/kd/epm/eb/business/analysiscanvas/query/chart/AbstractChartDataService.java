/*
 * Drives the two query phases for analysis canvas charts: it loops over the chart items, catches
 * per-item query errors and leaves chart-specific work to subclasses. buildQueryDim hands each
 * chart and its selector filters to buildChartQueryDim. processQueryResult runs after the
 * QueryDtos hold results and walks each chart configuration. For each one it finds the QueryDto by
 * model, dataset and view map, builds the fixed members and calls processChartQueryResult, then
 * writes the chart back once. Both abstract hooks are package-private, so their implementations
 * must live in this package.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 分析画布图表数据处理
 */
public abstract class AbstractChartDataService extends AbstractDataService {

    public AbstractChartDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            // The chart is read before the try block, so only failures raised while building the
            // query dimensions become an item error.
            ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
            try {
                this.buildChartQueryDim(chartModel, filterDim, dtoList, optType, calcParam);
            } catch (AnalysisCanvasException e) {
                // A null code falls back to 1, and the loop then moves on to the next item.
                item.setCode(e.getCode() != null ? e.getCode() : 1);
                item.setMsg(e.getMessage());
            }
        });
    }

    /**
     * 构建图表查询维度和成员
     */
    abstract void buildChartQueryDim(ChartModel chartModel, Map<String, String> filterDim, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            if (!item.isSuccess()) {
                return;
            }
            ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
            Long modelId = IDUtils.toLong(chartModel.getModel());
            Long datasetId = IDUtils.toLong(chartModel.getDataset());
            //构建过滤条件
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
            // A chart with no configurations returns before its series are reset and before
            // updateModel, so its stored model stays as it was.
            if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
                return;
            }
            //每次置空
            chartModel.setSerVals(null);
            // Series values are cleared once per item, before the loop. Every configuration's
            // processChartQueryResult then appends to the same fresh list rather than to stale
            // data.
            chartModel.getChartConfig().forEach(chartConfig -> {
                // Each configuration may carry its own dimension views, which give its own view
                // map and so possibly its own QueryDto.
                JSONObject dimensionViews = this.getDimensionView(chartModel, chartConfig);
                Map<String, Long> viewMap = this.getViewMap(dimensionViews);
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                //获取返回结果
                Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();
                //组装模型要交给前端的数据
                Map<String, String> fixMemberMap = this.genFixMemberMap(chartConfig.getDims(), filterDim);
                this.setRelQueryFixMember(optType, fixMemberMap, calcParam);
                this.processChartQueryResult(chartModel, chartConfig, fixMemberMap, queryResult);
            });
            ModelHelper.updateModel(item, chartModel);
        });
    }

    /**
     * 处理图表最终结果
     */
    abstract void processChartQueryResult(ChartModel chartModel, ChartConfigModel chartConfig, Map<String, String> fixMemberMap, Map<MembersKey, BGCell> queryResult);

    /**
     * 优先取图表配置视图
     */
    protected JSONObject getDimensionView(ChartModel chartModel, ChartConfigModel chartConfig) {
        // The chart-level views are used only when the configuration has none at all; an empty
        // configuration object still takes priority.
        JSONObject dimensionViews = chartConfig.getDimensionViews();
        if (dimensionViews == null) {
            dimensionViews = chartModel.getDimensionViews();
        }
        return dimensionViews;
    }

}
