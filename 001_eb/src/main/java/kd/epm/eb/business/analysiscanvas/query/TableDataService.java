/*
 * Turns a table card's row and column setup into OLAP query dimensions, then reshapes the returned
 * cells into rows for the front end. buildQueryDim runs first. For each card it expands the tab
 * dimensions' member selections through the model cache, adds the remaining dimensions and merges
 * the result into a QueryDto chosen by model, dataset and view map. processQueryResult runs once
 * those DTOs hold results. It re-expands the same members, pins the fixed and filter members, and
 * walks every member combination of the dataset's dimensions, keeping only the cells that were
 * found.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 表格数据处理
 */
public class TableDataService extends AbstractDataService {

    public TableDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    /**
     * Errors are handled per card. An AnalysisCanvasException marks only that item and the loop
     * goes on to the next one, while any other exception leaves the method.
     */
    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            try {
                TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
                long modelId = IDUtils.toLong(tabModel.getModel());
                long datasetId = IDUtils.toLong(tabModel.getDataset());
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                //构建过滤条件
                Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
                //组织实体-视图关系
                JSONObject dimensionViews = tabModel.getDimensionViews();
                Map<String, Long> viewMap = this.getViewMap(dimensionViews);
                //取关联卡片过滤的维度和成员
                this.checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);
                //行列轴维度和成员
                Map<String, Set<String>> queryDim = new HashMap<>(20);
                List<DimensionModel> tabs = tabModel.getTabs();
                // Each tab dimension maps to the union of the members its selections expand to. If
                // two tabs name the same dimension, the later set replaces the earlier one.
                tabs.forEach(dim -> {
                    long viewId = this.getViewId(dim.getDim(), dimensionViews);
                    List<MemberModel> memberModels = dim.getMems();
                    Set<String> tabMemberSet = new HashSet<>(16);
                    for (MemberModel memberModel : memberModels) {
                        // The cache expands a member number plus scope into a list of members, so
                        // one selection can add several numbers to the set.
                        List<Member> members = modelCache.getMember(dim.getDim(), viewId, memberModel.getNum(), memberModel.getScope());
                        members.forEach(member -> {
                            tabMemberSet.add(member.getNumber());
                        });
                    }
                    queryDim.put(dim.getDim(), tabMemberSet);
                });
                //取其他维
                this.setOtherDim(tabModel.getDims(), filterDim, queryDim);
                //检查查询维度和成员
                this.checkQueryDim(queryDim, viewMap, modelCache, datasetId);
                // Cards on the same model, dataset and view map are merged into one QueryDto.
                // processQueryResult derives these three values the same way, so it can reach that
                // DTO again.
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
            } catch (AnalysisCanvasException e) {
                // A null code is replaced by 1, so the item always carries a code after a failure.
                item.setCode(e.getCode() != null ? e.getCode() : 1);
                item.setMsg(e.getMessage());
            }
        });
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            // Items that do not report success are skipped, so they are neither looked up nor
            // rewritten by updateModel.
            if (!item.isSuccess()) {
                return;
            }
            TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
            Long modelId = IDUtils.toLong(tabModel.getModel());
            Long datasetId = IDUtils.toLong(tabModel.getDataset());
            //构建过滤条件
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
            JSONObject dimensionViews = tabModel.getDimensionViews();
            Map<String, Long> viewMap = this.getViewMap(dimensionViews);
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
            //获取返回结果
            Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();
            //组装模型要交给前端的数据
            Map<String, String> fixMemberMap = this.genFixMemberMap(tabModel.getDims(), filterDim);
            // Fixed members come from the card's other dimensions and the selector filters. They
            // pass through setRelQueryFixMember with the operation type before they pin the cell
            // lookup.
            this.setRelQueryFixMember(optType, fixMemberMap, calcParam);
            this.processModelResult(tabModel, fixMemberMap, queryResult);
            //更新模型数据
            ModelHelper.updateModel(item, tabModel);
        });
    }

    /**
     * 处理模型最终结果
     */
    private void processModelResult(BaseModel baseModel, Map<String, String> fixMemberMap, Map<MembersKey, BGCell> queryResult) {
        // Callers must pass a TabModel because of the cast. The tab expansion below repeats the
        // one in buildQueryDim, so the lookup covers the same members that were queried.
        TabModel tabModel = (TabModel) baseModel;
        JSONObject dimensionViews = tabModel.getDimensionViews();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(tabModel.getModel()));
        List<Dimension> allDims = modelCache.getDimensionList(IDUtils.toLong(tabModel.getDataset()));
        //行列轴维度和成员
        Map<String, Set<String>> queryDim = new HashMap<>(20);
        List<DimensionModel> tabs = tabModel.getTabs();
        tabs.forEach(dim -> {
            long viewId = this.getViewId(dim.getDim(), dimensionViews);
            List<MemberModel> memberModels = dim.getMems();
            Set<String> tabMemberSet = new HashSet<>(16);
            for (MemberModel memberModel : memberModels) {
                List<Member> members = modelCache.getMember(dim.getDim(), viewId, memberModel.getNum(), memberModel.getScope());
                members.forEach(member -> {
                    tabMemberSet.add(member.getNumber());
                });
            }
            queryDim.put(dim.getDim(), tabMemberSet);
        });
        //处理固定维度
        fixMemberMap.forEach((dim, mem) -> {
            queryDim.put(dim, Sets.newHashSet(mem));
        });
        List<List<String>> numberList = getNumberList(queryDim, allDims);
        List<BGCell> bgCellList = this.filterBGcell(numberList, queryResult);
        JSONArray jsonArray = new JSONArray(bgCellList.size());
        // Each row lists the member of every tab dimension in tab order, then the cell value as
        // text, so tabs Entity and Account give [entity, account, value]. A null value becomes the
        // string "null".
        bgCellList.forEach(bgCell -> {
            Map<String, String> bgCellMap = bgCell.getMemberMap();
            List<String> memberList = new ArrayList<>(tabs.size() + 1);
            tabs.forEach(dim -> {
                String memberNumber = bgCellMap.get(dim.getDim());
                memberList.add(memberNumber);
            });
            //值放到最后
            memberList.add(String.valueOf(bgCell.getValue()));
            jsonArray.add(memberList);
        });
        tabModel.setRawDatas(jsonArray);
        //取指标的数据类型维度考虑到取值方便，放在模型中，前端使用
        String dimNumber = SysDimensionEnum.Metric.getNumber();
        // The data type is read from the fixed metric member, so the front end gets one type for
        // the whole table.
        String memNumber = fixMemberMap.get(SysDimensionEnum.Metric.getNumber());
        long metricViewId = this.getViewId(dimNumber, dimensionViews);
        Member metricMember = modelCache.getMember(dimNumber, metricViewId, memNumber);
        tabModel.setDt(metricMember.getDatatype());
    }

    /**
     * Builds one member list per dataset dimension, in the cache's dimension order, and returns
     * their cartesian product. A dimension with a missing or empty set falls back to its none
     * member, so every combination holds a member for every dimension.
     */
    private List<List<String>> getNumberList(Map<String, Set<String>> queryDim, List<Dimension> allDims) {
        //模型所有维度
        List<List<String>> numberList = new ArrayList<>(allDims.size());
        allDims.forEach(dimension -> {
            Set<String> memSet = queryDim.get(dimension.getNumber());
            if (CollectionUtils.isEmpty(memSet)) {
                memSet = Sets.newHashSet(dimension.getNoneNumber());
            }
            numberList.add(new ArrayList<>(memSet));
        });
        // For example, 3 entities, 2 accounts and single members elsewhere give 3 × 2 = 6
        // combinations. The first list varies slowest, and the order inside a list follows the
        // set's iteration.
        return Lists.cartesianProduct(numberList);
    }

    /**
     * 将BGCell结果根据笛卡尔乘积集合过滤为有序列表
     */
    private List<BGCell> filterBGcell(List<List<String>> numberList, Map<MembersKey, BGCell> keyBGCellMap) {
        // Only combinations found in the result map are kept, in combination order, so a missing
        // cell produces no row rather than an empty one.
        List<BGCell> bgCellList = new ArrayList<>(numberList.size());
        numberList.forEach(numbers -> {
            // Slot 0 of the key array stays null, and the member numbers fill slots 1 to n in
            // dimension order. The lookup only finds cells whose keys use this same layout.
            String[] keys = new String[numbers.size() + 1];
            for (int i = 0; i < numbers.size(); i++) {
                keys[i + 1] = numbers.get(i);
            }
            MembersKey membersKey = new MembersKey(keys);
            BGCell bgCell = keyBGCellMap.get(membersKey);
            if (bgCell != null) {
                bgCellList.add(bgCell);
            }
        });
        return bgCellList;
    }
}
