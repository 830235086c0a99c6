/*
 * Entry data service for the table, which picks a concrete service for each operation and forwards
 * the call to it. buildQueryDim and processQueryResult each call getDataService separately, so the
 * two phases of one operation each get a new instance, chosen by the same optType and calcParam.
 * Initial loads go to the base service, expands go to the column-append or row-expand service, and
 * every other operation goes to the calculation service. Member replacement and cover-data lookups
 * always go to a new base service.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.IDataService;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.olapdao.BGCell;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 表格数据服务，按操作类型分派到具体服务
 */
public class Table2DataService extends AbstractDataService implements IVarService {
    public Table2DataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    public void buildQueryDim(List<CustomItem> itemList,
                              List<CustomItem> filterItemList,
                              List<QueryDto> dtoList,
                              AnalysisCanvasConstants.OptType optType,
                              JSONObject calcParam) {
        // 处理节点
        IDataService dataService = getDataService(optType, calcParam);
        if (dataService == null) {
            return;
        }
        // The chosen service fills dtoList with the queries to run; processQueryResult later reads
        // the same list.
        dataService.buildQueryDim(itemList, filterItemList, dtoList, optType, calcParam);
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList,
                                   List<CustomItem> filterItemList,
                                   List<QueryDto> dtoList,
                                   AnalysisCanvasConstants.OptType optType,
                                   JSONObject calcParam) {
        // 处理节点
        IDataService dataService = getDataService(optType, calcParam);
        if (dataService == null) {
            return;
        }

        dataService.processQueryResult(itemList, filterItemList, dtoList, optType, calcParam);
    }

    @Override
    public void processChangeMember(List<CustomItem> itemList,
                                    List<CustomItem> filterItemList,
                                    Map<String, Object> calcChangeMembers) {
        // 替换成员、使用基本服务Service处理
        IVarService varService = new BaseDataService(canvasBox, formView);
        // A new base service is created for each call, so nothing is kept between member changes.
        varService.processChangeMember(itemList, filterItemList, calcChangeMembers);
    }

    @Override
    public Map<Long, Pair<Long, List<BGCell>>> getCoverData(List<CustomItem> itemList,
                                                            List<CustomItem> filterItemList) {
        // 直接使用基本服务Service处理
        IVarService varService = new BaseDataService(canvasBox, formView);
        // Cover data does not depend on the operation type, so no dispatch is done here.
        return varService.getCoverData(itemList, filterItemList);
    }

    /**
     * Chooses the service from the operation type; for EXPAND it also reads calcParam "type". In
     * the shown switch every branch assigns a new instance, so the result is not null.
     */
    private IDataService getDataService(AnalysisCanvasConstants.OptType optType,
                                        JSONObject calcParam) {
        IDataService dataService;
        switch (optType) {
            case INIT:
                dataService = new BaseDataService(canvasBox, formView);
                break;
            case EXPAND:
                // 此时如果是列追加功能块，切换服务类
                String expandType = calcParam.getString("type");
                // find returns null when the type is not a column-append function type, and that
                // case falls through to row expansion.
                FuncColEnum funcColEnum = FuncColEnum.find(expandType);
                // 列追加类型使用列追加服务
                if (funcColEnum != null) {
                    dataService = new ColAppendDataService(canvasBox, formView);
                    break;
                }
                dataService = new RowExpandDataService(canvasBox, formView);
                break;
            // All operation types other than INIT and EXPAND are handled by the calculation table
            // service.
            default:
                dataService = new CalcTableDataService(canvasBox, formView);
                break;
        }
        return dataService;
    }

}
