/*
 * Defines the two-step contract that canvas components follow: first add their query dimensions to
 * shared QueryDto objects, then read their values from the filled results. getInstance maps a
 * component type string to a new service for that type.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.query.chart.ChartDataService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.table.Table2DataService;

/**
 * 数据服务接口类
 */
public interface IDataService {

    /**
     * 构建取数维度{@link QueryDto#getQueryDim()}
     * @param itemList  组件配置模型{@link CustomItem}集合
     * @param filterItemList 过滤组件配置模型{@link CustomItem}集合
     * @param dtoList  取数维度封装累加集合
     * @param optType 添加类型{@link AnalysisCanvasConstants.OptType}
     * @param calcParam 计算参数{@link JSONObject}
     */
    void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                       AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    /**
     * 处理取数结果
     * @param itemList  组件配置模型{@link CustomItem}集合
     * @param filterItemList 过滤组件配置模型集合
     * @param dtoList  取数维度封装累加集合
     * @param optType 添加类型{@link AnalysisCanvasConstants.OptType}
     * @param calcParam 计算参数{@link JSONObject}
     */
    void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                             AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    /**
     * 获取服务实例
     * @param type  组件类型
     * @return 对应的数据服务，未知类型返回null
     */
    static IDataService getInstance(String type, AnalysisCanvasBox canvasBox, IFormView iFormView) {
        IDataService dataService;
        // The type is switched on as a String, so a null type throws a NullPointerException
        // instead of returning null.
        switch (type) {
            case "chart":
                dataService =  new ChartDataService(canvasBox, iFormView);
                break;
            case "bizindicator":
                dataService = new BizDataService(canvasBox, iFormView);
                break;
            case "table":
                dataService = new TableDataService(canvasBox, iFormView);
                break;
            case "table2":
                dataService = new Table2DataService(canvasBox, iFormView);
                break;
            case "slider":
                dataService = new SliderDataService(canvasBox, iFormView);
                break;
            case "dupontnode":
                // The Dupont service created here also implements IVarService, which handles edits
                // of variable indicators.
                dataService = new DupontDataService(canvasBox, iFormView);
                break;
            default:
                // Unknown types give null, and callers must check for it before they use the
                // service.
                dataService = null;
                break;
        }
        // A new instance is created on each call. It holds the canvas box and form view it was
        // given.
        return dataService;
    }

}
