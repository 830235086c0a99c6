/*
 * Dispatches chart query work for canvas items to a service chosen by each item's chart type. Both
 * public methods walk the item list and hand each item, wrapped as a single-item list, to the
 * matching service. All delegates share the same filter items, dtoList, operation type and
 * calcParam. Items whose type matches no known chart are skipped without error.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.IDataService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;

import org.jetbrains.annotations.Nullable;

public class ChartDataService extends AbstractDataService {

    public ChartDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList,
                              List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType,
                              JSONObject calcParam) {
        // Each item gets its own service instance, so query dimensions from items of different
        // chart types still land in the one shared dtoList.
        itemList.forEach(item -> {
            IDataService dataService = getChartDataService(item);
            if (dataService == null) {
                return;
            }
            dataService.buildQueryDim(Collections.singletonList(item), filterItemList, dtoList, optType, calcParam);
        });
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList,
                                   List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            // Items already flagged unsuccessful get no result processing, so any error code and
            // message already on them stay as they are.
            if (!item.isSuccess()) {
                return;
            }
            IDataService dataService = getChartDataService(item);
            if (dataService == null) {
                return;
            }
            dataService.processQueryResult(Collections.singletonList(item), filterItemList, dtoList, optType, calcParam);
        });
    }

    @Nullable
    private IDataService getChartDataService(CustomItem item) {
        ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
        IDataService dataService = null;
        String type = chartModel.getType();
        if ("bar".equals(type) || "line".equals(type) || "sortbar".equals(type) || "barLine".equals(type)) {
            dataService = new BarLineChartDataService(canvasBox, formView);
        } else if ("pie".equals(type) || "annular".equals(type) || "progress".equals(type)) {
            dataService = new PieChartDataService(canvasBox, formView);
        } else if ("map".equals(type)) {
            dataService = new MapChartDataService(canvasBox, formView);
        } else if ("gauge".equals(type)) {
            dataService = new GaugeChartDataService(canvasBox, formView);
        }
        return dataService;
    }
    
}
