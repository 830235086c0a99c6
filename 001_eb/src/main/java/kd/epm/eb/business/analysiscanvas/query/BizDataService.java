/*
 * Builds OLAP queries for business-metric canvas components and then writes the query results back
 * into them. buildQueryDim walks each item's metric configs and resolves their dimension views.
 * For each config it builds a map from dimension to member numbers, holding the config's metric
 * plus its other dimensions and the selector filters. It merges that map into a QueryDto from
 * dtoList, picked by model, dataset and view map, so configs with the same keys share one query.
 * After the queries run, processQueryResult finds each QueryDto again by the same keys and writes
 * each config's cell value and metric data type. It then stores the model back on the item.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BizDataService extends AbstractDataService{

    public BizDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList,
                              List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // Exceptions are caught per item, so one bad component records its own code and message
        // while the other items are still processed.
        itemList.forEach(item -> {
            try {
                BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
                long modelId = IDUtils.toLong(bizModel.getModel());
                long datasetId = IDUtils.toLong(bizModel.getDataset());

                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

                Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

                // A component with no metric configs throws here, and the catch below records the
                // error on the item.
                if (CollectionUtils.isEmpty(bizModel.getBizConfig())) {
                    throw new AnalysisCanvasException(ResManager
                            .loadResFormat("业务指标组件缺少主指标成员。", "AnalysisService_2", "epm-eb-business"));
                }

                bizModel.getBizConfig().forEach(config -> {
                    JSONObject dimensionViews = config.getDimensionViews();
                    Map<String, Long> viewMap = getViewMap(dimensionViews);
                    //会话级查询默认维、时段处理
                    checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);

                    // A blank or null metric number still puts the metric dimension in the map,
                    // but with an empty member set.
                    Map<String, Set<String>> queryDim = new HashMap<>(20);
                    Set<String> bizMemberSet = new HashSet<>(2);
                    //如果没有选择指标，前端返回的是null
                    if(config.getNum() != null && StringUtils.isNotBlank(config.getNum())){
                        bizMemberSet.add(config.getNum());
                    }
                    queryDim.put(config.getDim(), bizMemberSet);

                    // The other dimensions and selector filters are added before the check, so
                    // checkQueryDim sees the complete query map.
                    setOtherDim(config.getDims(), filterDim, queryDim);
                    checkQueryDim(queryDim, viewMap, modelCache, datasetId);
                    // Configs that resolve to the same model, dataset and view map get one shared
                    // QueryDto, and their member sets are merged into it.
                    QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                    QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
                });

            } catch (AnalysisCanvasException e) {
                // An exception's own non-null code is kept; otherwise the item gets code 1.
                item.setCode(e.getCode() != null ? e.getCode() : 1);
                item.setMsg(e.getMessage());
            }
        });
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList,
                                   List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            // Items reported as unsuccessful are skipped, for example those whose build step
            // threw.
            if (!item.isSuccess()) {
                return;
            }
            BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
            Long modelId = IDUtils.toLong(bizModel.getModel());
            Long datasetId = IDUtils.toLong(bizModel.getDataset());
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

            bizModel.getBizConfig().forEach(config -> {
                JSONObject dimensionViews = config.getDimensionViews();
                Map<String, Long> viewMap = getViewMap(dimensionViews);
                // The lookup must use the same model, dataset and view map as buildQueryDim, or it
                // will not find the QueryDto that holds this config's results.
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();

                Map<String, String> fixMemberMap = genFixMemberMap(config.getDims(), filterDim);
                // Relative-query members for the operation type are applied after the filters, on
                // top of the one member chosen per dimension.
                setRelQueryFixMember(optType, fixMemberMap, calcParam);

                processModelResult(bizModel, config, fixMemberMap, queryResult);
            });
            // The configs' values and data types were changed in place, so the model is written
            // back to the item here.
            ModelHelper.updateModel(item, bizModel);
        });
    }


    private void processModelResult(BizModel bizModel, BizValue config, Map<String, String> fixMemberMap, Map<MembersKey, BGCell> queryResult) {
        JSONObject dimensionViews = config.getDimensionViews();
        Map<String, Long> viewMap = getViewMap(dimensionViews);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(bizModel.getModel()));
        List<Dimension> allDims = modelCache.getDimensionList(IDUtils.toLong(bizModel.getDataset()));
        // The dimension numbers follow the dataset's dimension order, which is used to fill
        // missing members and to read the cell.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        String bizDim = config.getDim();
        setValue(bizDim, config, fixMemberMap, sortedDimList, queryResult, modelCache, viewMap);
    }

    private void setValue(String bizDim, BizValue bizValue, Map<String, String> fixMemberMap,
                          List<String> sortedDimList,
                          Map<MembersKey, BGCell> keyBGCellMap, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        if (bizValue == null) {
            return;
        }
        String memNum = bizValue.getNum();
        Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
        // A member already fixed for the metric dimension wins over the config's own number. For
        // example, if a filter fixes that dimension to member A while the config names B, A is
        // queried.
        if (!queryCellMap.containsKey(bizDim)) {
            queryCellMap.put(bizDim, memNum);
        }
        // Any dimension still without a member is filled in, so the lookup has one member for
        // every dimension in the ordered list.
        fillMissMember(queryCellMap, sortedDimList, modelCache);
        Object value = getCellValue(modelCache, queryCellMap, sortedDimList, keyBGCellMap);
        bizValue.setValue(value);
        String dimNumber = SysDimensionEnum.Metric.getNumber();
        String memNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
        // The view id comes from the Metric dimension's entry in the view map and is null when no
        // view is set for it.
        Long viewId = viewMap.get(dimNumber);
        Member metricMember = modelCache.getMember(dimNumber, viewId, memNumber);
        bizValue.setDt(metricMember.getDatatype());
    }
}
