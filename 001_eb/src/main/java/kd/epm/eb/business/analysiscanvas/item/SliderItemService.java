/*
 * Handles the slider items of an analysis canvas. Their VarModel holds a slider dimension
 * (varDim), the members of that dimension with their values (vars), fixed dimensions (dims) and
 * dimension views. Saving and loading go through one box row per item that holds only the changed
 * members as JSON. addNoneMember pins the requested dimensions that are still missing to their
 * none member, and buildItemQuote turns dims, views and vars into member quotes. getDimInfo builds
 * the member coordinates of one var's cell. Change processing and cover data are handed to the
 * IVarService obtained for "slider".
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.model.VarRange;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 分析画布 滑块服务类：沙盘中只保存修改过的成员及数值，指标变更和覆盖数据由 "slider" 可变指标服务处理
 */
public class SliderItemService extends AbstractItemService {

    private static final Log log = LogFactory.getLog(SliderItemService.class);

    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // The item ids are the keys for the stored rows and are also the ids passed to the delete
        // before saving.
        List<String> itemListId = itemList.stream().map(CustomItem::getId).collect(Collectors.toList());
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance().querySandboxData(canvasBox.getId(), itemListId);
        List<AnalysisCanvasBoxData> saveItemDataList = new ArrayList<>(itemList.size());
        itemList.forEach(item -> {
            AnalysisCanvasBoxData boxData = boxDataMap.get(item.getId());
            // A missing row is built new for this canvas and box, and an existing row is reused
            // with its data replaced.
            if (boxData == null) {
                boxData = AnalysisCanvasBoxDataService.getInstance().buildModel(canvasBox.getCanvasId(), canvasBox.getId(), item.getId(), null);
            }
            // 只保存changeMembers
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            // Only the changeMembers key is stored. The var values themselves are not part of the
            // box JSON.
            JSONObject jsonObject = new JSONObject();
            jsonObject.fluentPut("changeMembers", varModel.getChangeMembers());
            boxData.setData(jsonObject.toJSONString());
            saveItemDataList.add(boxData);
        });
        // The delete is given the rows about to be saved, and it must run before save writes them
        // all in one call.
        AnalysisCanvasBoxDataService.getInstance().deleteByBoxIdAndItemIds(canvasBox.getId(), itemListId, saveItemDataList);
        AnalysisCanvasBoxDataService.getInstance().save(saveItemDataList);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList,
                               Map<String, String> boxData, IFormView formView) {
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            // The changed members are reset before reading, so an item missing from boxData, whose
            // text parses to null, does not keep earlier changes.
            varModel.setChangeMembers(null);
            JSONObject jsonObject = JSONObject.parseObject(boxData.get(item.getId()));
            if (jsonObject != null) {
                // Only reading and casting the array are inside the try. An error there is logged,
                // and the item is left with no changed members.
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("changeMembers");
                    if (jsonArray != null) {
                        // The cast holds for elements that are JSON objects, because fastjson's
                        // JSONObject is a Map.
                        List<Map<String, Object>> changeMembers = jsonArray.stream()
                                .map(data -> (Map<String, Object>) data).collect(Collectors.toList());
                        varModel.setChangeMembers(changeMembers);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            // The model is always written back, including the cleared state when no JSON was
            // found.
            ModelHelper.updateModel(item, varModel);
        });
    }

    /**
     * The values of the slider and its changed members are cleared; the configuration stays.
     */
    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            // vars may be null. For each var, V and C become null, while its member number stays,
            // so the slider keeps its members.
            if (varModel.getVars() != null) {
                varModel.getVars().forEach(var -> {
                    var.setV(null);
                    var.setC(null);
                });
            }
            varModel.setChangeMembers(null);
            ModelHelper.updateModel(item, varModel);
        });
    }

    /**
     * References the dataset, the views, the fixed single members and the members of the slider
     * dimension.
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            Long modelId = IDUtils.toLong(varModel.getModel());
            Long datasetId = IDUtils.toLong(varModel.getDataset());
            // The model cache is looked up once per item and is shared by the view, dimension and
            // member lookups below.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            // 引用模型和数据集
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId,
                    MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));

            // The views JSON is read once. It feeds both the view quotes and the view id used for
            // every member lookup.
            JSONObject dimensionViews = varModel.getDimensionViews();
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
            List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap,
                    MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
            // buildView may give null or an empty list, and isNotEmpty covers both cases.
            if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
                quotes.addAll(viewQuoteDao);
            }

            // 引用单个成员的维度
            if (varModel.getDims() != null) {
                varModel.getDims().forEach(dim -> {
                    // Only dims flagged by getS are quoted, and only their first member. For
                    // example, a flagged dim with mems [M1] adds a quote for M1.
                    if (dim.getS()) {
                        String dimNumber = dim.getDim();
                        // A flagged dim must hold at least one member, because get(0) is read
                        // without a check.
                        String memNumber = dim.getMems().get(0).getNum();
                        long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                        Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                        // The member is resolved under the view chosen for its own dimension in
                        // the dimension views.
                        Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
                                MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                    }
                });
            }

            // 引用滑块维度的成员
            String varDim = varModel.getVarDim();
            // Var members are quoted only when both varDim and vars are set. The dimension and
            // view are looked up once, outside the loop.
            if (varDim != null && varModel.getVars() != null) {
                Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, varDim);
                long viewId = ModelHelper.getViewId(varDim, dimensionViews);
                for (VarRange var : varModel.getVars()) {
                    // Each var adds one quote, so two vars with the same number add two quotes.
                    Member member = ModelHelper.getMember(item.getName(), modelCache, varDim, viewId, var.getNum());
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
                            MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                }
            }
        });
    }

    /**
     * Adds the none member of each requested dimension the slider does not use yet, for items
     * bound to this dataset.
     */
    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            // Items bound to another dataset are skipped and not written back.
            if (datasetId != IDUtils.toLong(varModel.getDataset())) {
                return;
            }
            if (varModel.getDims() == null) {
                // A missing dims list is created first, so that the new dims have a list to be
                // added to and stored in.
                varModel.setDims(new ArrayList<>(dimNumbers.size()));
            }
            // The merge function keeps the last dim when a number repeats, which avoids the
            // duplicate-key exception of toMap.
            Map<String, DimensionModel> modelDimMap = varModel.getDims().stream()
                    .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(varModel.getModel()));
            dimNumbers.forEach(dimNumber -> {
                // Dimensions already configured and the slider dimension itself are left alone.
                // For example, with dims [Entity], varDim Account and requested [Entity, Account,
                // Version], only Version is added.
                if (modelDimMap.containsKey(dimNumber) || dimNumber.equals(varModel.getVarDim())) {
                    return;
                }
                DimensionModel dimensionModel = new DimensionModel();
                dimensionModel.setDim(dimNumber);
                // The new dim is flagged as single-member, so buildItemQuote will quote its none
                // member.
                dimensionModel.setS(Boolean.TRUE);
                MemberModel memberModel = new MemberModel();
                // Every requested number must name a dimension in the model cache, because its
                // none number is read without a null check.
                Dimension dimension = modelCache.getDimension(dimNumber);
                memberModel.setNum(dimension.getNoneNumber());
                memberModel.setScope(RangeEnum.ONLY.getIndex());
                // The member list is a singleton list and cannot be changed, so code that later
                // edits it must replace it rather than add to it.
                dimensionModel.setMems(Collections.singletonList(memberModel));
                varModel.getDims().add(dimensionModel);
            });
            // The model is stored even when no dimension was added.
            ModelHelper.updateModel(item, varModel);
        });
    }

    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,
                               Map<String, Object> calcChangeMembers, IFormView formView) {
        // When no var service is returned, the change processing of these sliders is skipped.
        IVarService varService = IVarService.getInstance("slider", canvasBox, formView);
        if (varService == null) {
            return;
        }
        varService.processChangeMember(itemList, filterItemList, calcChangeMembers);
    }

    @Override
    public Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList,
                                                              List<CustomItem> filterItemList, IFormView formView) {
        IVarService varService = IVarService.getInstance("slider", canvasBox, formView);
        // Without a var service, the result is an empty map rather than null.
        if (varService == null) {
            return Collections.emptyMap();
        }
        return varService.getCoverData(itemList, filterItemList);
    }

    /**
     * The members of the cell of one slider member (varIndex in the request, the first by
     * default).
     */
    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList,
                                 JSONObject reqParam, IFormView formView) {
        VarModel varModel = ModelHelper.getModel(item, VarModel.class);
        List<VarRange> vars = varModel.getVars();
        // getIntValue gives 0 when varIndex is absent, so a request without it also takes the
        // first var.
        int varIndex = reqParam == null ? 0 : reqParam.getIntValue("varIndex");
        // An empty var list or an index out of range gives null instead of throwing. For example,
        // varIndex 3 with two vars returns null.
        if (CollectionUtils.isEmpty(vars) || varIndex < 0 || varIndex >= vars.size()) {
            return null;
        }
        Long modelId = IDUtils.toLong(varModel.getModel());
        Long datasetId = IDUtils.toLong(varModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        // These are the dimension numbers of the dataset in the cache's order. fillMissMember uses
        // them to complete the cell.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Map<String, Long> viewMap = ModelHelper.getViewMap(varModel.getDimensionViews());

        // The filter selections found for this item are passed on to setOtherDim together with the
        // fixed dims.
        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
        Map<String, String> memberInfo = new HashMap<>(20);
        // The slider dimension gets the chosen var's member first. For example, varIndex 1 with
        // vars [A, B] maps varDim to B.
        memberInfo.put(varModel.getVarDim(), vars.get(varIndex).getNum());
        if (varModel.getDims() != null) {
            // setOtherDim is inherited. It fills memberInfo from the fixed dims and the filter
            // selections.
            setOtherDim(varModel.getDims(), filterDim, memberInfo);
        }
        // The dimensions of the dataset that still have no entry in memberInfo are completed
        // through the model cache.
        ModelHelper.fillMissMember(memberInfo, sortedDimList, modelCache);

        DimInfoDto dto = new DimInfoDto();
        dto.setModelId(modelId);
        dto.setDatasetId(datasetId);
        dto.setMemberInfo(memberInfo);
        dto.setViewMap(viewMap);
        return dto;
    }
}
