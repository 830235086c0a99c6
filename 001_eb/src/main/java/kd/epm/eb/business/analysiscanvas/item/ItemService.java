/*
 * Defines the contract that every canvas item type implements, plus a factory that picks the
 * implementation by type string. Callers pass a type's items together with the canvas box, the
 * select-type filter items and the form view. The implementation builds query dimensions,
 * processes query results, moves item data into and out of the box, clears values, builds member
 * quotes, adds none members, applies variables, builds cover data or reports dimension info.
 * getInstance builds a new object on each call.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.olapdao.BGCell;

import org.apache.commons.lang3.tuple.Pair;

public interface ItemService {

    /**
     * Called per type with that type's items. When called through ItemHelper, queryParam is the
     * one list shared by all calculated types for a calculation.
     */
    void buildQueryDim(AnalysisCanvasBox canvasBox, String itemType, List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> queryParam, AnalysisCanvasConstants.OptType optType, JSONObject calcParam, IFormView formView);


    /**
     * In ItemHelper, poMap is the same queryList that was given to buildQueryDim.
     */
    void processQueryResult(AnalysisCanvasBox canvasBox, String itemType, List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> poMap, AnalysisCanvasConstants.OptType optType, JSONObject calcParam, IFormView formView);


    /**
     * 保存数据到Box
     */
    void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView);




    /**
     * 获取数据从Box
     */
    void getDataFromBox(List<CustomItem> itemList,AnalysisCanvasBox canvasBox,List<CustomItem> filterItemList,Map<String,String> boxDataMap, IFormView formView);

    /**
     * 清除项的值
     */
    void clearItemValue(List<CustomItem> itemList);


    /**
     * When called through ItemHelper, quotes is a single list shared by every item type.
     */
    void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes);

    void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers);

    void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, Object> varMap, IFormView formView);

    /**
     * The result maps a Long key to a pair of a Long and a list of BGCell.
     */
    Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView);

    /**
     * Works on a single item rather than a list, and returns a DimInfoDto for it.
     */
    DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject calcParam, IFormView formView);


    /**
     * 获取项类型实例
     * @param type 项类型
     */
    static ItemService getInstance(String type){
        // No instance is cached, so state held in a service object does not carry over between
        // calls.
        ItemService itemService;
        switch (type){
            case "chart":
                itemService = new ChartItemService();
                break;
            case "bizindicator":
                itemService = new BizItemService();
                break;
            case "table":
                itemService = new TableItemService();
                break;
            case "table2":
                itemService = new Table2ItemService();
                break;
            case "slider":
                itemService = new SliderItemService();
                break;
            case "select":
                itemService = new SelectorItemService();
                break;
            case "report":
                itemService = new ReportItemService();
                break;
            case "dupontnode":
                itemService = new DupontItemService();
                break;
            // Unmapped type names return null, and a null type string throws a
            // NullPointerException at the switch.
            default:
                itemService = null;
                break;
        }
        return itemService;
    }

}
