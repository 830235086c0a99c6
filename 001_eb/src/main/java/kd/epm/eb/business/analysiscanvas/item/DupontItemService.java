/*
 * Syncs the dupont nodes of an analysis canvas with a sandbox box. saveDataIntoBox writes only
 * each node's changed members, as JSON in one row per item id, and getDataFromBox reads that JSON
 * back into the node model, replacing any changed members the model held. Methods that change a
 * node read its DupontModel through ModelHelper.getModel, edit it, and write it back with
 * ModelHelper.updateModel, so edits reach the item only through that last call. Quotes, none
 * members and the cell used for dim info are worked out per config through BizItemService. Change
 * processing and cover data go to the IVarService obtained for "dupontnode".
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 分析画布 杜邦节点服务类：沙盘中只保存各节点修改过的成员及数值，指标变更和覆盖数据由 "dupontnode" 可变指标服务处理
 */
public class DupontItemService extends AbstractItemService {

    private static final Log log = LogFactory.getLog(DupontItemService.class);

    /**
     * Only getDimInfo uses this instance; the quote and none-member helpers of BizItemService are
     * called statically.
     */
    private final BizItemService bizItemService = new BizItemService();

    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // The item ids are used twice: as the keys for looking up existing box rows and as the ids
        // passed to the delete call before saving.
        List<String> itemListId = itemList.stream().map(CustomItem::getId).collect(Collectors.toList());
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance().querySandboxData(canvasBox.getId(), itemListId);
        List<AnalysisCanvasBoxData> saveItemDataList = new ArrayList<>(itemList.size());
        itemList.forEach(item -> {
            AnalysisCanvasBoxData boxData = boxDataMap.get(item.getId());
            // An item with no stored row gets a new row built for this canvas and box, and an
            // existing row has its data replaced.
            if (boxData == null) {
                boxData = AnalysisCanvasBoxDataService.getInstance().buildModel(canvasBox.getCanvasId(), canvasBox.getId(), item.getId(), null);
            }
            // 只保存changeMembers
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
            // The stored JSON holds only the changeMembers key, for example
            // {"changeMembers":[...]}, and getDataFromBox reads that same key back.
            JSONObject jsonObject = new JSONObject();
            jsonObject.fluentPut("changeMembers", dupontModel.getChangeMembers());
            boxData.setData(jsonObject.toJSONString());
            saveItemDataList.add(boxData);
        });
        // The delete receives the rows that are about to be saved and runs before save, which then
        // writes the row of every item in one call.
        AnalysisCanvasBoxDataService.getInstance().deleteByBoxIdAndItemIds(canvasBox.getId(), itemListId, saveItemDataList);
        AnalysisCanvasBoxDataService.getInstance().save(saveItemDataList);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList,
                               Map<String, String> boxData, IFormView formView) {
        itemList.forEach(item -> {
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
            // The changed members are cleared first, so an item with no entry in boxData ends with
            // no changed members instead of keeping old ones, because fastjson parses a null text
            // to null.
            dupontModel.setChangeMembers(null);
            JSONObject jsonObject = JSONObject.parseObject(boxData.get(item.getId()));
            if (jsonObject != null) {
                // The try covers only reading and casting the array. A failure there is logged,
                // and the item keeps its cleared changed members.
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("changeMembers");
                    if (jsonArray != null) {
                        // Each element is cast to a map. fastjson's JSONObject implements Map, so
                        // an element that is a JSON object passes as it is.
                        List<Map<String, Object>> changeMembers = jsonArray.stream()
                                .map(data -> (Map<String, Object>) data).collect(Collectors.toList());
                        dupontModel.setChangeMembers(changeMembers);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            // The model is written back even when nothing was read, so that the cleared state
            // reaches the item.
            ModelHelper.updateModel(item, dupontModel);
        });
    }

    /**
     * The values and the changed members are cleared; the configuration stays.
     */
    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach(item -> {
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
            // The config list may be null. For each config, only the value and C are reset, and
            // the rest of the config stays.
            if (dupontModel.getDupontConfig() != null) {
                dupontModel.getDupontConfig().forEach(config -> {
                    config.setValue(null);
                    config.setC(null);
                });
            }
            // With the changed members also gone, a later saveDataIntoBox stores no changed
            // members for this node.
            dupontModel.setChangeMembers(null);
            ModelHelper.updateModel(item, dupontModel);
        });
    }

    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item -> {
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
            Long modelId = IDUtils.toLong(dupontModel.getModel());
            Long datasetId = IDUtils.toLong(dupontModel.getDataset());
            // The model cache is fetched once per item and is shared by the quote of every config
            // below.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // 引用模型和数据集
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId,
                    MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            // The dataset quote is added before this check, so a node with no configs still refers
            // to its dataset.
            if (CollectionUtils.isEmpty(dupontModel.getDupontConfig())) {
                return;
            }
            // Every config appends its quotes to the same shared list, and the item name is passed
            // along with each config.
            dupontModel.getDupontConfig().forEach(config ->
                    BizItemService.buildConfigQuote(canvasId, item.getName(), modelId, datasetId, modelCache, config, quotes));
        });
    }

    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        itemList.forEach(item -> {
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
            // Nodes of another dataset and nodes with no configs are skipped, and they are not
            // written back.
            if (datasetId != IDUtils.toLong(dupontModel.getDataset()) || CollectionUtils.isEmpty(dupontModel.getDupontConfig())) {
                return;
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(dupontModel.getModel()));
            // Each config is handed the requested dimension numbers and the model cache of the
            // node's model. The model is then stored again.
            dupontModel.getDupontConfig().forEach(config -> BizItemService.addConfigNoneMember(config, dimNumbers, modelCache));
            ModelHelper.updateModel(item, dupontModel);
        });
    }

    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,
                               Map<String, Object> calcChangeMembers, IFormView formView) {
        // When getInstance returns null, no change processing happens for these nodes.
        IVarService varService = IVarService.getInstance("dupontnode", canvasBox, formView);
        if (varService == null) {
            return;
        }
        varService.processChangeMember(itemList, filterItemList, calcChangeMembers);
    }

    @Override
    public Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList,
                                                              List<CustomItem> filterItemList, IFormView formView) {
        IVarService varService = IVarService.getInstance("dupontnode", canvasBox, formView);
        // Without a var service, the result is an empty map rather than null.
        if (varService == null) {
            return Collections.emptyMap();
        }
        return varService.getCoverData(itemList, filterItemList);
    }

    /**
     * The members of the node's indicator cell.
     */
    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList,
                                 JSONObject reqParam, IFormView formView) {
        DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
        List<BizValue> configs = dupontModel.getDupontConfig();
        // Only the first config is used to describe the cell. A node with no configs gives null.
        if (CollectionUtils.isEmpty(configs)) {
            return null;
        }
        return bizItemService.getConfigDimInfo(item.getId(), IDUtils.toLong(dupontModel.getModel()),
                IDUtils.toLong(dupontModel.getDataset()), configs.get(0), filterItemList);
    }
}
