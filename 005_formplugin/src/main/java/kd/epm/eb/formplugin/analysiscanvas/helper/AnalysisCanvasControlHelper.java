/*
 * Keeps the canvas's filter items, which are CustomItems of type "select", linked to the
 * dimensions of a chart, table, report, slider, indicator or dupont item. getModelDims pulls the
 * old and new dimension lists out of the item's model by item type. getNewItemSelector and
 * getModifyItemSelector walk those lists and call addSelectItem, modifySelectItem or
 * removeSelectItem. They return every select item they created or relinked, so the caller must
 * store both that list and newModel, whose dimensions receive the new select ids. isEdit and isAdd
 * read model flags, and getUserInfo serialises the current user.
 */
package kd.epm.eb.formplugin.analysiscanvas.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 看板元素获取器
 */
public class AnalysisCanvasControlHelper {

    /**
     * 是否为编辑态
     *
     * @param customItem
     * @return java.lang.Boolean
     */
    public static Boolean isEdit(CustomItem customItem) {
        // A missing model counts as not being edited, rather than failing.
        BaseModel baseModel = ModelHelper.getModel(customItem);
        return baseModel != null && baseModel.getEdit();
    }

    /**
     * 是否为添加过的
     *
     * @param customItem
     * @return java.lang.Boolean
     */
    public static Boolean isAdd(CustomItem customItem) {
        // Select items made by addSelectItem have this flag set to true.
        BaseModel baseModel = ModelHelper.getModel(customItem);
        return baseModel != null && baseModel.getAdd();
    }


    /**
     * 获取新的查询器
     *
     * @param newModel
     * @param item
     * @param selectItems
     * @return java.util.List<kd.epm.eb.business.analysiscanvas.model.CustomItem>
     */
    public static List<CustomItem> getNewItemSelector(BaseModel newModel, CustomItem item, List<CustomItem> selectItems) {
        // Passing null as the old model makes the left list empty, so only the new dimensions
        // matter here.
        Pair<List<DimensionModel>, List<DimensionModel>> pair = getModelDims(item, null, newModel);
        List<DimensionModel> newDims = pair.getRight();

        // The filter is repeated because table, table2, slider, report and map charts return their
        // dimensions unfiltered. If two dimensions share a name, the later one wins.
        Map<String, DimensionModel> newDimSelectIdMap = newDims.stream()
                .filter(dim -> !dim.getS())
                .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        //新的查询器
        List<CustomItem> itemSelector = new ArrayList<>(newDimSelectIdMap.size());
        if (MapUtils.isNotEmpty(newDimSelectIdMap)) {
            // Collectors.toMap has no merge function here, so duplicate ids in selectItems throw
            // IllegalStateException.
            Map<String, CustomItem> selectItemMap = selectItems.stream()
                    .collect(Collectors.toMap(CustomItem::getId, p -> p));
            newDimSelectIdMap.forEach((key, dimModel) -> {
                String relSelectId = dimModel.getRelSelectId();
                //尝试创建查询器
                if (StringUtils.isEmpty(relSelectId)) {
                    // The id is written back onto the DimensionModel object taken from newModel,
                    // so storing newModel keeps the link. Without it, the next save would create a
                    // second selector for the same dimension.
                    CustomItem newSelectItem = addSelectItem(newModel.getModel(), newModel.getDataset(), newModel.getDimensionViews(), item.getId(), dimModel);
                    itemSelector.add(newSelectItem);

                    //关联查询器
                    dimModel.setRelSelectId(newSelectItem.getId());
                }
                //修改查询器
                else {
                    // A linked id missing from selectItems yields null here, and is then skipped.
                    CustomItem selectItem = selectItemMap.get(relSelectId);
                    if (selectItem != null) {
                        modifySelectItem(item.getId(), selectItem);

                        itemSelector.add(selectItem);
                    }
                }
            });
        }

        return itemSelector;
    }

    /**
     * Returns (old, new) dimension lists, where the old list is empty when oldModel is null. The
     * models must be the subclass matching item.getType(), or the cast throws ClassCastException.
     */
    private static Pair<List<DimensionModel>, List<DimensionModel>> getModelDims(CustomItem item, BaseModel oldModel, BaseModel newModel) {
        List<DimensionModel> oldDims = Collections.emptyList(), newDims = Collections.emptyList();
        switch (item.getType()) {
            case "bizindicator":
                if (oldModel != null) {
                    // Dimensions from all config entries are flattened, those whose getS() is true
                    // are dropped, and the first entry per dimension name is kept.
                    Map<String, DimensionModel> oldDimMaps = ((BizModel) oldModel).getBizConfig().stream()
                            .flatMap(p -> p.getDims().stream())
                            .filter(p -> !p.getS())
                            .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1));
                    oldDims = new ArrayList<>(oldDimMaps.values());
                }
                Map<String, DimensionModel> newBizDimMaps = ((BizModel) newModel).getBizConfig().stream()
                        .flatMap(p -> p.getDims().stream())
                        .filter(p -> !p.getS())
                        .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1));
                newDims = new ArrayList<>(newBizDimMaps.values());
                break;

            case "table":
                // Table-like types hand back the model's own list, with no filtering or
                // de-duplication.
                oldDims = oldModel == null ? Collections.emptyList() : ((TabModel) oldModel).getDims();
                newDims = ((TabModel) newModel).getDims();
                break;
            case "table2":
                oldDims = oldModel == null ? Collections.emptyList() : ((TableModel) oldModel).getDims();
                newDims = ((TableModel) newModel).getDims();
                break;

            case "chart":
                if (oldModel != null) {
                    // Map charts take the map's dimensions without the getS() filter; both callers
                    // apply that filter afterwards.
                    Map<String, DimensionModel> oldDimMaps = ((ChartModel) oldModel).getType().equals("map")
                            ? ((ChartModel) oldModel).getMap().getDims().stream().collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1))
                            : ((ChartModel) oldModel).getChartConfig().stream()
                            .flatMap(p -> p.getDims().stream())
                            .filter(p -> !p.getS())
                            .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1));
                    oldDims = new ArrayList<>(oldDimMaps.values());
                }
                Map<String, DimensionModel> newDimMaps = ((ChartModel) newModel).getType().equals("map")
                        ? ((ChartModel) newModel).getMap().getDims().stream().collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1))
                        : ((ChartModel) newModel).getChartConfig().stream()
                        .flatMap(p -> p.getDims().stream())
                        .filter(p -> !p.getS())
                        .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1));
                newDims = new ArrayList<>(newDimMaps.values());
                break;

            case "slider":
                oldDims = oldModel == null ? Collections.emptyList() : ((VarModel) oldModel).getDims();
                newDims = ((VarModel) newModel).getDims();
                break;

            case "report":
                oldDims = oldModel == null ? Collections.emptyList() : ((ReportModel) oldModel).getDims();
                newDims = ((ReportModel) newModel).getDims();
                break;
            case "dupontnode":
                if (oldModel != null) {
                    Map<String, DimensionModel> oldDimMaps = ((DupontModel) oldModel).getDupontConfig().stream()
                            .flatMap(p -> p.getDims().stream())
                            .filter(p -> !p.getS())
                            .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1));
                    oldDims = new ArrayList<>(oldDimMaps.values());
                }
                Map<String, DimensionModel> newDupontDimMaps = ((DupontModel) newModel).getDupontConfig().stream()
                        .flatMap(p -> p.getDims().stream())
                        .filter(p -> !p.getS())
                        .collect(Collectors.toMap(DimensionModel::getDim, p -> p, (p1, p2) -> p1));
                newDims = new ArrayList<>(newDupontDimMaps.values());
                break;
            // An unknown type leaves both lists empty, so both callers return an empty list and
            // change nothing.
            default:
                break;
        }

        return Pair.of(oldDims, newDims);
    }

    /**
     * 获取修改器
     *
     * @param oldModel
     * @param newModel
     * @param item
     * @param selectItems
     * @return java.util.List<kd.epm.eb.business.analysiscanvas.model.CustomItem>
     */
    public static List<CustomItem> getModifyItemSelector(BaseModel oldModel, BaseModel newModel, CustomItem item, List<CustomItem> selectItems) {
        // Example: the old dims are Entity->s1 and Account->s2, and the new dims are Entity->s1,
        // Account unlinked and Period unlinked. The first pass unlinks the item from s2. The
        // second pass relinks s1 and creates selectors for Account and Period. The result holds
        // s2, s1 and the two new items, in hash order.
        Pair<List<DimensionModel>, List<DimensionModel>> pair = getModelDims(item, oldModel, newModel);
        List<DimensionModel> oldDims = pair.getLeft(), newDims = pair.getRight();

        Map<String, CustomItem> selectItemMap = selectItems.stream()
                .collect(Collectors.toMap(CustomItem::getId, p -> p));
        // A null link becomes "" because Collectors.toMap rejects null values with
        // NullPointerException.
        Map<String, String> oldDimSelectIdMap = oldDims.stream()
                .filter(dim -> !dim.getS())
                .collect(Collectors.toMap(DimensionModel::getDim, v -> v.getRelSelectId() == null ? "" : v.getRelSelectId(), (o1, o2) -> o2));
        Map<String, DimensionModel> newDimSelectIdMap = newDims.stream()
                .filter(dim -> !dim.getS())
                .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        //新的查询器
        List<CustomItem> itemSelector = new ArrayList<>(newDimSelectIdMap.size());

        //检查关联查询器
        if (MapUtils.isNotEmpty(oldDimSelectIdMap)) {
            // The first pass only releases or swaps links that existed before. New dimensions that
            // have no old counterpart are left to the second pass.
            oldDimSelectIdMap.forEach((dim, oldFilterId) -> {
                DimensionModel dimModel = newDimSelectIdMap.get(dim);
                //移除查询器
                if (dimModel == null || StringUtils.isEmpty(dimModel.getRelSelectId())) {
                    // Removing the dimension or clearing its link both detach this item from the
                    // old selector. The selector itself is kept and returned, not deleted.
                    if (selectItemMap.get(oldFilterId) != null) {
                        CustomItem selectItem = selectItemMap.get(oldFilterId);
                        removeSelectItem(item.getId(), selectItem);

                        itemSelector.add(selectItem);
                    }
                }
                //修改查询器
                else if (!dimModel.getRelSelectId().equals(oldFilterId)) {
                    if (selectItemMap.get(oldFilterId) != null) {
                        CustomItem selectItem = selectItemMap.get(oldFilterId);
                        // The dimension now points at a different selector, so the old one is
                        // detached first and the new one is attached below.
                        removeSelectItem(item.getId(), selectItem);

                        itemSelector.add(selectItem);
                    }
                    CustomItem newSelectItem = selectItemMap.get(dimModel.getRelSelectId());
                    if (newSelectItem != null) {
                        modifySelectItem(item.getId(), newSelectItem);

                        itemSelector.add(newSelectItem);
                    }
                }
            });
        }
        // A selector swapped in by the first pass is visited again here. The contains check in
        // modifySelectItem stops a repeated relation id, but the selector then appears twice in
        // the result.
        if (MapUtils.isNotEmpty(newDimSelectIdMap)) {
            newDimSelectIdMap.forEach((key, dimModel) -> {
                String relSelectId = dimModel.getRelSelectId();
                //尝试创建查询器
                if (StringUtils.isEmpty(relSelectId)) {
                    CustomItem newSelectItem = addSelectItem(newModel.getModel(), newModel.getDataset(), newModel.getDimensionViews(), item.getId(), dimModel);
                    itemSelector.add(newSelectItem);

                    //关联查询器
                    dimModel.setRelSelectId(newSelectItem.getId());
                }
                //修改查询器
                else {
                    CustomItem selectItem = selectItemMap.get(relSelectId);
                    if (selectItem != null) {
                        modifySelectItem(item.getId(), selectItem);

                        itemSelector.add(selectItem);
                    }
                }
            });
        }

        return itemSelector;
    }

    /**
     * Builds a new select item for one dimension and relates it only to itemId. It inherits the
     * source model id and dataset.
     */
    private static CustomItem addSelectItem(String modelId, String dataSetId, JSONObject dimensionViews, String itemId, DimensionModel dim) {
        CustomItem newItem = new CustomItem();
        JSONObject c = new JSONObject();
        newItem.setC(c);
        newItem.setType("select");

        SelectModel newSelectModel = new SelectModel();
        newSelectModel.setAdd(true);
        // The add flag is true and the edit flag false, so isAdd reports true and isEdit false for
        // the new item.
        newSelectModel.setEdit(false);
        newSelectModel.setModel(modelId);
        newSelectModel.setDataset(dataSetId);
        newSelectModel.setRelationId(Collections.singletonList(itemId));

        newSelectModel.setDim(dim);
        JSONObject viewMap = new JSONObject();
        // Only this dimension's view is copied, and only when dimensionViews has a non-empty entry
        // for it; otherwise the view map stays empty.
        if (dimensionViews != null && StringUtils.isNotEmpty(dimensionViews.getString(dim.getDim()))) {
            String viewId = dimensionViews.getString(dim.getDim());
            viewMap.fluentPut(dim.getDim(), viewId);
        }
        newSelectModel.setDimensionViews(viewMap);

        ModelHelper.updateModel(newItem, newSelectModel);
        // The id comes from the global id generator and is set on the item, not on the
        // SelectModel, after the model is written.
        newItem.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
        return newItem;
    }

    private static CustomItem modifySelectItem(String relationId, CustomItem selectItem) {
        // Reads the model out of the item, changes it, and writes it back with updateModel; only
        // the written-back model reaches the item.
        SelectModel selectModel = ModelHelper.getModel(selectItem, SelectModel.class);
        //将查询器关联上
        if (!selectModel.getRelationId().contains(relationId)) {
            // The contains check keeps the relation ids unique however often the same item is
            // linked.
            selectModel.getRelationId().add(relationId);
        }

        ModelHelper.updateModel(selectItem, selectModel);
        return selectItem;
    }

    private static CustomItem removeSelectItem(String relationId, CustomItem selectItem) {
        // List.remove(Object) drops the first matching id and does nothing if the id is absent, so
        // repeated calls are harmless.
        SelectModel selectModel = ModelHelper.getModel(selectItem, SelectModel.class);
        //解除查询器关联
        selectModel.getRelationId().remove(relationId);

        ModelHelper.updateModel(selectItem, selectModel);
        return selectItem;
    }

    /**
     * 获取用户信息
     *
     * @return java.lang.String
     */
    public static String getUserInfo() {
        // Returns JSON with two string fields: the user id converted to text and the user name.
        JSONObject userInfoJson = new JSONObject(2);
        userInfoJson.put("userId", String.valueOf(UserUtils.getUserId()));
        userInfoJson.put("userName", UserUtils.getUserName());
        return userInfoJson.toJSONString();
    }
}
