/*
 * Services canvas items backed by a TableModel. It clears per-query state, stores and restores
 * each item's changeMembers in the sandbox box, records which dataset, views, dimensions and
 * members an item references, adds none members to the filter dimensions, and maps a clicked cell
 * to a member per dimension. Each method reads the model with ModelHelper.getModel, edits it and
 * writes it back with ModelHelper.updateModel, so an edit reaches the item only after that write.
 * Variable processing and cover data go to the IVarService obtained for "table2"; when that
 * service is null, both do nothing.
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

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.business.analysiscanvas.query.table.FuncColEnum;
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
import org.apache.commons.lang3.tuple.Triple;

/**
 * 分析画布 表格2服务类
 */
public class Table2ItemService extends AbstractItemService {

    /**
     * Used only when stored changeMembers cannot be read back in getDataFromBox.
     */
    private static final Log log = LogFactory.getLog(Table2ItemService.class);

    /**
     * Once a query has been processed, reqParam is set to null on every item, whether or not that
     * item's query succeeded, so the request parameters are not kept in the item's model
     * afterwards.
     */
    @Override
    protected void afterProcessQueryResult(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {

        // 查询后需要清空reqParam
        itemList.forEach((item) -> {
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            // 清除请求参数
            tableModel.setReqParam(null);
            ModelHelper.updateModel(item, tableModel);
        });
    }

    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {

        // The same ids are used to look up existing sandbox rows and to delete the old rows before
        // saving.
        List<String> itemListId = itemList.stream().map(CustomItem::getId).collect(Collectors.toList());
        // 查询出沙盘数据
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance().querySandboxData(canvasBox.getId(), itemListId);

        // Gets one row per item; the old rows for these box and item ids are deleted, with this
        // list passed along, before the list is saved.
        List<AnalysisCanvasBoxData> saveItemDataList = new ArrayList<>(itemList.size());

        itemList.forEach(item -> {

            // An existing row is reused; an item without one gets a new row for this canvas and
            // box, built with null data.
            AnalysisCanvasBoxData analysisCanvasBoxData = boxDataMap.get(item.getId());
            if (analysisCanvasBoxData == null) {
                analysisCanvasBoxData = AnalysisCanvasBoxDataService.getInstance().buildModel(canvasBox.getCanvasId(), canvasBox.getId(), item.getId(), null);
            }
            // 只保存changeMembers
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            // Only changeMembers is stored, as {"changeMembers": [...]}; meta, data and the rest
            // of the model stay out of the sandbox. getDataFromBox reads this same key.
            JSONObject jsonObject = new JSONObject();
            jsonObject.fluentPut("changeMembers", tableModel.getChangeMembers());
            analysisCanvasBoxData.setData(jsonObject.toJSONString());
            saveItemDataList.add(analysisCanvasBoxData);
        });

        // 删除这些item的沙盘数据
        AnalysisCanvasBoxDataService.getInstance().deleteByBoxIdAndItemIds(canvasBox.getId(), itemListId, saveItemDataList);
        // 保存
        AnalysisCanvasBoxDataService.getInstance().save(saveItemDataList);
    }

    /**
     * Reads the changeMembers array back from the JSON text stored for each item id in boxData.
     */
    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView) {

        itemList.forEach((item) -> {
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            // Cleared first, so an item whose stored data is missing or unreadable ends with no
            // changeMembers rather than old ones.
            tableModel.setChangeMembers(null);
            // A missing entry for the item parses to null, in which case the cleared changeMembers
            // is written back as it is.
            JSONObject jsonObject = JSONObject.parseObject(boxData.get(item.getId()));
            if (jsonObject != null) {
                // If the changeMembers value is not an array, or an element is not a JSON object
                // and fails the Map cast, an exception is thrown here. It is logged, and the item
                // keeps null changeMembers.
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("changeMembers");
                    if(jsonArray!=null) {
                        List<Map<String, Object>> changeMembers = jsonArray.stream().map(data -> (Map<String, Object>) data).collect(Collectors.toList());
                        tableModel.setChangeMembers(changeMembers);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            // Written back in every case, including when changeMembers stays cleared.
            ModelHelper.updateModel(item, tableModel);
        });
    }

    /**
     * Drops query results and pending edits (meta, data, changeMembers, reqParam, commands). The
     * table's dims, row and column groups, model and dataset are left in place.
     */
    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach((item) -> {

            TableModel model = ModelHelper.getModel(item, TableModel.class);
            model.setMeta(null);
            model.setData(null);
            model.setChangeMembers(null);
            model.setReqParam(null);
            model.setCommands(null);

            ModelHelper.updateModel(item, model);
        });
    }

    /**
     * For each item, appends to quotes one dataset quote, the quotes for its dimension views, one
     * member quote for each flagged filter dimension, and one quote for each member of every row
     * and column dimension.
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {

        itemList.forEach((item) -> {

            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);

            Long modelId = IDUtils.toLong(tableModel.getModel());
            Long datasetId = IDUtils.toLong(tableModel.getDataset());

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            // 引用模型和数据集
            quotes.add(new MemberQuoteDao(
                    modelId,
                    0L,
                    0L,
                    datasetId,
                    MemberTypeEnum.DATASET,
                    MemberQuoteResourceEnum.AnalysisCanvas,
                    canvasId));

            // Used both to build the view quotes and to choose the view in which each member
            // number is looked up.
            JSONObject dimensionViews = tableModel.getDimensionViews();

            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
            List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap, MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
            if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
                quotes.addAll(viewQuoteDao);
            }

            // 引用单个成员的维度
            List<DimensionModel> dims = tableModel.getDims();
            // Only dimensions for which getS is true are quoted here, and only with their first
            // member; other filter dimensions add no member quote.
            dims.forEach(dim1 -> {
                if (dim1.getS()) {
                    String dimNumber1 = dim1.getDim();
                    String memNumber = dim1.getMems().get(0).getNum();
                    long viewId1 = ModelHelper.getViewId(dimNumber1, dimensionViews);

                    Dimension dimension1 = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber1);
                    Member member1 = ModelHelper.getMember(item.getName(), modelCache, dimNumber1, viewId1, memNumber);

                    quotes.add(new MemberQuoteDao(
                            modelId,
                            datasetId,
                            dimension1.getId(),
                            member1.getId(),
                            MemberQuoteResourceEnum.AnalysisCanvas,
                            canvasId));
                }
            });
            // 引用行维度
            List<List<DimensionModel>> rowDimList = tableModel.getRowDim();
            // Row dimensions come in groups. The view is resolved from the dimension number
            // together with the group index i, unlike the filter dimensions above.
            for(int i=0;i< rowDimList.size();i++){
                List<DimensionModel> dimModelList=rowDimList.get(i);
                for(DimensionModel dim:dimModelList){
                    String dimNumber=dim.getDim();
                    Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                    long viewId = ModelHelper.getViewId(dimNumber, dimensionViews,i);
                    // Every member of the dimension is quoted, not just the first.
                    for(MemberModel memberModel:dim.getMems()){
                        Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memberModel.getNum());
                        quotes.add(new MemberQuoteDao(
                                modelId,
                                datasetId,
                                dimension.getId(),
                                member.getId(),
                                MemberQuoteResourceEnum.AnalysisCanvas,
                                canvasId));
                    }
                }
            }
            // 引用列维度
            List<List<DimensionModel>> colDimList = tableModel.getColDim();
            // Same walk as for the rows, over the column groups, again passing the group index to
            // getViewId.
            for(int i=0;i< colDimList.size();i++){
                List<DimensionModel> dimModelList=colDimList.get(i);
                for(DimensionModel dim:dimModelList){
                    String dimNumber=dim.getDim();
                    Dimension dimension = ModelHelper.getDimension(item.getName(),modelCache,datasetId,dimNumber);
                    long viewId = ModelHelper.getViewId(dimNumber,dimensionViews,i);
                    for(MemberModel memberModel:dim.getMems()){
                        Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memberModel.getNum());
                        quotes.add(new MemberQuoteDao(
                                modelId,
                                datasetId,
                                dimension.getId(),
                                member.getId(),
                                MemberQuoteResourceEnum.AnalysisCanvas,
                                canvasId));
                    }
                }
            }

        });
    }

    /**
     * For items on the given dataset, adds each listed dimension that is not yet in getDims as a
     * single-member dimension. That member is the dimension's none member, with scope ONLY. Items
     * on other datasets are neither changed nor written back.
     */
    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        itemList.forEach(item -> {

            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            if (datasetId != IDUtils.toLong(tableModel.getDataset())) {
                return;
            }

            // Keyed by dimension number. On duplicates the merge function keeps the later entry,
            // so toMap does not throw. Only getDims is checked, not the row or column groups.
            Map<String, DimensionModel> modelDimMap = tableModel.getDims().stream()
                    .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));

            // 模型缓存
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(tableModel.getModel()));

            dimNumbers.forEach(dimNumber -> {
                if (modelDimMap.containsKey(dimNumber)) {
                    return;
                }

                DimensionModel dimensionModel = new DimensionModel();
                dimensionModel.setDim(dimNumber);
                dimensionModel.setS(Boolean.TRUE);
                MemberModel memberModel = new MemberModel();
                // The none member number comes from the cache of the item's own model.
                Dimension dimension = modelCache.getDimension(dimNumber);
                memberModel.setNum(dimension.getNoneNumber());
                memberModel.setScope(RangeEnum.ONLY.getIndex());
                dimensionModel.setMems(Collections.singletonList(memberModel));

                tableModel.getDims().add(dimensionModel);
            });

            ModelHelper.updateModel(item, tableModel);
        });
    }

    /**
     * Passes calcChangeMembers to the "table2" variable service; when no service is returned,
     * nothing is processed.
     */
    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, Object> calcChangeMembers, IFormView formView) {
        IVarService varService = IVarService.getInstance("table2", canvasBox, formView);
        if (varService == null) {
            return;
        }

        varService.processChangeMember(itemList, filterItemList, calcChangeMembers);

    }

    /**
     * Returns an empty map, not null, when no variable service is returned.
     */
    @Override
    public Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
        IVarService varService = IVarService.getInstance("table2", canvasBox, formView);
        if (varService == null) {
            return Collections.emptyMap();
        }

        return varService.getCoverData(itemList, filterItemList);

    }

    /**
     * Maps each dimension of a clicked cell to its member number. The rowCol value holds member
     * numbers joined by "#", in this order: first row group, first column group, then the filter
     * dims. With row [Entity], column [Account] and dims [Year, Version], "E1#A1#Y1#V1" gives
     * Entity=E1, Account=A1, Year=Y1, Version=V1. Row and column groups after the first are not
     * read.
     */
    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView) {
        TableModel tableModel = ModelHelper.getModel(item, TableModel.class);

        long modelId = IDUtils.toLong(tableModel.getModel());
        long datasetId = IDUtils.toLong(tableModel.getDataset());

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        // Numbers of all the dataset's dimensions, in cache order, passed to fillMissMember
        // together with memberInfo.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        // String.split drops trailing empty parts, so "E1#A1##" yields only two parts, which may
        // then fail the size check below.
        String[] rowColMemberArr = reqParam.getString("rowCol").split("#");
        // 行维度
        List<DimensionModel> rowDimModels = tableModel.getRowDim().get(0);
        List<DimensionModel> colDimModels = tableModel.getColDim().get(0);

        // 行列和 筛选维度列表
        List<String> rowColDimList = rowDimModels.stream().map(DimensionModel::getDim).collect(Collectors.toList());
        rowColDimList.addAll(colDimModels.stream().map(DimensionModel::getDim).collect(Collectors.toList()));
        rowColDimList.addAll(tableModel.getDims().stream().map(DimensionModel::getDim).collect(Collectors.toList()));

        // Fewer parts than dimensions is an error. Extra parts are ignored, because only the first
        // rowColDimList.size() parts are read.
        if (rowColDimList.size() > rowColMemberArr.length) {
            throw new KDBizException(ResManager.loadKDString("维度成员信息与配置维度不匹配，请重新配置。", "AnalysisService_24", "epm-eb-business"));
        }

        // 获取维度视图
        JSONObject dimensionViews = tableModel.getDimensionViews();
        Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);

        Map<String, String> memberInfo = new HashMap<>(20);
        // Position i in rowColDimList matches part i of rowColMemberArr.
        for (int i = 0; i < rowColDimList.size(); i++) {
            String memNumber = rowColMemberArr[i];
            // A part containing "@" is a function-column number, and its middle component is used
            // as the member number. If it cannot be split, that dimension gets no entry here and
            // is left to fillMissMember.
            if (memNumber.contains("@")) {
                Triple<String, String, FuncColEnum> funcColInfo = FuncColEnum.splitFuncColNumber(memNumber);
                if (funcColInfo==null) {
                    continue;
                }
                memNumber = funcColInfo.getMiddle();
            }
            memberInfo.put(rowColDimList.get(i), memNumber);
        }

        // 补齐缺失成员的细节信息
        ModelHelper.fillMissMember(memberInfo, sortedDimList, modelCache);

        DimInfoDto dto = new DimInfoDto();
        dto.setModelId(modelId);
        dto.setDatasetId(datasetId);
        dto.setMemberInfo(memberInfo);
        dto.setViewMap(viewMap);
        return dto;
    }
}
