/*
 * Handles the selector component of an analysis canvas. A selector fetches no data and covers no
 * cells, so the query, variable, cover and cell-info hooks do nothing or return empty results.
 * What it keeps is each selector's chosen value. saveDataIntoBox writes that value as a small JSON
 * object into one sandbox data row per item. getDataFromBox builds the options through
 * ModelHelper.buildOption and then restores the value into the item's SelectModel. clearItemValue
 * drops the option members from the item, and buildItemQuote records which dataset, views and
 * members the selector depends on.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 分析画布 过滤器服务类：过滤器不查询数据，沙盘中保存其选中的成员
 */
public class SelectorItemService extends AbstractItemService {

    /**
     * Key of the single property in a selector's sandbox JSON. saveDataIntoBox writes it and
     * getDataFromBox reads it, so both must use the same key or saved choices will not come back
     * on load.
     */
    private static final String BOX_VALUE = "value";

    /**
     * No query is added for a selector, so dtoList is left exactly as the caller passed it.
     */
    @Override
    public void buildQueryDim(AnalysisCanvasBox canvasBox, String itemType, List<CustomItem> itemList,
                              List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType,
                              JSONObject calcParam, IFormView formView) {
        // 过滤器不取数
    }

    /**
     * There is nothing to process, because buildQueryDim added no queries for selectors.
     */
    @Override
    public void processQueryResult(AnalysisCanvasBox canvasBox, String itemType, List<CustomItem> itemList,
                                   List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType,
                                   JSONObject calcParam, IFormView formView) {
        // 过滤器不取数
    }

    /**
     * Keeps the chosen member of each selector in the box.
     */
    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // A null or empty list returns before the sandbox query, so no rows are read, deleted or
        // saved.
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }
        // The same item ids are used to fetch the existing rows and to scope the delete call
        // below.
        List<String> itemListId = itemList.stream().map(CustomItem::getId).collect(Collectors.toList());
        // Rows already stored for this box, keyed by item id. A row found here is reused with its
        // data overwritten; otherwise a new one is built.
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance().querySandboxData(canvasBox.getId(), itemListId);
        List<AnalysisCanvasBoxData> saveItemDataList = new ArrayList<>(itemList.size());
        itemList.forEach(item -> {
            AnalysisCanvasBoxData boxData = boxDataMap.get(item.getId());
            if (boxData == null) {
                // A new row is built for the canvas, box and item with null data, which is filled
                // a few lines below.
                boxData = AnalysisCanvasBoxDataService.getInstance().buildModel(canvasBox.getCanvasId(), canvasBox.getId(), item.getId(), null);
            }
            // Only the value is kept. For example, a selector whose model value is "A01" is stored
            // as {"value":"A01"}, and the option members are not stored.
            SelectModel selectModel = ModelHelper.getModel(item, SelectModel.class);
            JSONObject jsonObject = new JSONObject();
            jsonObject.fluentPut(BOX_VALUE, selectModel.getValue());
            boxData.setData(jsonObject.toJSONString());
            saveItemDataList.add(boxData);
        });
        // This call takes the item ids and the rows just prepared, and it runs before save. Keep
        // that order so that save is the last write for these items.
        AnalysisCanvasBoxDataService.getInstance().deleteByBoxIdAndItemIds(canvasBox.getId(), itemListId, saveItemDataList);
        AnalysisCanvasBoxDataService.getInstance().save(saveItemDataList);
    }

    /**
     * Builds the options of the selectors; the member kept in the box is chosen again.
     */
    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList,
                               Map<String, String> boxData, IFormView formView) {
        // With nothing to restore, the options are not built either.
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }
        // Building options needs the form view. Without a view, only the saved value is restored.
        if (formView != null) {
            ModelHelper.buildOption(itemList, formView);
        }
        itemList.forEach(item -> {
            // A null boxData map, or an item with no entry, gives null JSON, and the item keeps
            // whatever value it already has.
            JSONObject jsonObject = boxData == null ? null : JSONObject.parseObject(boxData.get(item.getId()));
            String value = jsonObject == null ? null : jsonObject.getString(BOX_VALUE);
            // Empty values are skipped so that a blank row does not wipe the configured value. For
            // example, {"value":"A01"} sets A01, while {} leaves the value unchanged.
            if (StringUtils.isNotEmpty(value)) {
                SelectModel selectModel = ModelHelper.getModel(item, SelectModel.class);
                selectModel.setValue(value);
                ModelHelper.updateModel(item, selectModel);
            }
        });
    }

    /**
     * The options are rebuilt on load, so they are not kept; the chosen member stays.
     */
    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        // Each SelectModel is read, its members are set to null and it is written back with
        // updateModel. The value and the other settings stay as they were.
        itemList.forEach(item -> {
            SelectModel selectModel = ModelHelper.getModel(item, SelectModel.class);
            selectModel.setMembers(null);
            ModelHelper.updateModel(item, selectModel);
        });
    }

    /**
     * References the dataset, the view of the selector's dimension and the members its options
     * come from.
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        // Quotes are appended to the caller's list; nothing already in it is removed or checked
        // for duplicates.
        itemList.forEach(item -> {
            SelectModel selectModel = ModelHelper.getModel(item, SelectModel.class);
            Long modelId = IDUtils.toLong(selectModel.getModel());
            Long datasetId = IDUtils.toLong(selectModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // A dataset quote is added only for a non-zero id. Its dimension and member ids are 0
            // because it references the dataset itself, with type DATASET.
            if (datasetId != 0L) {
                quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId,
                        MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            }
            JSONObject dimensionViews = selectModel.getDimensionViews();
            // View quotes come from dimensionViews, a map of {dimension number: view id}, which
            // QuoteBuilder resolves through the model cache.
            List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, ModelHelper.getViewMap(dimensionViews),
                    MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
            if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
                quotes.addAll(viewQuoteDao);
            }
            DimensionModel dim = selectModel.getDim();
            // A selector with no dimension or no members stops here, after its dataset and view
            // quotes have already been added.
            if (dim == null || dim.getMems() == null) {
                return;
            }
            String dimNumber = dim.getDim();
            // Members are looked up in the view configured for the selector's dimension in
            // dimensionViews.
            long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
            Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
            for (MemberModel memberModel : dim.getMems()) {
                Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memberModel.getNum());
                // One quote is added per member. For example, a selector with three members yields
                // three member quotes, in addition to the dataset and view quotes above.
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
                        MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            }
        });
    }

    /**
     * Selectors take no none members, so dimNumbers is ignored.
     */
    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {

    }

    /**
     * Selectors hold no variables, so calcChangeMembers is not touched.
     */
    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,
                               Map<String, Object> calcChangeMembers, IFormView formView) {

    }

    /**
     * The map returned by Collections.emptyMap is immutable, so callers must not add entries to
     * it.
     */
    @Override
    public Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList,
                                                              List<CustomItem> filterItemList, IFormView formView) {
        // 过滤器没有可覆盖的数据
        return Collections.emptyMap();
    }

    /**
     * A null result means there is no cell information, so callers must handle null.
     */
    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList,
                                 JSONObject reqParam, IFormView formView) {
        // 过滤器没有数据单元格
        return null;
    }
}
