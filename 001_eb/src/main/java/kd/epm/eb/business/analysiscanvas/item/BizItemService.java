/*
 * Implements the indicator-card item type of the analysis canvas on top of AbstractItemService.
 * Each hook reads an item's BizModel through ModelHelper.getModel and, where it changes the model,
 * writes it back with ModelHelper.updateModel; sandbox save and load and variable processing do
 * nothing. The static buildConfigQuote and addConfigNoneMember and the instance method
 * getConfigDimInfo each work on one BizValue indicator, which lets DupontItemService apply them to
 * its nodes. A per-model cache from ModelCacheContext resolves the dimensions, members and views.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 分析画布 指标卡服务类：指标卡只展示查询值，不在沙盘中保存数据，也没有可变指标
 */
public class BizItemService extends AbstractItemService {

    /**
     * Leaves the sandbox untouched, as does getDataFromBox below, which reads nothing back.
     */
    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {

    }

    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList,
                               Map<String, String> boxData, IFormView formView) {

    }

    /**
     * The values of the indicators are cleared; the configuration stays.
     */
    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        // Each item's model is written back even when it has no configs, so updateModel runs once
        // per item.
        itemList.forEach(item -> {
            BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
            if (bizModel.getBizConfig() != null) {
                bizModel.getBizConfig().forEach(config -> {
                    // Both value and C are nulled; dim, num, dims and views are kept, so the card
                    // can be queried again.
                    config.setValue(null);
                    config.setC(null);
                });
            }
            ModelHelper.updateModel(item, bizModel);
        });
    }

    /**
     * References the dataset, and per indicator its views, its member and its fixed single
     * members.
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item -> {
            BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
            Long modelId = IDUtils.toLong(bizModel.getModel());
            Long datasetId = IDUtils.toLong(bizModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            // 引用模型和数据集
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId,
                    MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            // The dataset quote above is added first, so even an item with no indicators still
            // references its dataset.
            if (CollectionUtils.isEmpty(bizModel.getBizConfig())) {
                return;
            }
            // One call per indicator; the quotes from all items collect in the caller's list.
            bizModel.getBizConfig().forEach(config ->
                    buildConfigQuote(canvasId, item.getName(), modelId, datasetId, modelCache, config, quotes));
        });
    }

    /**
     * The quotes of one indicator: its views, its member and its fixed single members.
     */
    static void buildConfigQuote(long canvasId, String itemName, Long modelId, Long datasetId, IModelCacheHelper modelCache,
                                 BizValue config, List<MemberQuoteDao> quotes) {
        JSONObject dimensionViews = config.getDimensionViews();
        // The view map and the view quotes come from the same dimensionViews that the member
        // lookups below take their view id from.
        Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
        List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap,
                MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
        // A null or empty result adds nothing.
        if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
            quotes.addAll(viewQuoteDao);
        }
        // 引用指标成员
        if (StringUtils.isNotBlank(config.getDim()) && StringUtils.isNotBlank(config.getNum())) {
            // Reached only when both dim and num are non-blank; if either is missing, no quote is
            // made for the indicator member.
            long viewId = ModelHelper.getViewId(config.getDim(), dimensionViews);
            Dimension dimension = ModelHelper.getDimension(itemName, modelCache, datasetId, config.getDim());
            Member member = ModelHelper.getMember(itemName, modelCache, config.getDim(), viewId, config.getNum());
            quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
                    MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
        }
        // 引用单个成员的维度
        if (config.getDims() != null) {
            config.getDims().forEach(dim -> {
                // Only dimensions flagged S count, and only their first member is quoted; a dim
                // with members [P01, P02] and S set yields one quote, for P01.
                if (dim.getS()) {
                    String dimNumber = dim.getDim();
                    String memNumber = dim.getMems().get(0).getNum();
                    long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                    Dimension dimension = ModelHelper.getDimension(itemName, modelCache, datasetId, dimNumber);
                    Member member = ModelHelper.getMember(itemName, modelCache, dimNumber, viewId, memNumber);
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
                            MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                }
            });
        }
    }

    /**
     * Each indicator of an item bound to this dataset gets the none member of the requested
     * dimensions it does not use yet.
     */
    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        itemList.forEach(item -> {
            BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
            // Items on another dataset, or with no indicators, are skipped and not written back.
            if (datasetId != IDUtils.toLong(bizModel.getDataset()) || CollectionUtils.isEmpty(bizModel.getBizConfig())) {
                return;
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(bizModel.getModel()));
            bizModel.getBizConfig().forEach(config -> addConfigNoneMember(config, dimNumbers, modelCache));
            // Written back once per item after all its indicators are filled.
            ModelHelper.updateModel(item, bizModel);
        });
    }

    /**
     * Appends to the indicator's dims every requested dimension it lacks, except its own indicator
     * dimension, as one fixed member set to that dimension's none number with scope ONLY. Example:
     * dims [Entity], indicator dim Account and request [Entity, Account, Product] add only
     * Product.
     */
    static void addConfigNoneMember(BizValue config, Collection<String> dimNumbers, IModelCacheHelper modelCache) {
        if (config.getDims() == null) {
            // A null list is replaced by a new mutable one so the adds below work.
            config.setDims(new ArrayList<>(dimNumbers.size()));
        }
        Map<String, DimensionModel> modelDimMap = config.getDims().stream()
                .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        dimNumbers.forEach(dimNumber -> {
            if (modelDimMap.containsKey(dimNumber) || dimNumber.equals(config.getDim())) {
                return;
            }
            DimensionModel dimensionModel = new DimensionModel();
            dimensionModel.setDim(dimNumber);
            // S set to TRUE is the flag buildConfigQuote checks, so these none members are quoted
            // as well.
            dimensionModel.setS(Boolean.TRUE);
            MemberModel memberModel = new MemberModel();
            Dimension dimension = modelCache.getDimension(dimNumber);
            memberModel.setNum(dimension.getNoneNumber());
            memberModel.setScope(RangeEnum.ONLY.getIndex());
            dimensionModel.setMems(Collections.singletonList(memberModel));
            config.getDims().add(dimensionModel);
        });
    }

    /**
     * No variable handling for cards; calcChangeMembers is left as passed.
     */
    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,
                               Map<String, Object> calcChangeMembers, IFormView formView) {

    }

    /**
     * Returns an immutable empty map, so callers must not add to it.
     */
    @Override
    public Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList,
                                                              List<CustomItem> filterItemList, IFormView formView) {
        // 指标卡没有可覆盖的数据
        return Collections.emptyMap();
    }

    /**
     * The members of the cell of one indicator (configIndex in the request, the main indicator
     * by default).
     */
    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList,
                                 JSONObject reqParam, IFormView formView) {
        BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
        List<BizValue> configs = bizModel.getBizConfig();
        // Without a request the main indicator at index 0 is used; fastjson's getIntValue also
        // gives 0 when the key is absent.
        int configIndex = reqParam == null ? 0 : reqParam.getIntValue("configIndex");
        // An index outside the list, e.g. 2 for a card with two indicators, returns null instead
        // of throwing.
        if (CollectionUtils.isEmpty(configs) || configIndex < 0 || configIndex >= configs.size()) {
            return null;
        }
        return getConfigDimInfo(item.getId(), IDUtils.toLong(bizModel.getModel()), IDUtils.toLong(bizModel.getDataset()),
                configs.get(configIndex), filterItemList);
    }

    /**
     * The members of an indicator's cell: its member, its fixed or selector members, and the
     * default member of every other dimension of the dataset.
     */
    DimInfoDto getConfigDimInfo(String itemId, Long modelId, Long datasetId, BizValue config, List<CustomItem> filterItemList) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The dataset's dimensions, in the cache's order, tell fillMissMember which dimensions
        // still lack a member.
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Map<String, Long> viewMap = ModelHelper.getViewMap(config.getDimensionViews());
        // Selector values for this item id are passed to setOtherDim together with the configured
        // dims.
        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(itemId, filterItemList);
        Map<String, String> memberInfo = new HashMap<>(20);
        // The indicator member goes in first; setOtherDim and fillMissMember then add to the same
        // map.
        memberInfo.put(config.getDim(), config.getNum());
        if (config.getDims() != null) {
            setOtherDim(config.getDims(), filterDim, memberInfo);
        }
        ModelHelper.fillMissMember(memberInfo, sortedDimList, modelCache);

        DimInfoDto dto = new DimInfoDto();
        dto.setModelId(modelId);
        dto.setDatasetId(datasetId);
        dto.setMemberInfo(memberInfo);
        // The views come straight from the indicator's dimensionViews.
        dto.setViewMap(viewMap);
        return dto;
    }
}
