/*
 * Dispatches canvas item work by item type. A single shared instance holds two fixed, ordered type
 * lists. Each public method walks one list, asks ItemService.getInstance for a new service for
 * that type, takes the items ModelHelper.getItems returns for the type, and hands them to the
 * matching service method. Query building and result processing use only the calculated types,
 * while box loading, clearing, quoting and none-member handling use every type. Separately,
 * checkItem resolves each item's model and checks the dimension views it holds.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

public class ItemHelper {

    /**
     * 所有项
     */
    private final List<String> allItemTypeList;


    /**
     * 在之前需要计算值的项
     */
    private final List<String> calcItemTypeList;

    /**
     * Private, so the holder below makes the only instance. The calculated list is the full list
     * minus select and report, and list order fixes the order in which services are called. Every
     * name in both lists has a case in ItemService.getInstance, so the loops never get a null
     * service. A type added here without a case there would throw a NullPointerException on first
     * use.
     */
    private ItemHelper(){
        // 所有项
        this.allItemTypeList = Lists.newArrayList("select","chart","bizindicator","table","table2","slider","report", "dupontnode");

        // 在之前需要计算值的项
        this.calcItemTypeList = Lists.newArrayList("chart","bizindicator","table","table2","slider", "dupontnode");
    }

    /**
     * The JVM initializes this holder, and so builds the instance, only when getInstance first
     * reads the field.
     */
    private static class InnerClass {
        private static final ItemHelper instance = new ItemHelper();
    }
    public static ItemHelper getInstance() {
        return InnerClass.instance;
    }

    /**
     * Walks only the calculated types. Each service gets the same queryList and filterItemList
     * objects, so anything one type adds to queryList is visible to the types after it. A type
     * with no items still has its service called, with whatever list getItems returns.
     */
    public void buildQueryDim(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,
                              List<QueryDto> queryList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam, IFormView formView){
        calcItemTypeList.forEach(itemType -> {
            ItemService itemService = ItemService.getInstance(itemType);
            List<CustomItem> typeItemList = ModelHelper.getItems(itemType,itemList);
            itemService.buildQueryDim(canvasBox, itemType, typeItemList, filterItemList, queryList, optType, calcParam, formView);
        });
    }

    /**
     * Runs over the same types in the same order as buildQueryDim, with the same shared arguments,
     * so each calculated type's service gets the queryList back.
     */
    public void processQueryResult(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,
                        List<QueryDto> queryList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam, IFormView formView){
        calcItemTypeList.forEach(itemType -> {
            ItemService itemService = ItemService.getInstance(itemType);
            List<CustomItem> typeItemList = ModelHelper.getItems(itemType,itemList);
            itemService.processQueryResult(canvasBox, itemType, typeItemList, filterItemList, queryList, optType, calcParam, formView);
        });
    }


    /**
     * Filter items are the select-type items. They are computed once before the loop and passed to
     * every type, including the select service itself alongside its own item list.
     */
    public void getDataFromBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, Map<String,String> boxData, IFormView formView){
        List<CustomItem> filterItemList = ModelHelper.getItems("select",itemList);
        allItemTypeList.forEach(itemType -> {
            ItemService itemService = ItemService.getInstance(itemType);
            List<CustomItem> typeItemList = ModelHelper.getItems(itemType,itemList);
            itemService.getDataFromBox(typeItemList,canvasBox, filterItemList,boxData, formView);
        });
    }


    /**
     * Each type's service receives only that type's items, so items whose type is not in the full
     * list are never passed on.
     */
    public void clearItemValue(List<CustomItem> itemList){
        allItemTypeList.forEach(itemType -> {
            ItemService itemService = ItemService.getInstance(itemType);
            List<CustomItem> typeItemList = ModelHelper.getItems(itemType,itemList);
            itemService.clearItemValue(typeItemList);
        });
    }

    /**
     * Every type's service receives the same quotes list, so entries from all types can gather in
     * that one list in type-list order.
     */
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes){
        allItemTypeList.forEach(itemType -> {
            ItemService itemService = ItemService.getInstance(itemType);
            List<CustomItem> typeItemList = ModelHelper.getItems(itemType, itemList);
            itemService.buildItemQuote(canvasId, typeItemList, quotes);
        });
    }

    /**
     * The dataset id and dimNumbers are passed unchanged to each type's service.
     */
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers){
        allItemTypeList.forEach(itemType -> {
            ItemService itemService = ItemService.getInstance(itemType);
            List<CustomItem> typeItemList = ModelHelper.getItems(itemType,itemList);
            itemService.addNoneMember(datasetId, typeItemList, dimNumbers);
        });
    }

    /**
     * Items whose model resolves to null are skipped. The return inside the lambda only ends that
     * item's step, like continue.
     */
    public void checkItem(List<CustomItem> itemList) {
        itemList.forEach(item -> {
            BaseModel baseModel = ModelHelper.getModel(item);
            if (baseModel == null) {
                return;
            }
            checkItemViewIdExisted(baseModel, item.getName());
        });
    }


    // 检查维度视图是否存在
    private void checkItemViewIdExisted(BaseModel baseModel, String itemName) {
        // Which views are checked depends on the model kind. A chart of type map checks its own
        // dimension views, and any other chart checks those of each chart config entry. BizModel
        // and DupontModel check each config entry, and every other model checks its own views. The
        // item name goes along with each check.
        if (baseModel instanceof ChartModel) {
            ChartModel chartModel = (ChartModel) baseModel;
            if ("map".equals(chartModel.getType())) {
                ModelHelper.checkViewIdExisted(itemName, chartModel.getDimensionViews());
            } else {
                List<ChartConfigModel> chartConfigModel = chartModel.getChartConfig();
                chartConfigModel.forEach(chartConfig -> ModelHelper.checkViewIdExisted(itemName, chartConfig.getDimensionViews()));
            }
        } else if (baseModel instanceof BizModel) {
            BizModel bizModel = (BizModel) baseModel;
            List<BizValue> bizConfig = bizModel.getBizConfig();
            bizConfig.forEach(config -> ModelHelper.checkViewIdExisted(itemName, config.getDimensionViews()));
        } else if (baseModel instanceof DupontModel) {
            DupontModel dupontModel = (DupontModel) baseModel;
            List<BizValue> dupontConfig = dupontModel.getDupontConfig();
            dupontConfig.forEach(config -> ModelHelper.checkViewIdExisted(itemName, config.getDimensionViews()));
        } else {
            ModelHelper.checkViewIdExisted(itemName, baseModel.getDimensionViews());
        }
    }

}
